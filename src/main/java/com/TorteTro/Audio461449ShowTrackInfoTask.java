package com.TorteTro;

/**
 * Creates a runnable to display the track info without artist, album or year
 */
final class Audio461449ShowTrackInfoTask implements Runnable {
	
	final Audio461449 owner;
	final AudioItem item;
	
	/**
	 * Creates a runnable to display the track info without artist, album or year
	 * 
	 * @param item Audio item whose track info is not yet known
	 */
	Audio461449ShowTrackInfoTask(Audio461449 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}
	
	/**
	 * Shows the basic track information
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, as in the TrackInfoCallback.
		owner.removeDialog(3);
		owner.resetTrackInfoFields();
		owner.trackInfoTitle = item.title;
		// Artist, album and year are always blank in this path.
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
