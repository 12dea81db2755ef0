/*
 * TrackLoader listener for one AudioItem on Audio461439. onTrackLoaded passes the result and the
 * item to showTrackInfo, and onError can only set lastBadHtml.
 */
package com.TorteTro;

final class Audio461439TrackLoadListener implements TrackLoader.TrackLoadListener
{
    final AudioItem item;
    final Audio461439 activity;

    Audio461439TrackLoadListener(Audio461439 owner, AudioItem item)
    {
    	activity = owner;
    	this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo)
    {
        // The item given at construction is always the one paired with the result.
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the message. Any other code is dropped.
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }
}
