/*
 * TrackLoader listener bound at construction to one Audio589014 and one AudioItem, which forwards
 * loaded results and keeps some error HTML.
 */
package com.TorteTro;

final class Audio589014TrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audio589014 audio;
    final AudioItem item;

    Audio589014TrackLoadListener(Audio589014 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        // The loaded TrackInfo2 is shown for the bound item.
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other error is dropped.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = html;
    }
}
