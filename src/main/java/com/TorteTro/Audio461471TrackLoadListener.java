package com.TorteTro;

final class Audio461471TrackLoadListener implements TrackLoader.TrackLoadListener {
	/**
	 * @param trackData the fetched track data
	 */
	@Override
	public final void onTrackLoaded(
			TrackInfo2 trackData) {
		outer.showTrackInfo(item, trackData);
	}
	
	final Audio461471 outer;
	
	final AudioItem item;
	
	/**
	 * @param html the text passed with the failure
	 * @param cancelReason the failure code
	 */
	@Override
	public final void onError(String html, int cancelReason) {
		// Keep the text only for failure codes -3 and -1
		if (cancelReason == -3 || cancelReason == -1) {
			// Any other code leaves the text stored earlier unchanged.
			outer.lastBadHtml = html;
		}
	}
	Audio461471TrackLoadListener(Audio461471 this0,
	AudioItem item) {
		this.outer = this0;
		this.item = item;
	}
}
