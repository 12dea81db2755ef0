package com.TorteTro;

/**
 * Listener for the load of one AudioItem. It passes the loaded track to the outer object.
 */
final class Audio461445TrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audio461445 outer;
    final AudioItem item;

    Audio461445TrackLoadListener(Audio461445 paramAudio, AudioItem paramItem) {
        this.outer = paramAudio;
        this.item = paramItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 paramTrackInfo) {
        this.outer.showTrackInfo(this.item, paramTrackInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 keep the message as lastBadHtml. Other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.outer.lastBadHtml = paramString;
    }
}
