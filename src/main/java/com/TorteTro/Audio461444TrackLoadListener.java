/*
 * Passes a loaded track's details to the owner's showTrackInfo; on error it keeps the message only
 * for codes -3 and -1 and ignores all others.
 */
package com.TorteTro;

final class Audio461444TrackLoadListener implements TrackLoader.TrackLoadListener
{
	final Audio461444 owner;
	final AudioItem item;
	
	Audio461444TrackLoadListener(Audio461444 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackLoaded(TrackInfo2 trackDetails)
	{
		this.owner.showTrackInfo(this.item, trackDetails);
	}

	@Override
	public void onError(String message, int errorCode)
	{
		switch (errorCode)
		{
		case -3:
		case -1:
			this.owner.lastBadStatusHtml = message;
		}
	}

}
