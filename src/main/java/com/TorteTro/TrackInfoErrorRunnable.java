/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be obtained.
 */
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
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
