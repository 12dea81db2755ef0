/*
 * Listener for one item's track info result that fills the activity's track fields and shows
 * dialog 2. Title and path always come from the captured item, while artist, album and comment
 * come from the result when present. Dialog 3 is removed and the pending request cleared before
 * anything is written.
 */
package com.TorteTro;

// inner class of Audioplayer_1589322352_d569a54d49

final class Audioplayer_1589322352_d569a54d49TrackInfoCallback
implements TrackInfoListener {
    final Audioplayer_1589322352_d569a54d49 activity;
    final AudioItem item;

    Audioplayer_1589322352_d569a54d49TrackInfoCallback(Audioplayer_1589322352_d569a54d49 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null trackInfo gives empty artist, album and comment. The subtitle is always cleared.
     * trackInfoLoaded is set before the share box is refreshed and dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        this.activity.trackTitle = this.item.title;
        if(trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackComment = trackInfo.comment;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackComment = "";
        }
        this.activity.trackSubtitle = "";
        this.activity.trackPath = this.item.path;
        // regularizeTrackInfoStrings runs after all assignments, so it sees the result's values
        // together with the blanked subtitle.
        this.activity.regularizeTrackInfoStrings();
        this.activity.trackInfoLoaded = true;
        // Here the share box is refreshed after the fields are filled, unlike the no-info task,
        // which refreshes it before writing them.
        this.activity.refreshCurrentShareBox();
        this.activity.showDialog(2);
    }
}
