package com.TorteTro;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {

	final AudioPlayerActivity outer;

	AudioPlayerActivity$19(AudioPlayerActivity audioPlayerActivity) {
		super();
		this.outer = audioPlayerActivity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
