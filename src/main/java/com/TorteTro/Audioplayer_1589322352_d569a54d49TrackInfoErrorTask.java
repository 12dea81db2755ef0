/*
 * Runnable for a failed track info lookup: it dismisses dialog 3 and shows the
 * unable_to_get_track_info text as a long toast, leaving the activity's track fields and
 * trackInfoLoaded untouched.
 */
package com.TorteTro;

import android.widget.Toast;

// inner class of Audioplayer_1589322352_d569a54d49

final class Audioplayer_1589322352_d569a54d49TrackInfoErrorTask
implements Runnable {
    final Audioplayer_1589322352_d569a54d49 activity;

    Audioplayer_1589322352_d569a54d49TrackInfoErrorTask(Audioplayer_1589322352_d569a54d49 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first so the toast is not left behind it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
