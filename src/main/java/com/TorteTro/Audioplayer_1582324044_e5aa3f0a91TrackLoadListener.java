/*
 * Bridges TrackLoader callbacks to the owner for one item. A loaded TrackInfo2 goes to access$3300
 * together with that item, and an error can only leave a url behind in lastErrorUrl.
 */
package com.TorteTro;

/**
 * Passes each loaded track to the owner, together with the item captured when this listener was
 * created.
 */
final class Audioplayer_1582324044_e5aa3f0a91TrackLoadListener implements TrackLoader.TrackLoadListener {
	final Audioplayer_1582324044_e5aa3f0a91 owner;
	final AudioItem item;
	
	Audioplayer_1582324044_e5aa3f0a91TrackLoadListener(
			Audioplayer_1582324044_e5aa3f0a91 outer,
			AudioItem item) {
		this.owner = outer;
		this.item = item;
	}
	
	
	
	@Override
	public final void onTrackLoaded(TrackInfo2 track) {
		Audioplayer_1582324044_e5aa3f0a91.access$3300(this.owner, this.item, track);
	}

	
	
	@Override
	public final void onError(String url, int errCode) {
		// The URL is recorded only for codes -3 and -1. Any other code leaves lastErrorUrl
		// unchanged.
		if (errCode == -3
				|| errCode == -1) {
			// A later error with either code overwrites the earlier url; nothing here clears it.
			this.owner.lastErrorUrl = url;
		}
	}
}
