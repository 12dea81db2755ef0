package com.TorteTro;

final class TrackInfoLoadListener implements TrackLoader.TrackLoadListener {
	final Audio589011 this$0;
	final AudioItem val$item;
	
	TrackInfoLoadListener(Audio589011 audio589011, AudioItem audioitem) {
		this$0 = audio589011;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackLoadResult result) {
		Audio589011.access$3300(this$0, val$item, result);
	}

	@Override
	public final void onLoadFailed(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml, and other failures are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
