/*
 * Runs on Audio461445 without any lookup result. It removes dialog 3, calls access$5300 and
 * access$5500, and fills the trackInfo fields from the item. It then calls access$5100, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.TorteTro;

/**
 * Shows the track-info dialog with only the item's title and description. All other fields are
 * blanked.
 */
final class Audio461445ShowTrackInfoTask implements Runnable {
    final Audio461445 outer;
    final AudioItem item;

    Audio461445ShowTrackInfoTask(Audio461445 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // access$5500 runs here before the fields are set, unlike in Audio461445TrackInfoCallback.
        this.outer.removeDialog(3);
        Audio461445.access$5300(this.outer);
        Audio461445.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio461445.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
