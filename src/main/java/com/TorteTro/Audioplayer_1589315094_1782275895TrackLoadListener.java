package com.TorteTro;

/**
 * Track-load listener bound to one audio item, which passes loaded track info to the player.
 */
final class Audioplayer_1589315094_1782275895TrackLoadListener
	implements com.TorteTro.TrackLoader.TrackLoadListener
{

	@Override
	public final void onTrackInfo(com.TorteTro.TrackInfo2 trackinfo2)
	{
		Playmusic.onTrackInfoLoaded(audioItem, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 store the message on the player; all other codes are ignored.
		if (i == -3 || i == -1)
		{
			Playmusic.errorMessage = s;
			return;
		} else
		{
			return;
		}
	}

	final AudioItem audioItem;
	final Audioplayer_1589315094_1782275895 Playmusic;

	Audioplayer_1589315094_1782275895TrackLoadListener(Audioplayer_1589315094_1782275895 audioplayer_1589315094_1782275895, AudioItem audioitem)
	{
		Playmusic = audioplayer_1589315094_1782275895;
		audioItem = audioitem;
	}
}
