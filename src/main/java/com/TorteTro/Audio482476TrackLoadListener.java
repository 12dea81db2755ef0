/*
 * TrackLoader listener bound to one Audio482476 and one AudioItem. Loaded data is shown for that
 * item, and the HTML from certain failures is kept in lastBadHtml.
 */
package com.TorteTro;

/**
 * Listener tied to one AudioItem. Track info leads to showTrackInfo.
 */
final class Audio482476TrackLoadListener implements TrackLoader.TrackLoadListener {

	final Audio482476 audio;
	final AudioItem item;
	
	Audio482476TrackLoadListener(Audio482476 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackLoaded(TrackInfo2 trackInfo2) {
		audio.showTrackInfo(item, trackInfo2);				
	}

	@Override
	public void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are dropped.
		if (errorCode == -3 || 
				errorCode == -1) {
			// Example: code -1 overwrites lastBadHtml, while code -2 keeps whatever value it held
			// before.
			audio.lastBadHtml = html;
		}				
	}

}
