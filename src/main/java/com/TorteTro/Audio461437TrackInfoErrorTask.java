/*
 * Runnable for Audio461437 that reports a failed track info request. It removes dialog 3 and shows
 * a long toast with unable_to_get_track_info.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461437TrackInfoErrorTask implements Runnable {
	final Audio461437 activity;

	    Audio461437TrackInfoErrorTask(final Audio461437 activity) { 
	    	this.activity = activity;	    	
	    }

	    @Override
	    public final void run() {
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
