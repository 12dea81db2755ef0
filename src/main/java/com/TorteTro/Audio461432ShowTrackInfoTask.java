/*
 * Runnable that opens dialog 2 on Audio461432 for one AudioItem without any looked-up data. It
 * calls the activity's access$5300 and access$5500, writes the title and description from the item
 * and blanks the rest. It then calls access$5100, sets showingTrackInfo and shows the dialog.
 */
package com.TorteTro;

// Runnable
final class Audio461432ShowTrackInfoTask extends Object implements Runnable 
{
	final Audio461432 outer;
	final AudioItem item;
	
	
	Audio461432ShowTrackInfoTask(Audio461432 audio, AudioItem item) 
	{
		this.outer = audio;
		this.item = item;
	}

	
	/**
	 * Shows dialog 2 with only the item's title and description. Every other field is blanked.
	 */
	@Override
	public final void run() 
	{
		this.outer.removeDialog(3);
		Audio461432.access$5300(this.outer);
		// access$5500 runs here before the fields are set, whereas Audio461432TrackInfoCallback
		// calls it only after they are filled.
		Audio461432.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio461432.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
