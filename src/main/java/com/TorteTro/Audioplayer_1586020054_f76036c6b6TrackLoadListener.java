/*
 * Callback that passes each loaded result to the activity together with the item captured at
 * construction, so the result can be tied to that item.
 */
package com.TorteTro;

final class Audioplayer_1586020054_f76036c6b6TrackLoadListener implements TrackLoader.TrackLoadListener {

	final AudioItem item;
	final Audioplayer_1586020054_f76036c6b6 outer;

	Audioplayer_1586020054_f76036c6b6TrackLoadListener(Audioplayer_1586020054_f76036c6b6 activity, AudioItem audioItem) {

		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo2) {

		outer.applyTrackData(item, trackInfo2);
	}

	@Override
	public final void onError(String message, int code) {

		// Only these codes keep their message.
		if ((code == -3)
				|| (code == -1)) {
			// Any earlier warning is overwritten; other codes change nothing.
			outer.lastWarning = message;
		}
	}

}
