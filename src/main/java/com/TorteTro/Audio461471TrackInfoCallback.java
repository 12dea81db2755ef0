/*
 * Callback that fills the Audio461471 track info fields for its bound item when a TrackInfo
 * arrives, then shows dialog 2. Title and description always come from the item, while artist,
 * album and year come from the result. After the fields are filled, the views are updated,
 * showingTrackInfo is set, and the panel is shown before dialog 2.
 */
package com.TorteTro;

final class Audio461471TrackInfoCallback implements TrackInfoCallback {
	/**
	 * @param result the track info, or null
	 */
	@Override
	public final void onTrackInfo(
			TrackInfo result) {
		// A null result blanks artist, album and year, so values from the previously shown track
		// never remain.
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared, whether or not a result arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Here the panel is shown only after the fields are filled and the views updated. The show
		// task does it in the opposite order.
		outer.showTrackInfoPanel();
		outer.showDialog(2);
	}
	
	final Audio461471 outer;
	
	final AudioItem item;
	Audio461471TrackInfoCallback(Audio461471 owner,
	AudioItem item) {
		this.outer = owner;
		this.item = item;
	}
}
