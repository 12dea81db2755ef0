package com.TorteTro;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    @Override
	public final void run()
    {
        activity.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorToast(Audio461440 activity)
    {
        this.activity = activity;
    }

    final Audio461440 activity;
}
