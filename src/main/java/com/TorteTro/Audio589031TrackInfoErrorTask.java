package com.TorteTro;

import android.widget.Toast;

final class Audio589031TrackInfoErrorTask implements Runnable {

    final Audio589031 owner;

    Audio589031TrackInfoErrorTask(Audio589031 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
