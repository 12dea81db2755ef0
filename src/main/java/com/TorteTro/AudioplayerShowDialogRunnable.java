/*
 * When run, fills the owner's track-info fields from an AudioItem alone, leaving album, artist,
 * genre and comment empty, then marks the info ready and replaces dialog 3 with dialog 2.
 */
package com.TorteTro;

final class AudioplayerShowDialogRunnable implements Runnable {

	final Audioplayer_1589330845_3a12e74eee owner;
	final AudioItem item;

	AudioplayerShowDialogRunnable(
			Audioplayer_1589330845_3a12e74eee audioplayer,
			AudioItem item) {
		owner = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1589330845_3a12e74eee.access$5300(owner);
		Audioplayer_1589330845_3a12e74eee.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoAlbum = "";
		owner.trackInfoArtist = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1589330845_3a12e74eee.access$5100(owner);
		// Set only after every field above has been written.
		owner.trackInfoReady = true;
		owner
				.showDialog(2);
	}
}
