/*
 * Runnable for a failed track info request: it drops dialog 3 and shows a long toast, leaving
 * every detail field and detailDialogPending of the owner unchanged.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audioplayer_1582324044_e5aa3f0a91TrackInfoErrorTask implements Runnable {
	final Audioplayer_1582324044_e5aa3f0a91 owner;
	
	Audioplayer_1582324044_e5aa3f0a91TrackInfoErrorTask(
			Audioplayer_1582324044_e5aa3f0a91 outer) {
		this.owner = outer;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast is shown, and the owner serves as the Toast
		// context.
		this.owner.removeDialog(3);
		Toast.makeText(
				this.owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
			.show();
	}
}
