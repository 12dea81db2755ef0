/*
 * Hands loaded track info, together with the requested item, to AudioPlayerActivity through
 * access$3300, and keeps some error messages in the activity's trackErrorMessage.
 */
package com.TorteTro;

/**
 * Track-load listener bound to the activity and the item whose info was requested.
 */
final class AudioPlayerActivityTrackLoadListener implements TrackInfoLoader.TrackLoadListener {

	final AudioPlayerActivity outer;
	final AudioItem item;

	AudioPlayerActivityTrackLoadListener(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
		super();
		this.outer = audioPlayerActivity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo2) {
		AudioPlayerActivity.access$3300(this.outer, this.item, trackInfo2);
	}

	@Override
	public final void onError(String errorMessage, int playerErrorCode) {
		// Only codes -3 and -1 record the message; any other code is ignored.
		if (playerErrorCode == -3 || playerErrorCode == -1) {
			// An earlier message stays until a later -3 or -1 error replaces it.
			this.outer.trackErrorMessage = errorMessage;
		}
	}

}
