package com.TorteTro;

/**
Listener for class "Audio461431" on the loading of track information for
an item: loaded track information is shown, and the document reported
with certain load errors is kept.
*/
final class Audio461431TrackLoadListener implements TrackLoader.TrackLoadListener {
	
	private final Audio461431 audio;	
	private final AudioItem item;
	
	
	Audio461431TrackLoadListener(Audio461431 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(final TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(final String htmlDoc, final int status) {
		// Only statuses -3 and -1 keep the document. Any other status leaves the previously kept
		// lastBadHtml unchanged.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadHtml = htmlDoc; // keep the reported document
			break;
				
		default: 
			break;
		}
	}  

}
