package com.TorteTro;

final class AudioplayerTrackListener implements TrackInfoLoader.TrackLoadListener {
	final Audioplayer_1589330845_3a12e74eee audioplayer_1589330845_3a12e74eee;
	final AudioItem val$clickedTrack;

	AudioplayerTrackListener(Audioplayer_1589330845_3a12e74eee audioplayer,
			AudioItem audioitem) {
		audioplayer_1589330845_3a12e74eee = audioplayer;
		val$clickedTrack = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackinfo) {
		Audioplayer_1589330845_3a12e74eee.access$3300(
				audioplayer_1589330845_3a12e74eee, val$clickedTrack, trackinfo);
	}

	@Override
	public final void onError(String tag, int errorCode) {
		// Only error codes -3 and -1 record the tag; all other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
			audioplayer_1589330845_3a12e74eee.trackInfoErrorTag = tag;
	}
}
