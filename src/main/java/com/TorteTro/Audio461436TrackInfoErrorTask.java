/*
 * Runnable for Audio461436 that ends a failed track info request. Dialog 3 is removed and a long
 * toast with unable_to_get_track_info appears.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461436TrackInfoErrorTask implements Runnable {
  final Audio461436 owner;

  Audio461436TrackInfoErrorTask(final Audio461436 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Clears dialog 3 and reports the failure as a long toast instead of showing dialog 2.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
