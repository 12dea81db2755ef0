/*
 * Callback that receives a TrackInfo lookup result, removes dialog 3 and combines that result with
 * the AudioItem's title and description in the owner's track-info fields. It then marks the info
 * as shown and opens dialog 2.
 */
package com.TorteTro;

final class Audio461428TrackInfoCallback implements TrackInfoCallback {
		final Audio461428 owner;

		final AudioItem ai;

		Audio461428TrackInfoCallback(Audio461428 owner, AudioItem item) {
			this.owner = owner;
			ai = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			
			Audio461428.access$5300(owner);

			owner.trackInfoTitle = ai.title;
			// A null result skips reading from it and leaves artist, album and year as empty
			// strings.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = ai.description;
			Audio461428.access$5100(owner);

			owner.showingTrackInfo = true;

			Audio461428.access$5500(owner);
			owner.showDialog(2);
		}
	}
