package com.TorteTro;

/**
 * Shows the track-info dialog from the AudioItem alone, with every remote field blank.
 */
final class Audio461427ShowTrackInfoTask implements Runnable
{
	final Audio461427 __owner;
	final AudioItem item;
	
	Audio461427ShowTrackInfoTask(Audio461427 owner, AudioItem item)
	{
		this.__owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown, so both are never open together.
		__owner.removeDialog(3);
		__owner.clearTrackInfo();
		__owner.prepareTrackInfoDialog();
		
		//Do what we can from local info only.
		__owner.trackInfoTitle = item.title;
		__owner.trackInfoArtist = "";
		__owner.trackInfoAlbum = "";
		__owner.trackInfoYear = "";
		__owner.trackInfoShoutcast = "";
		__owner.trackInfoDescription = item.description;
		__owner.refreshTrackInfoViews();
		__owner.showingTrackInfo = true;
		__owner.showDialog(2);
	}
}
