package com.TorteTro;

final class AudioplayerShowDialogRunnable implements Runnable {

	final Audioplayer_1589330845_3a12e74eee audioplayer_1589330845_3a12e74eee;
	final AudioItem val$clickedTrack;

	AudioplayerShowDialogRunnable(
			Audioplayer_1589330845_3a12e74eee audioplayer,
			AudioItem audioitem) {
		audioplayer_1589330845_3a12e74eee = audioplayer;
		val$clickedTrack = audioitem;
	}

	@Override
	public final void run() {
		// Same sequence as AudioplayerTrackInfoCallback without track info, except access$5500
		// runs before the fields are filled.
		audioplayer_1589330845_3a12e74eee.removeDialog(3);
		Audioplayer_1589330845_3a12e74eee.access$5300(audioplayer_1589330845_3a12e74eee);
		Audioplayer_1589330845_3a12e74eee.access$5500(audioplayer_1589330845_3a12e74eee);
		audioplayer_1589330845_3a12e74eee.trackInfoTitle = val$clickedTrack.title;
		// Album, artist, genre and comment are always empty here.
		audioplayer_1589330845_3a12e74eee.trackInfoAlbum = "";
		audioplayer_1589330845_3a12e74eee.trackInfoArtist = "";
		audioplayer_1589330845_3a12e74eee.trackInfoGenre = "";
		audioplayer_1589330845_3a12e74eee.trackInfoComment = "";
		audioplayer_1589330845_3a12e74eee.trackInfoDescription = val$clickedTrack.description;
		Audioplayer_1589330845_3a12e74eee.access$5100(audioplayer_1589330845_3a12e74eee);
		audioplayer_1589330845_3a12e74eee.trackInfoReady = true;
		audioplayer_1589330845_3a12e74eee
				.showDialog(2);
	}
}
