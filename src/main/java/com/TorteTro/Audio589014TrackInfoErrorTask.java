/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio589014TrackInfoErrorTask implements Runnable {
    final Audio589014 audio;

    Audio589014TrackInfoErrorTask(Audio589014 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a toast is shown in place of dialog 2.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
