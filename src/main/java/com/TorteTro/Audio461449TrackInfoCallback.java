/*
 * Applies one lookup result to Audio461449 and opens dialog 2. Title and description come from the
 * item captured at construction, and artist, album and year come from the result.
 * refreshTrackInfoViews, the showingTrackInfo flag and prepareTrackInfoDialog then run in that
 * order, before showDialog(2).
 */
package com.TorteTro;

/**
 * Creates a callback to display the track information
 */
final class Audio461449TrackInfoCallback implements TrackInfoCallback {
	final Audio461449 owner;
	final AudioItem item;
	
	/**
	 * Creates a callback to display the track information
	 * 
	 * @param item Audio item whose track information is to be displayed
	 */
	Audio461449TrackInfoCallback(Audio461449 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}
	
	/**
	 * Show track information
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// Reset before the assignments below so it cannot clear them.
		owner.resetTrackInfoFields();
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blanked even when info is present.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
