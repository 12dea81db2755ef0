/*
 * Runnable for the failure path of a track-info lookup on Audio461445. Unlike the other two paths,
 * it leaves the trackInfo fields and showingTrackInfo untouched.
 */
package com.TorteTro;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio461445TrackInfoErrorTask implements Runnable {
    final Audio461445 outer;

    Audio461445TrackInfoErrorTask(Audio461445 owner) {
        this.outer = owner;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
