package com.TorteTro;

import android.widget.Toast;

final class Audio589040TrackInfoErrorTask implements Runnable {
    final Audio589040 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Toast length 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio589040TrackInfoErrorTask(Audio589040 owner)
    {
        this.owner = owner;
    }
}
