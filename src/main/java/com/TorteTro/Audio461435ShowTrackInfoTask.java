/*
 * Runnable bound to one screen and one audio item. When run, it removes dialog 3, clears the
 * screen's track info, copies the item's title and description into it, refreshes the display,
 * marks track info as showing, and prepares and shows dialog 2.
 */
package com.TorteTro;

final class Audio461435ShowTrackInfoTask implements Runnable {
    final Audio461435 outer;
    final AudioItem    item;

    Audio461435ShowTrackInfoTask(Audio461435 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows only what the item itself holds. Artist, album, year and shoutcast stay blank.
        this.outer.removeDialog(3);
        Audio461435.clearTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio461435.refreshInfoDisplay(this.outer);
        this.outer.trackInfoShowing = true;
        Audio461435.prepareInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
