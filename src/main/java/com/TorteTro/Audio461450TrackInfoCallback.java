/*
 * Shows one lookup result on Audio461450. Title and description come from the captured item.
 * Artist, album and year come from trackInfo, or are blank when it is null. Then access$5100,
 * showingTrackInfo, access$5500 and showDialog(2) follow in that order.
 */
package com.TorteTro;

final class Audio461450TrackInfoCallback implements TrackInfoCallback {

	final Audio461450 outer;
	final AudioItem item;

	Audio461450TrackInfoCallback(Audio461450 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio461450.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared, whether or not track info arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio461450.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio461450.access$5500(outer);
		outer.showDialog(2);
	}
}
