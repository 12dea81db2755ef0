/*
 * Runnable that closes dialog 3, loads the item's title and description into the audio object's
 * track-info fields with the rest empty, then shows dialog 2.
 */
package com.TorteTro;

final class Audio482476ShowTrackInfoTask implements Runnable {

	final Audio482476 audio;
	final AudioItem item;
	
	Audio482476ShowTrackInfoTask(Audio482476 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	public final void run() {
		audio.removeDialog(3);
		audio.prepareShowTrackInfo();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareAudioSuccess();

		// The flag is already true when refreshTrackInfoDisplay and showDialog(2) run.
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDisplay();
		audio.showDialog(2);
	}
}
