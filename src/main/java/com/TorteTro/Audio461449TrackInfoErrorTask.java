/*
 * Runnable for the failure path of a track-info lookup on Audio461449. It only removes dialog 3
 * and shows a long toast, so the trackInfo fields and showingTrackInfo keep whatever values they
 * had.
 */
package com.TorteTro;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained
 */
final class Audio461449TrackInfoErrorTask implements Runnable {

	final Audio461449 owner;
	
	/**
	 * Creates a runnable reporting that the track info could not be obtained
	 */
	Audio461449TrackInfoErrorTask(Audio461449 audio) {
		this.owner = audio;
	}
	
	/**
	 * Gives up on getting the track info
	 */
	@Override
	public final void run() {
		// Dialog 3 is closed first, so the failure toast shows without it.
		owner.removeDialog(3);
		// The owning activity serves as the context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
