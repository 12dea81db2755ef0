/*
 * Callback for one item's track info result. It removes dialog 3, clears the owner's track data
 * and copies artist, album and year from the result. It then writes title and art URL from the
 * item and updates the display before showing dialog 2.
 */
package com.TorteTro;

/**
 * Fills the player's track fields for one audio item and shows the track dialog.
 */
final class Audioplayer_1589315094_1782275895TrackInfoCallback
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(com.TorteTro.TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackData();
		// Title and art URL always come from the audio item, never from the track info.
		owner.trackTitle = audioItem.title;
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else
		{
			// Null info leaves artist, album and year empty instead of keeping old values.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Genre is blanked on every call, whatever trackInfo holds.
		owner.trackGenre = "";
		owner.trackArtUrl = audioItem.artUrl;
		owner.updateTrackDisplay();
		owner.showTrackInfo = true;
		// prepareTrackDialog runs here after showTrackInfo is set, whereas the no-info task calls
		// it before writing any field.
		owner.prepareTrackDialog();
		owner.showDialog(2);
	}

	final AudioItem audioItem;
	final Audioplayer_1589315094_1782275895 owner;

	Audioplayer_1589315094_1782275895TrackInfoCallback(Audioplayer_1589315094_1782275895 owner, AudioItem item)
	{
		this.owner = owner;
		audioItem = item;
	}
}
