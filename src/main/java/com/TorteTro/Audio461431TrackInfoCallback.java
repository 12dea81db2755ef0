package com.TorteTro;

/**
This is a concrete implementation of the TrackInfoCallback interface specialized for 
class "Audio461431" so that the metadata associated with a track can be
extracted from an instance of class "TrackInfo."
*/
final class Audio461431TrackInfoCallback implements TrackInfoCallback {
	
	private final Audio461431 audio;
	private final AudioItem item;

	Audio461431TrackInfoCallback(Audio461431 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		/*
		 * Without track info, only the title and description of the 
		 * item are shown... 
		 */
		audio.removeDialog(3);
		Audio461431.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo yields empty strings rather than null. The title and description always
		// come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio461431.updateTrackInfoViews(audio);
		// The views are updated and the flag is set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		Audio461431.prepareTrackInfo(audio);
		audio.showDialog(2);
	}
	
}
