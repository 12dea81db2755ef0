/*
 * Forwards track info loaded for its AudioItem to the owner, and on error records the error tag
 * for two specific codes.
 */
package com.TorteTro;

final class AudioplayerTrackListener implements TrackInfoLoader.TrackLoadListener {
	final Audioplayer_1589330845_3a12e74eee owner;
	final AudioItem item;

	AudioplayerTrackListener(Audioplayer_1589330845_3a12e74eee audioplayer,
			AudioItem item) {
		owner = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		Audioplayer_1589330845_3a12e74eee.access$3300(
				owner, item, trackInfo);
	}

	@Override
	public final void onError(String tag, int errorCode) {
		// Any other error code is ignored, leaving trackInfoErrorTag unchanged.
		if (errorCode == -3 || errorCode == -1)
			owner.trackInfoErrorTag = tag;
	}
}
