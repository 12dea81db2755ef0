/*
 * Runnable for a failed lookup on Audio461450. It shows a long toast of the
 * unable_to_get_track_info string and leaves the track-info fields unchanged.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461450TrackInfoErrorTask implements Runnable {

	final Audio461450 outer;

	Audio461450TrackInfoErrorTask(Audio461450 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
