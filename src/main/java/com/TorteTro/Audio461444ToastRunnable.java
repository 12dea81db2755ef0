/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461444ToastRunnable implements Runnable
{
	final Audio461444 owner;
	
	Audio461444ToastRunnable(Audio461444 owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
