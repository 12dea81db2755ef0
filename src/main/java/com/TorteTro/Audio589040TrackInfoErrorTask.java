/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio589040TrackInfoErrorTask implements Runnable {
    final Audio589040 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio589040TrackInfoErrorTask(Audio589040 owner)
    {
        this.owner = owner;
    }
}
