package com.TorteTro;

final class Audio461450$16 implements TrackInfoLoader.TrackLoadListener {

	final Audio461450 outer;
	final AudioItem item;

	Audio461450$16(Audio461450 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		Audio461450.access$3300(outer, item, trackInfo);
	}

	@Override
	public final void onHtmlReceived(String html, int infoSource) {
		// Html is kept only for sources -3 and -1; for any other source it is dropped.
		if (infoSource == -3 || infoSource == -1)
			outer.lastBadHtml = html;
	}
}
