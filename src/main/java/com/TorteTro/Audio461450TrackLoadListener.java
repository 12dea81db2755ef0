/*
 * Forwards one track load to Audio461450 together with the item it was started for. Success
 * reaches outer.showTrackInfo. Errors show nothing and at most update lastBadHtml.
 */
package com.TorteTro;

final class Audio461450TrackLoadListener implements TrackLoader.TrackLoadListener {

	final Audio461450 outer;
	final AudioItem item;

	Audio461450TrackLoadListener(Audio461450 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Html is kept only for codes -3 and -1; for any other code it is dropped.
		if (errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = html;
	}
}
