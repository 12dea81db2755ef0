/*
 * Shows track info built from local data only: the item's title and description are copied onto
 * the owner, the other text fields are blanked, the views are refreshed and dialog 2 is shown.
 */
package com.TorteTro;

final class Audio461426ShowTrackInfoTask implements Runnable
{
	final Audio461426 owner;
	final AudioItem item;
	
	Audio461426ShowTrackInfoTask(Audio461426 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		
		//Do what we can from local info only.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
