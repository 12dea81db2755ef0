/*
 * TrackLoader listener for Audio589031 bound to one AudioItem. A loaded TrackInfo2 is shown for
 * that item, and some failure text is stored on the owner.
 */
package com.TorteTro;

/**
 * Listener for one TrackLoader. It carries the item to whichever result arrives.
 */
final class Audio589031TrackLoadListener implements TrackLoader.TrackLoadListener {

    final Audio589031 owner;
    final AudioItem item;

    Audio589031TrackLoadListener(Audio589031 owner,
                   AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        // The bound item is passed with the result, so the display matches the item this listener
        // was made for.
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String response, int err) {
        // Only error codes -3 and -1 keep the response text in owner.lastBadHtml. Other failures
        // are dropped.
        if (err == -3 || err == -1) {
            owner.lastBadHtml = response;
        }
    }
}
