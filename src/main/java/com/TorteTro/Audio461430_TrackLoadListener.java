package com.TorteTro;

/****************************************************************************************
* Receives the results of loading track info for an audio item.
***************************************************************************************/
final class Audio461430_TrackLoadListener implements TrackLoader.TrackLoadListener
{
    /**
     * Callback that hands loaded track info, and the URLs that failed, back to owner for item.
     */
    final Audio461430 owner;
    final AudioItem item;
    
    Audio461430_TrackLoadListener(Audio461430 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo)
    {
        // Display retrieved info in show track info dialog.
        owner.showTrackInfo(item, trackInfo);
    }

    /**
     * Only status codes -3 and -1 record the URL. Other codes leave lastBadUrl unchanged.
     */
    @Override
    public final void onError(String url, int statusCode)
    {
        // Remember the last URL reported with one of these status codes.
        if(statusCode == -3 || statusCode == -1)
        {
            owner.lastBadUrl = url;
        }
    }
}
