package com.TorteTro;

/**
 * Listener bound to a single item. A result shows track info for that item.
 */
final class Audio589040TrackLoadListener implements TrackLoader.TrackLoadListener {
    final AudioItem item;
    final Audio589040 this$0;

    @Override
    public final void onTrackLoaded(TrackInfo2 trackdata)
    {
        this$0.showTrackInfo(item, trackdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Audio589040TrackLoadListener(Audio589040 audio589040, AudioItem audioitem)
    {
        this$0 = audio589040;
        item = audioitem;
    }
}
