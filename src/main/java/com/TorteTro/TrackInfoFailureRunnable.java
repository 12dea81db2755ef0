/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.TorteTro;

import android.widget.Toast;

 final class TrackInfoFailureRunnable implements Runnable {
    final Audio589039 owner;
     TrackInfoFailureRunnable(final Audio589039 owner) { this.owner = owner; }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
