/*
 * Runnable for a failed track info request: it dismisses dialog 3 and shows the
 * unable_to_get_track_info text as a long toast, with the owner as context.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audioplayer_1586020054_f76036c6b6TrackInfoErrorTask implements Runnable {

	final Audioplayer_1586020054_f76036c6b6 outer;

	Audioplayer_1586020054_f76036c6b6TrackInfoErrorTask(Audioplayer_1586020054_f76036c6b6 activity) {

		this.outer = activity;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		// On failure only dialog 3 is removed and a message is shown; the track fields are left
		// unchanged.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
