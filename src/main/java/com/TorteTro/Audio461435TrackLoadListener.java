/*
 * Each instance is bound to one activity and one item. onTrackLoaded passes both, with the
 * TrackInfo2, to showTrackInfo. onError may store the error text in lastBadHtml but reports
 * nothing to the user.
 */
package com.TorteTro;

/**
 * Forwards track-info load results to the owning Audio461435 for one item.
 */
final class Audio461435TrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audio461435 outer;
    final AudioItem             item;

    Audio461435TrackLoadListener(Audio461435 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        // trackInfo is passed on unchanged, with no null check here.
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String errStr, int errCode) {
        // Only codes -3 and -1 keep the error text. Every other error is dropped without notice.
        if (errCode == -3 || errCode == -1) {
            this.outer.lastBadHtml = errStr;
        }
    }
}
