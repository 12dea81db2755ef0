package com.TorteTro;

/**
This is a concrete subclass specialized for class "Audio461431", posting 
to the indicated instance of "Audio461431" to remove the dialog for 
requesting track info and show only the title and description of the item...
*/
final class Audio461431ShowInfoRunnable implements Runnable {
	
	private final Audio461431 audio;
	private final AudioItem item;
	
	Audio461431ShowInfoRunnable(Audio461431 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio461431.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// The artist, album, year and shoutcast fields are always cleared to empty strings.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio461431.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio461431.prepareTrackInfo(audio);
		audio.showDialog(2);
	}

}
