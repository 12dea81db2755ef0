package com.TorteTro;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio589011 this$0;

	TrackInfoErrorRunnable(Audio589011 audio589011) {
		this$0 = audio589011;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG, the longer display time.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
