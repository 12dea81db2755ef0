/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461427TrackInfoErrorTask implements Runnable
{
	final Audio461427 owner;
	
	Audio461427TrackInfoErrorTask(Audio461427 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
