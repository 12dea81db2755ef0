/*
 * TrackLoader listener bound to one Audio461471 and one AudioItem. A loaded TrackInfo2 is shown
 * for that item, and on selected failures the text is stored in outer.lastBadHtml.
 */
package com.TorteTro;

final class Audio461471TrackLoadListener implements TrackLoader.TrackLoadListener {
	/**
	 * @param trackData the fetched track data
	 */
	@Override
	public final void onTrackLoaded(
			TrackInfo2 trackData) {
		// The bound item goes along with the loaded data, so the result is shown against the item
		// this listener was made for.
		outer.showTrackInfo(item, trackData);
	}
	
	final Audio461471 outer;
	
	final AudioItem item;
	
	/**
	 * @param html the text passed with the failure
	 * @param errorCode the failure code
	 */
	@Override
	public final void onError(String html, int errorCode) {
		// Keep the text only for failure codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			// Any other code leaves the text stored earlier unchanged.
			outer.lastBadHtml = html;
		}
	}
	Audio461471TrackLoadListener(Audio461471 owner,
	AudioItem item) {
		this.outer = owner;
		this.item = item;
	}
}
