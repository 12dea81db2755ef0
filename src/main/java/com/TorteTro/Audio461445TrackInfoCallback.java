/*
 * Holds the item that a track-info lookup on Audio461445 was started for, and applies the lookup's
 * result to it. Title and description always come from that item. Artist, album and year come from
 * the result when there is one. After the fields are set, access$5100 runs and showingTrackInfo
 * becomes true. Only then does access$5500 run, just before dialog 2 is shown.
 */
package com.TorteTro;

/**
 * Fills the outer track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio461445TrackInfoCallback implements TrackInfoCallback {
    final Audio461445 outer;
    final AudioItem item;

    Audio461445TrackInfoCallback(Audio461445 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio461445.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With no info, artist, album and year are blanked, so values from an earlier track are
        // not shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches, even when trackInfo carries data.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio461445.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio461445.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
