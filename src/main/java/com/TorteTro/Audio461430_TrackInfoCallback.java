/*
 * Callback that fills the owner's track-info fields from the audio item's title and description
 * plus the received artist, album and year, then refreshes the views and swaps dialog 3 for dialog
 * 2.
 */
package com.TorteTro;

final class Audio461430_TrackInfoCallback implements TrackInfoCallback
{
    final Audio461430 owner;
    final AudioItem item;
    
    Audio461430_TrackInfoCallback(Audio461430 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings instead of reading them
        // from null.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.refreshTrackInfoViews();
    	owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
    	owner.showDialog(2);
    }
}
