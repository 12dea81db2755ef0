/*
 * Runnable for a failed track info request: it changes none of the owner's info fields or
 * infoDialogShown, only dialog 3 and a message from unable_to_get_track_info.
 */
package com.TorteTro;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a long toast, with the owner as the Context.
 */
final class Audioplayer_1616017031_137fbbe064TrackInfoErrorTask implements Runnable {
    final Audioplayer_1616017031_137fbbe064 owner;

    Audioplayer_1616017031_137fbbe064TrackInfoErrorTask(Audioplayer_1616017031_137fbbe064 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
