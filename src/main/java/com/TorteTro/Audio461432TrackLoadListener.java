/*
 * Per-item TrackLoader listener for Audio461432. A successful load is passed with the item to
 * showTrackInfo, while an error can only update lastErrorHtml and shows nothing.
 */
package com.TorteTro;

// implements TrackLoader.TrackLoadListener
final class Audio461432TrackLoadListener extends Object implements TrackLoader.TrackLoadListener 
{
	final Audio461432 outer;
	final AudioItem item;

	
	Audio461432TrackLoadListener(Audio461432 audio, AudioItem item) 
	{
		this.outer = audio;
		this.item = item;
	}

	
	/**
	 * Only error codes -3 and -1 keep the html. Other codes are dropped.
	 */
	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			this.outer.lastErrorHtml = html;
	}
	
	
	@Override
	public final void onTrackLoaded(TrackInfo2 data) 
	{
		// The item captured at construction travels with the result.
		this.outer.showTrackInfo(this.item, data);
	}
}
