/*
 * Runnable for one screen and audio item that closes dialog 3, hides the track info progress, and
 * fills the title and description from the item. It then updates the views, sets the showing flag,
 * shows the track info panel and opens dialog 2.
 */
package com.TorteTro;

final class Audio461471ShowTrackInfoTask implements java.lang.Runnable {
	@Override
	public final void run() {
		// Same fields as the null-result path of the track info callback.
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showTrackInfoPanel();
		outer.showDialog(2);
	}
	
	final Audio461471 outer;
	
	final AudioItem item;
	Audio461471ShowTrackInfoTask(Audio461471 owner,
	AudioItem item) {
		this.outer = owner;
		this.item = item;
	}
}
