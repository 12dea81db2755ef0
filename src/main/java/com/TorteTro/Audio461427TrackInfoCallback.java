package com.TorteTro;

/**
 * Shows the track-info dialog with artist, album and year from a fetched TrackInfo, or blank when
 * none arrived.
 */
final class Audio461427TrackInfoCallback implements TrackInfoCallback
{
	final Audio461427 __owner;
	final AudioItem item;
	
	Audio461427TrackInfoCallback(Audio461427 owner, AudioItem item)
	{
		this.__owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		__owner.removeDialog(3);
		__owner.clearTrackInfo();
		__owner.trackInfoTitle = item.title;
		// A null trackInfo is accepted and leaves artist, album and year as empty strings rather
		// than null.
		if (null != trackInfo)
		{
			__owner.trackInfoArtist = trackInfo.artist;
			__owner.trackInfoAlbum = trackInfo.album;
			__owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			__owner.trackInfoArtist = "";
			__owner.trackInfoAlbum = "";
			__owner.trackInfoYear = "";
		}
		// Shoutcast info is never filled on this path.
		__owner.trackInfoShoutcast = "";
		__owner.trackInfoDescription = item.description;
		__owner.refreshTrackInfoViews();
		__owner.showingTrackInfo = true;
		__owner.prepareTrackInfoDialog();
		__owner.showDialog(2);
	}
}
