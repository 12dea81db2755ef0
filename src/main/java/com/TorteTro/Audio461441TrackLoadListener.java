/*
 * Links a track loader to one Audio461441 and one requested item. A successful load passes that
 * item and the loaded TrackInfo2 to outer.showTrackInfo. An error with code -3 or -1 stores its
 * string in outer.lastBad7Html, and any other error is ignored.
 */
package com.TorteTro;

/**
 * Keeps the item that was requested so the result is shown against it.
 */
final class Audio461441TrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audio461441 outer;
    final AudioItem item;

    Audio461441TrackLoadListener(Audio461441 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackDetails) {
        outer.showTrackInfo(item, trackDetails);
    }

    @Override
    public final void onError(String errorString, int errorType) {
        // Only error types -3 and -1 keep the error string. All other types are dropped.
        if (errorType == -3 || errorType == -1) {
            // Replaces any string stored by an earlier error. onError never shows anything to the
            // user.
            outer.lastBad7Html = errorString;
        }
    }
}
