package com.TorteTro;

import android.widget.Toast;

/**
This is a concrete subclass specialized for class "Audio461431", posting 
to the indicated instance of "Audio461431" to remove a dialog for requesting 
track info and show a toast indicating that track info could not be retrieved...
*/
final class Audio461431UnableToastRunnable implements Runnable {
	
	private final Audio461431 audio;
	
	Audio461431UnableToastRunnable(Audio461431 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// The request dialog is removed before the toast, so it does not stay open after retrieval
		// fails.
		audio.removeDialog(3);
		Toast.makeText(
			audio, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}

}
