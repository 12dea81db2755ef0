/*
 * Runnable that ends a failed track info request on Audio461432 by removing dialog 3 and showing
 * the unable_to_get_track_info message as a long toast.
 */
package com.TorteTro;

import android.widget.Toast;

// Runnable
final class Audio461432TrackInfoErrorTask extends Object implements Runnable 
{
	final Audio461432 outer;
	
	Audio461432TrackInfoErrorTask(Audio461432 audio) 
	{
		this.outer = audio;
	}

	
	/**
	 * Removes dialog 3 and shows a long toast instead of dialog 2.
	 */
	@Override
	public final void run() 
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
