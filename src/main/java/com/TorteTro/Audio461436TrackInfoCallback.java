package com.TorteTro;

final class Audio461436TrackInfoCallback implements TrackInfoCallback {
    final Audio461436 this$0;
    final AudioItem item;

    Audio461436TrackInfoCallback(final Audio461436 owner, final AudioItem item) {
        this$0 = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Every field is set before showDialog(2) so the dialog shows this track. A null trackInfo
        // blanks artist, album and year instead of leaving the previous track's values.
        this$0.removeDialog(3);
        this$0.setupAndShowNotification();
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.preparePlayStatusDrawable();
        this$0.showingTrackInfo = true;
        this$0.addSelfToVisibleInstances();
        this$0.showDialog(2);
    }
}
