/*
 * When run, removes the owner's dialog 3 and then shows a long toast of the
 * unable_to_get_track_info string, with the owner as its context.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461441TrackInfoErrorTask implements Runnable {
    final Audio461441 outer;

    Audio461441TrackInfoErrorTask(Audio461441 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
