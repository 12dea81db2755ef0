/*
 * Runs when track info cannot be fetched: it closes Audio618311's dialog 3 and shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio618311TrackInfoErrorTask implements Runnable {
    final Audio618311 owner;

    Audio618311TrackInfoErrorTask(Audio618311 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // No track info dialog follows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
