/*
 * Callback that fills outer's track info fields for its bound item when a TrackInfo arrives, then
 * shows dialog 2 in place of dialog 3. Title and description come from the item, and artist, album
 * and year come from the info.
 */
package com.TorteTro;

final class Audio461452TrackInfoCallback implements TrackInfoCallback {
		final Audio461452 outer;
		final AudioItem item;
		Audio461452TrackInfoCallback(Audio461452 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		@Override
		public final void onTrackInfoLoaded(TrackInfo info) {
			outer.removeDialog(3);
			outer.resetTrackInfo();
			outer.trackInfoTitle = item.title;
			// A null info blanks artist, album and year, so values from the previously shown track
			// never remain.
			if (info != null) {
				outer.trackInfoArtist = info.artist;
				outer.trackInfoAlbum = info.album;
				outer.trackInfoYear = info.year;
			}
			else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.showTrackInfo();
			outer.showingTrackInfo = true;
			// saveActive runs after the fields are filled and showTrackInfo has run.
			outer.saveActive();
			outer.showDialog(2);
		}
}
