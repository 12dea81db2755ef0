/*
 * TrackInfoCallback that closes dialog 3 and the loading indicator, then fills the owner's fields
 * with the item's title and description plus the artist, album and year from the loaded TrackInfo,
 * refreshes the view and shows dialog 2.
 */
package com.TorteTro;

final class Audio461444TrackInfoCallback implements TrackInfoCallback
{
	final Audio461444 owner;
	final AudioItem item;

	Audio461444TrackInfoCallback(Audio461444 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Audio461444.dismissTrackInfoLoading(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null TrackInfo clears these fields so values from a previous track do not stay on
			// screen.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio461444.refreshTrackInfoView(this.owner);
		this.owner.showingTrackInfo = true;
		Audio461444.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
