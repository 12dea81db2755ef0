/*
 * Passes a loaded track to the activity's showTrackInfo; on error it keeps the returned HTML in
 * lastBadHtml only for error codes -3 and -1 and ignores all other codes.
 */
package com.TorteTro;

final class TrackInfoLoadListener implements TrackLoader.TrackLoadListener {
    final Audio461440 activity;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
        {
            activity.lastBadHtml = html;
        }
    }

    TrackInfoLoadListener(Audio461440 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
