/*
 * Copies a received TrackInfo onto the owner: title and description always come from the
 * AudioItem, album, artist and genre from the TrackInfo, and comment is cleared. It then marks the
 * info ready and shows dialog 2 in place of dialog 3.
 */
package com.TorteTro;

final class AudioplayerTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1589330845_3a12e74eee owner;
	final AudioItem item;

	AudioplayerTrackInfoCallback(Audioplayer_1589330845_3a12e74eee audioplayer,
			AudioItem item) {
		owner = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1589330845_3a12e74eee.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still ends in dialog 2, with blank metadata fields.
		if (trackInfo != null) {
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoGenre = trackInfo.genre;
		} else {
			owner.trackInfoAlbum = "";
			owner.trackInfoArtist = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1589330845_3a12e74eee.access$5100(owner);
		owner.trackInfoReady = true;
		Audioplayer_1589330845_3a12e74eee.access$5500(owner);
		owner
				.showDialog(2);
	}
}
