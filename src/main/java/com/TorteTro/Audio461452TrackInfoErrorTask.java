/*
 * Runnable that removes dialog 3 and tells the user, with a long toast, that track info could not
 * be obtained.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461452TrackInfoErrorTask implements Runnable {
		final Audio461452 outer;
		Audio461452TrackInfoErrorTask(Audio461452 outer) {
			this.outer = outer;
		}
		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
}
