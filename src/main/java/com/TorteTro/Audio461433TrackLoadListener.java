package com.TorteTro;

final class Audio461433TrackLoadListener implements TrackLoader.TrackLoadListener {

    Audio461433TrackLoadListener(Audio461433 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackdata) {
        this$0.showTrackInfo(item, trackdata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only failure codes -3 and -1 keep the text in lastBad7Html. Other failures are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBad7Html = s;
        }
    }

    final AudioItem item;
    final Audio461433 this$0;
}
