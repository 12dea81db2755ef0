/*
 * Listener that hands a loaded TrackInfo2 and its AudioItem to the owner's showTrackInfo. On an
 * error it changes no state for codes other than the two kept below.
 */
package com.TorteTro;

final class Audio461428TrackLoadListener implements TrackLoader.TrackLoadListener {
		final Audio461428 owner;
		final AudioItem ai;
		Audio461428TrackLoadListener(Audio461428 owner, AudioItem item) { 
			this.owner = owner; 
			this.ai = item; 
		}
		@Override
		public final void onTrackLoaded(TrackInfo2 trackData) { owner.showTrackInfo(ai, trackData); }
		@Override
		public final void onError(String html, int errorCode) {
			// only the status codes -3 and -1 keep their text
			if (errorCode == -3 || errorCode == -1) {
				owner.lastBadHtml = html;
			}
		}
	}
