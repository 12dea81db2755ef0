/*
 * Callback that copies a TrackInfo result, together with its bound item's title and description,
 * into the Audio482476 track info fields. It removes dialog 3 first and shows dialog 2 last,
 * running prepareShowTrackInfo before the fields are filled and prepareAudioSuccess after them.
 */
package com.TorteTro;

/**
 * Fills the track info fields for one item and then shows dialog 2.
 */
final class Audio482476TrackInfoCallback implements TrackInfoCallback {

	final Audio482476 audio;
	final AudioItem item;
	
	Audio482476TrackInfoCallback(Audio482476 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		// prepareShowTrackInfo runs before any field is assigned.
		audio.prepareShowTrackInfo();

		audio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year blank instead of failing.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared so no value from an earlier track remains.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The call order is prepareShowTrackInfo, then field assignment, then prepareAudioSuccess,
		// then refreshTrackInfoDisplay and showDialog.
		audio.prepareAudioSuccess();

		// All fields are set before refreshing and showing, so the display uses this item's
		// values.
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDisplay();
		audio.showDialog(2);
	}
}
