/*
 * TrackInfoCallback for one AudioItem on Audio461435. onResult replaces dialog 3 with dialog 2,
 * filling the title and description from the item, and artist, album and year from trackInfo or
 * with blanks when it is null. The static methods all take the activity as argument and run in the
 * order clearTrackInfo, refreshInfoDisplay, prepareInfoDialog.
 */
package com.TorteTro;

final class Audio461435TrackInfoCallback implements TrackInfoCallback {
    final Audio461435 outer;
    final AudioItem    item;

    Audio461435TrackInfoCallback(Audio461435 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // Dismisses dialog 3 before dialog 2 is shown. Fields are filled before refreshInfoDisplay
        // so the display reads the new values.
        this.outer.removeDialog(3);
        Audio461435.clearTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio461435.refreshInfoDisplay(this.outer);
        this.outer.trackInfoShowing = true;
        // prepareInfoDialog comes after the fields and trackInfoShowing are set, just before
        // showDialog(2).
        Audio461435.prepareInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
