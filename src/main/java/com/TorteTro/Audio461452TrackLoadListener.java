/*
 * TrackLoader listener bound at construction to one Audio461452 and one AudioItem. Every loaded
 * TrackInfo2 is passed to outer.showTrackInfo together with that item.
 */
package com.TorteTro;

final class Audio461452TrackLoadListener implements TrackLoader.TrackLoadListener {
		final Audio461452 outer;
		final AudioItem item;
  		Audio461452TrackLoadListener(Audio461452 outer,
  				AudioItem item) {
  			this.outer = outer;
  			this.item = item;
  		}
		@Override
		public final void onTrackLoaded(
				TrackInfo2 track) {
        	outer.showTrackInfo(item, track);
		}

		/**
		 * Only error codes -3 and -1 keep the returned html on outer. All other errors are ignored
		 * here.
		 */
		@Override
		public final void onError(String html, int errorCode) {
			// Example: code -3 stores html, while code -2 leaves any earlier lastBadHtml value
			// unchanged.
			if (errorCode == -3 ||
					errorCode == -1) {
				outer.lastBadHtml = html;
			}
		}
}
