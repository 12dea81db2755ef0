/*
 * TrackInfoCallback for one AudioItem on Audio461432. onTrackInfo swaps dialog 3 for dialog 2,
 * with the title and description from the item and the artist, album and year from trackInfo when
 * it is present. The activity's access$ methods are called in the order 5300, 5100, 5500 around
 * the field writes.
 */
package com.TorteTro;

// TrackInfoCallback
final class Audio461432TrackInfoCallback extends Object implements TrackInfoCallback 
{
	final Audio461432 outer;
	final AudioItem item;

	
	Audio461432TrackInfoCallback(Audio461432 audio, AudioItem item) 
	{
		this.outer = audio;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.outer.removeDialog(3);
		Audio461432.access$5300(this.outer);

		this.outer.trackInfoTitle = this.item.title;

		// With no track info, artist, album and year are blanked so that values from an earlier
		// track are not shown.
		if (trackInfo != null) 
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} 
		else 
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		// Shoutcast is always blanked, because TrackInfo contributes only artist, album and year.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio461432.access$5100(this.outer);
		// Set before showDialog(2).
		this.outer.showingTrackInfo = true;
		
		// access$5500 runs after every field and showingTrackInfo are set, immediately before the
		// dialog is shown.
		Audio461432.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
