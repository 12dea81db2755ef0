package com.TorteTro;

final class Audio589011TrackInfoLoadListener implements TrackLoader.TrackLoadListener {
	final Audio589011 this$0;
	final AudioItem val$item;
	
	Audio589011TrackInfoLoadListener(Audio589011 audio589011, AudioItem audioitem) {
		this$0 = audio589011;
		val$item = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 result) {
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml, and other failures are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
