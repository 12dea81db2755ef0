/*
 * Runnable that closes the track-info loading dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.TorteTro;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    @Override
	public final void run()
    {
        activity.removeDialog(Audio461440.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorToast(Audio461440 activity)
    {
        this.activity = activity;
    }

    final Audio461440 activity;
}
