/*
 * Runnable that removes dialog 3 and then shows a long toast saying the track info could not be
 * obtained.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461471TrackInfoErrorTask implements java.lang.Runnable {
	@Override
	public final void run() {
		// Removes the same dialog as the success paths, then reports failure in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio461471 owner;
	Audio461471TrackInfoErrorTask(Audio461471 owner) {
		this.owner = owner;
	}
}
