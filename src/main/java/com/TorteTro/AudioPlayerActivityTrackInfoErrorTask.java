/*
 * Runs when track info cannot be fetched: it closes AudioPlayerActivity's dialog 3 and shows a
 * long toast with the unable_to_get_track_info message.
 */
package com.TorteTro;

import android.widget.Toast;

final class AudioPlayerActivityTrackInfoErrorTask implements Runnable {

	final AudioPlayerActivity outer;

	AudioPlayerActivityTrackInfoErrorTask(AudioPlayerActivity audioPlayerActivity) {
		super();
		this.outer = audioPlayerActivity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
