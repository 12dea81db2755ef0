/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. It removes
 * dialog 3, resets and saves state on outer, blanks artist, album, year and shoutcast, then sets
 * showingTrackInfo before showing the dialog.
 */
package com.TorteTro;

final class Audio461452ShowTrackInfoTask implements Runnable {
		final Audio461452 outer;
		final AudioItem item;
		Audio461452ShowTrackInfoTask(Audio461452 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.resetTrackInfo();
			// saveActive runs here before the fields are assigned, while the callback path calls
			// it after showTrackInfo.
			outer.saveActive();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.showTrackInfo();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
}
