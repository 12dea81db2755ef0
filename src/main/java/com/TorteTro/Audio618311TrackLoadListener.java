/*
 * Passes loaded track info for one AudioItem to Audio618311.showTrackInfoDialog, and keeps error
 * HTML in the owner's lastHtml field.
 */
package com.TorteTro;

/**
 * Shows track info once data arrives. HTML is kept only for codes -3 and -1.
 */
final class Audio618311TrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audio618311 owner;
    final AudioItem track;

    Audio618311TrackLoadListener(Audio618311 owner, AudioItem item) {
        this.owner = owner;
        track = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        owner.showTrackInfoDialog(track, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other code leaves lastHtml as it was and shows nothing.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastHtml = html;
        }
    }
}
