/*
 * Forwards a loaded TrackInfo2, with the item it belongs to, to the owner's showTrackInfo.
 */
package com.TorteTro;

final class Audio461427TrackLoadListener implements TrackLoader.TrackLoadListener
{
	final Audio461427 owner;
	final AudioItem item;
	
	Audio461427TrackLoadListener(Audio461427 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo2)
	{
		owner.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the HTML on the owner; any other code is dropped.
		if ((errorCode == -3) || (errorCode == -1))
			owner.lastBadHtml = html;
	}
}
