package com.TorteTro;

final class TrackInfoLoadListener implements TrackLoader.TrackLoadListener {
    final Audio461440 activity;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(TrackInfo2 trackinfo)
    {
        activity.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the failing text in lastBadHtml. Other codes are
        // ignored.
        if(i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }

    TrackInfoLoadListener(Audio461440 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
