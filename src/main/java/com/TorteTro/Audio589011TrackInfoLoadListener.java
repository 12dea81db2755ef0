/*
 * TrackLoader listener bound to one Audio589011 and one AudioItem. Loaded data goes to
 * owner.showTrackInfo with that item.
 */
package com.TorteTro;

final class Audio589011TrackInfoLoadListener implements TrackLoader.TrackLoadListener {
	final Audio589011 owner;
	final AudioItem item;
	
	Audio589011TrackInfoLoadListener(Audio589011 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml, and other failures are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
