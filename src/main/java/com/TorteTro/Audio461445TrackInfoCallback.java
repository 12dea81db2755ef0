package com.TorteTro;

/**
 * Fills the outer track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio461445TrackInfoCallback implements TrackInfoCallback {
    final Audio461445 outer;
    final AudioItem item;

    Audio461445TrackInfoCallback(Audio461445 paramAudio, AudioItem paramItem) {
        this.outer = paramAudio;
        this.item = paramItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.outer.removeDialog(3);
        Audio461445.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With no info, artist, album and year are blanked, so values from an earlier track are
        // not shown.
        if (paramTrackInfo != null) {
            this.outer.trackInfoArtist = paramTrackInfo.artist;
            this.outer.trackInfoAlbum = paramTrackInfo.album;
            this.outer.trackInfoYear = paramTrackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio461445.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio461445.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
