package com.TorteTro;

import android.widget.Toast;

final class Audio461471TrackInfoErrorTask implements java.lang.Runnable {
	@Override
	public final void run() {
		// Removes the same dialog as the success paths, then reports failure in a long toast.
		outer461471.removeDialog(3);
		Toast.makeText(outer461471, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio461471 outer461471;
	Audio461471TrackInfoErrorTask(Audio461471 this0) {
		this.outer461471 = this0;
	}
}
