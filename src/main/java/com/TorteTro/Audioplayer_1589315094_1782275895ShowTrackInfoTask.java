package com.TorteTro;

/**
 * Shows the track dialog with only the audio item's title and art URL. Artist, album, year and
 * genre are cleared.
 */
final class Audioplayer_1589315094_1782275895ShowTrackInfoTask
	implements Runnable
{

	@Override
	public final void run()
	{
		Playmusic.removeDialog(3);
		Playmusic.clearTrackData();
		Playmusic.prepareTrackDialog();
		Playmusic.trackTitle = audioItem.title;
		Playmusic.trackArtist = "";
		Playmusic.trackAlbum = "";
		Playmusic.trackYear = "";
		Playmusic.trackGenre = "";
		Playmusic.trackArtUrl = audioItem.artUrl;
		Playmusic.updateTrackDisplay();
		Playmusic.showTrackInfo = true;
		Playmusic.showDialog(2);
	}

	final AudioItem audioItem;
	final Audioplayer_1589315094_1782275895 Playmusic;

	Audioplayer_1589315094_1782275895ShowTrackInfoTask(Audioplayer_1589315094_1782275895 audioplayer_1589315094_1782275895, AudioItem audioitem)
	{
		Playmusic = audioplayer_1589315094_1782275895;
		audioItem = audioitem;
	}
}
