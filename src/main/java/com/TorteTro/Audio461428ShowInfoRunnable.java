/*
 * Runnable that shows track info built only from an AudioItem: it removes dialog 3 on the owner,
 * fills the owner's track-info fields and opens dialog 2.
 */
package com.TorteTro;

final class Audio461428ShowInfoRunnable implements Runnable {
		final Audio461428 owner;

		final AudioItem ai;

		Audio461428ShowInfoRunnable(Audio461428 owner, AudioItem item) {
			this.owner = owner;
			ai = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			
			Audio461428.access$5300(owner);
			Audio461428.access$5500(owner);

			owner.trackInfoTitle = ai.title;
			// No lookup result is used on this path, so artist, album, year and shoutcast are set
			// to empty strings.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = ai.description;
			Audio461428.access$5100(owner);

			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
