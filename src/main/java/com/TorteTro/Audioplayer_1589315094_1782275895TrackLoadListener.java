/*
 * Callback that forwards each loaded result with its captured item to the owner; errors set the
 * owner's errorMessage only for codes -3 and -1, and every other code is dropped.
 */
package com.TorteTro;

final class Audioplayer_1589315094_1782275895TrackLoadListener
	implements com.TorteTro.TrackLoader.TrackLoadListener
{

	@Override
	public final void onTrackLoaded(com.TorteTro.TrackInfo2 trackInfo)
	{
		owner.onTrackInfoLoaded(audioItem, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			owner.errorMessage = html;
			return;
		} else
		{
			return;
		}
	}

	final AudioItem audioItem;
	final Audioplayer_1589315094_1782275895 owner;

	Audioplayer_1589315094_1782275895TrackLoadListener(Audioplayer_1589315094_1782275895 owner, AudioItem item)
	{
		this.owner = owner;
		audioItem = item;
	}
}
