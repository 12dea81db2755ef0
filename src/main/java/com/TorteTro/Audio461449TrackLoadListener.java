/*
 * Holds the Audio461449 owner and the item that one track load was started for. onTrackLoaded
 * forwards that item with the loaded TrackInfo2 to owner.showTrackInfo. onError only writes
 * owner.lastBadHtml, and shows nothing itself.
 */
package com.TorteTro;

/**
 * Defines listener for extracted track titles
 */
final class Audio461449TrackLoadListener implements TrackLoader.TrackLoadListener {

	final Audio461449 owner;
	final AudioItem item;
	
	/**
	 * Creates a listener for extracted track titles
	 * 
	 * @param item Audio item to associate with track title
	 */
	Audio461449TrackLoadListener(Audio461449 audio,  final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}
	
	/**
	 * Shows the track information
	 */
	@Override
	public final void onTrackLoaded(TrackInfo2 data) {
		owner.showTrackInfo(item, data);
	}
	
	/**
	 * Saves HTML if it is unexpected
	 */
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML. Other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			// Overwrites any earlier saved HTML, so only the latest is kept.
			owner.lastBadHtml = html;
		}
	}
}
