/*
 * Runnable for Audio461433 that closes dialog 3 and reports a failed track info request with a
 * long toast.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461433TrackInfoErrorTask implements Runnable {

    Audio461433TrackInfoErrorTask(Audio461433 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio461433 owner;
}
