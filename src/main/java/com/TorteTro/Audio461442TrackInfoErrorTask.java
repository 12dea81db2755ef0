/*
 * Runnable for a failed track-info lookup on Audio461442. It removes dialog 3 and shows a long
 * toast of the unable_to_get_track_info string. It leaves the trackInfo fields and
 * trackInfoShowing unchanged.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461442TrackInfoErrorTask implements Runnable   {
    final Audio461442 owner;
    Audio461442TrackInfoErrorTask(Audio461442 audio) {owner = audio;}
    @Override
    public final void run() {
        // Dialog 3 is removed first here too, as in the other two track-info paths.
        owner.removeDialog(3);

        // Let the user know that the track info couldn't be fetched.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
