/*
 * Runnable for Audio461439 that handles a failed track info request with a long toast of
 * unable_to_get_track_info in place of dialog 2.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461439TrackInfoErrorTask implements Runnable
{

    final Audio461439 activity;

    Audio461439TrackInfoErrorTask(Audio461439 owner)
    {
        activity = owner;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed even though no track info is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
