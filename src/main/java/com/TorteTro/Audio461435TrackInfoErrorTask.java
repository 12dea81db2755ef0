/*
 * Runnable that closes dialog 3 on Audio461435 and shows unable_to_get_track_info as a long toast
 * when the track info request fails.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461435TrackInfoErrorTask implements Runnable {
    final Audio461435 outer;

    Audio461435TrackInfoErrorTask(Audio461435 owner) {
        this.outer = owner;
    }

    @Override
    public final void run() {
        // Toast needs a looper thread, so this task must run on the main thread.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
