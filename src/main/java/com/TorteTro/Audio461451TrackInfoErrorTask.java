/*
 * Runnable for a failed lookup on Audio461451. It removes dialog 3 and shows a long toast, without
 * touching the trackInfo fields or showingTrackInfo.
 */
package com.TorteTro;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched.
 */
final class Audio461451TrackInfoErrorTask implements Runnable {

	final Audio461451 owner;


Audio461451TrackInfoErrorTask(Audio461451 owner)
{
	this.owner = owner;
}


@Override
public final void run()
{
	owner.removeDialog(3);
	// Shown with owner as context, after dialog 3 has been removed.
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
}


}
