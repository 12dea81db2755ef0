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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
