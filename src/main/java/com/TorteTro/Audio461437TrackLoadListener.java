/*
 * TrackLoader listener bound to one Audio461437 and one AudioItem. onTrackLoaded forwards the
 * result with the item to showTrackInfo, and onError at most records the HTML in lastBadHtml.
 */
package com.TorteTro;

/**
 * Receives the asynchronous track-info result for one item.
 */
final class Audio461437TrackLoadListener implements TrackLoader.TrackLoadListener {
	final Audio461437 activity;
	final AudioItem item;

	    Audio461437TrackLoadListener(final Audio461437 activity, AudioItem item) {
	        this.activity = activity;
			this.item = item;
	    }

	    @Override
	    public final void onTrackLoaded(TrackInfo2 info) {
	        // The result is always paired with the item fixed at construction.
	        this.activity.showTrackInfo(this.item, info);
	    }

	    @Override
	    public final void onError(String html, int errorCode) {
	        // Only codes -3 and -1 keep the returned HTML on the activity. Other codes are
	        // ignored.
	        switch (errorCode) {
	        case -3:
	        case -1:
	            this.activity.lastBadHtml = html;
	            break;
	        }
	    }
	}
