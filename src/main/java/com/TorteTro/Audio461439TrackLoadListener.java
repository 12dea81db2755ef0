package com.TorteTro;

final class Audio461439TrackLoadListener implements TrackLoader.TrackLoadListener
{
    final AudioItem item;
    final Audio461439 activity;

    Audio461439TrackLoadListener(Audio461439 audiomanager, AudioItem audioitem)
    {
    	activity = audiomanager;
    	item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message. Any other code is dropped.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
