/*
 * Holds the owning Audio461445 and the requested item for one track load. On success it calls
 * outer.showTrackInfo with that item and the loaded TrackInfo2. On error it shows nothing itself.
 */
package com.TorteTro;

/**
 * Listener for the load of one AudioItem. It passes the loaded track to the outer object.
 */
final class Audio461445TrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audio461445 outer;
    final AudioItem item;

    Audio461445TrackLoadListener(Audio461445 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the message as lastBadHtml. Other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1))
            this.outer.lastBadHtml = html;
    }
}
