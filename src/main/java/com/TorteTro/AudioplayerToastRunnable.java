/*
 * When run, removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.TorteTro;

import android.widget.Toast;

final class AudioplayerToastRunnable implements Runnable {

	final Audioplayer_1589330845_3a12e74eee owner;

	AudioplayerToastRunnable(Audioplayer_1589330845_3a12e74eee audioplayer) {
		owner = audioplayer;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
