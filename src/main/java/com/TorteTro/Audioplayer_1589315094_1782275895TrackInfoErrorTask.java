/*
 * Runnable for a failed track info request: it leaves every track field and showTrackInfo of the
 * owner as they were and only swaps dialog 3 for a message.
 */
package com.TorteTro;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audioplayer_1589315094_1782275895TrackInfoErrorTask
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1589315094_1782275895 owner;

	Audioplayer_1589315094_1782275895TrackInfoErrorTask(Audioplayer_1589315094_1782275895 owner)
	{
		this.owner = owner;
	}
}
