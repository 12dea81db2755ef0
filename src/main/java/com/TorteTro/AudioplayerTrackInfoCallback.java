package com.TorteTro;

final class AudioplayerTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1589330845_3a12e74eee audioplayer_1589330845_3a12e74eee;
	final AudioItem val$clickedTrack;

	AudioplayerTrackInfoCallback(Audioplayer_1589330845_3a12e74eee audioplayer,
			AudioItem audioitem) {
		audioplayer_1589330845_3a12e74eee = audioplayer;
		val$clickedTrack = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audioplayer_1589330845_3a12e74eee.removeDialog(3);
		Audioplayer_1589330845_3a12e74eee.access$5300(audioplayer_1589330845_3a12e74eee);
		audioplayer_1589330845_3a12e74eee.trackInfoTitle = val$clickedTrack.title;
		if (trackinfo != null) {
			audioplayer_1589330845_3a12e74eee.trackInfoAlbum = trackinfo.album;
			audioplayer_1589330845_3a12e74eee.trackInfoArtist = trackinfo.artist;
			audioplayer_1589330845_3a12e74eee.trackInfoGenre = trackinfo.genre;
		} else {
			audioplayer_1589330845_3a12e74eee.trackInfoAlbum = "";
			audioplayer_1589330845_3a12e74eee.trackInfoArtist = "";
			audioplayer_1589330845_3a12e74eee.trackInfoGenre = "";
		}
		audioplayer_1589330845_3a12e74eee.trackInfoComment = "";
		audioplayer_1589330845_3a12e74eee.trackInfoDescription = val$clickedTrack.description;
		Audioplayer_1589330845_3a12e74eee.access$5100(audioplayer_1589330845_3a12e74eee);
		// Set before showDialog(2), so the dialog finds every field filled.
		audioplayer_1589330845_3a12e74eee.trackInfoReady = true;
		Audioplayer_1589330845_3a12e74eee.access$5500(audioplayer_1589330845_3a12e74eee);
		audioplayer_1589330845_3a12e74eee
				.showDialog(2);
	}
}
