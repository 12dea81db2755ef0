/*
 * Forwards one AudioItem's TrackLoader result to Audio461433. Success calls showTrackInfo with the
 * item, and errors can only reach lastBad7Html.
 */
package com.TorteTro;

final class Audio461433TrackLoadListener implements TrackLoader.TrackLoadListener {

    Audio461433TrackLoadListener(Audio461433 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        // The item comes from the constructor, so each listener reports for the track it was made
        // for.
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only failure codes -3 and -1 keep the text in lastBad7Html. Other failures are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBad7Html = html;
        }
    }

    final AudioItem item;
    final Audio461433 owner;
}
