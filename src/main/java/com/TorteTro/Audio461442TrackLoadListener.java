/*
 * Links a track load for one captured item to Audio461442. A loaded TrackInfo2 goes with that item
 * to owner.showTrackInfo. onError shows nothing itself and at most updates lastStatusHtml.
 */
package com.TorteTro;

final class Audio461442TrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audio461442 owner; final AudioItem item;
    Audio461442TrackLoadListener(Audio461442 audio, AudioItem audioItem) {owner = audio; item = audioItem;}
    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String statusHtml, int errorCode) {
        // Only error codes -3 and -1 store the status text; any other error leaves lastStatusHtml
        // unchanged.
        if (errorCode == -3 ||
            errorCode == -1) {
            owner.lastStatusHtml = statusHtml;
        }
    }
}
