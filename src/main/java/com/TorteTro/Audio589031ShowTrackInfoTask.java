/*
 * Runnable for Audio589031 that removes dialog 3, runs access$5300 and access$5500, and fills the
 * track info fields from the item alone. It then runs access$5100, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.TorteTro;

/**
 * Fallback used when no track info is available. It shows dialog 2 with only the item's title and
 * description.
 */
final class Audio589031ShowTrackInfoTask implements Runnable {

    final Audio589031 owner;
    final AudioItem item;

    Audio589031ShowTrackInfoTask(Audio589031 owner,
                   AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio589031.access$5300(owner);
        // Unlike Audio589031TrackInfoCallback, access$5500 runs here before the fields are set, not after.
        Audio589031.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // access$5100 runs after all six fields are assigned, as in the callback.
        Audio589031.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
