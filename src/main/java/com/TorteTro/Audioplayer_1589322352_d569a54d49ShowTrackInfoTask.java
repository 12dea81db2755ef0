/*
 * Runnable that shows dialog 2 for one item without track info. It removes dialog 3 and clears the
 * pending request first. It then writes title and path from the item and blanks artist, album,
 * comment and subtitle.
 */
package com.TorteTro;

// inner class of Audioplayer_1589322352_d569a54d49

final class Audioplayer_1589322352_d569a54d49ShowTrackInfoTask
implements Runnable {
    final Audioplayer_1589322352_d569a54d49 activity;
    final AudioItem item;

    Audioplayer_1589322352_d569a54d49ShowTrackInfoTask(Audioplayer_1589322352_d569a54d49 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the same fields as a null track info result, but refreshes the share box before those
     * fields are reset.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        this.activity.refreshCurrentShareBox();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackComment = "";
        this.activity.trackSubtitle = "";
        this.activity.trackPath = this.item.path;
        // regularizeTrackInfoStrings runs after every field is assigned, so it works on this
        // call's values, and trackInfoLoaded is set only after it.
        this.activity.regularizeTrackInfoStrings();
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
