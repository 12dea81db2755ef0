/*
 * Callback that fills the Audio589011 track info fields for one bound item and then shows dialog
 * 2. It removes dialog 3, calls access$5300, sets the fields, calls access$5100, sets
 * showingTrackInfo, calls access$5500, and finally shows the dialog.
 */
package com.TorteTro;

final class Audio589011TrackInfoCallbackHandler implements TrackInfoCallback {
	final Audio589011 owner;
	final AudioItem item;
	
	Audio589011TrackInfoCallbackHandler(Audio589011 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// access$5300 runs before any field is assigned.
		Audio589011.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year blanked so an
		// earlier track's values don't remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio589011.access$5100(owner);
		owner.showingTrackInfo = true;
		// access$5500 runs after showingTrackInfo is set and just before dialog 2 is shown.
		Audio589011.access$5500(owner);
		owner.showDialog(2);
	}
}
