package com.TorteTro;

/**
 * Fills the player's track fields for one audio item and shows the track dialog.
 */
final class Audioplayer_1589315094_1782275895TrackInfoCallback
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(com.TorteTro.TrackInfo trackinfo)
	{
		Playmusic.removeDialog(3);
		Playmusic.clearTrackData();
		// Title and art URL always come from the audio item, never from the track info.
		Playmusic.trackTitle = audioItem.title;
		if (trackinfo != null)
		{
			Playmusic.trackArtist = trackinfo.artist;
			Playmusic.trackAlbum = trackinfo.album;
			Playmusic.trackYear = trackinfo.year;
		} else
		{
			// Null info leaves artist, album and year empty instead of keeping old values.
			Playmusic.trackArtist = "";
			Playmusic.trackAlbum = "";
			Playmusic.trackYear = "";
		}
		Playmusic.trackGenre = "";
		Playmusic.trackArtUrl = audioItem.artUrl;
		Playmusic.updateTrackDisplay();
		Playmusic.showTrackInfo = true;
		Playmusic.prepareTrackDialog();
		Playmusic.showDialog(2);
	}

	final AudioItem audioItem;
	final Audioplayer_1589315094_1782275895 Playmusic;

	Audioplayer_1589315094_1782275895TrackInfoCallback(Audioplayer_1589315094_1782275895 audioplayer_1589315094_1782275895, AudioItem audioitem)
	{
		Playmusic = audioplayer_1589315094_1782275895;
		audioItem = audioitem;
	}
}
