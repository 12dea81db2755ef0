/*
 * Shows a TrackInfo result in the owner's track-info dialog, taking the title and description from
 * the item and the artist, album and year from the result.
 */
package com.TorteTro;

final class Audio461427TrackInfoCallback implements TrackInfoCallback
{
	final Audio461427 owner;
	final AudioItem item;
	
	Audio461427TrackInfoCallback(Audio461427 owner, AudioItem item)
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
		// When the result is null, the three fields become empty strings, so no values from an
		// earlier track are kept.
		if (null != trackInfo)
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
