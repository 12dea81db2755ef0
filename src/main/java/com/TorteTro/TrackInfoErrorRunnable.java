package com.TorteTro;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio589011 owner;

	TrackInfoErrorRunnable(Audio589011 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG, the longer display time.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
