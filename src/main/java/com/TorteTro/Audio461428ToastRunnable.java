/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461428ToastRunnable implements Runnable {
		private final Audio461428 owner;

		Audio461428ToastRunnable(Audio461428 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			
			Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
