package com.TorteTro;

final class Audio461433$16 implements TrackDataFetcher.TrackListener {

    Audio461433$16(Audio461433 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackData(TrackData trackdata) {
        Audio461433.access$3300(this$0, item, trackdata);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only failure codes -3 and -1 keep the text in lastBadHtml. Other failures are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }

    final AudioItem item;
    final Audio461433 this$0;
}
