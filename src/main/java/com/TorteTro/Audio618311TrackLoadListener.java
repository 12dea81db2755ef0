package com.TorteTro;

/**
 * Shows track info once data arrives. HTML is kept only for codes -3 and -1.
 */
final class Audio618311TrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audio618311 owner;
    final AudioItem track;

    Audio618311TrackLoadListener(Audio618311 audio618311, AudioItem audioitem) {
        owner = audio618311;
        track = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackdata) {
        owner.showTrackInfoDialog(track, trackdata);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            owner.lastHtml = s;
        }
    }
}
