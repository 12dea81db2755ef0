/*
 * Runnable that closes dialog 3 and the loading indicator, sets the owner's track-info fields from
 * the item's title and description with artist, album, year and shoutcast cleared, refreshes the
 * view, then shows dialog 2.
 */
package com.TorteTro;

final class Audio461444ClearTrackInfoRunnable implements Runnable
{
	final Audio461444 owner;
	final AudioItem item;
	
	Audio461444ClearTrackInfoRunnable(Audio461444 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run()
	{
		this.owner.removeDialog(3);
		Audio461444.dismissTrackInfoLoading(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio461444.refreshTrackInfoView(this.owner);
		// Set before preparing and showing dialog 2.
		this.owner.showingTrackInfo = true;
		Audio461444.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
