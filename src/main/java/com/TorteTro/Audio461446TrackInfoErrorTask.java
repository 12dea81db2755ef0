/*
 * Runnable for a failed lookup on Audio461446. It shows a long toast of the
 * unable_to_get_track_info string and leaves the track-info fields as they were.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461446TrackInfoErrorTask implements Runnable {
   final Audio461446 owner;

   Audio461446TrackInfoErrorTask(Audio461446 activity) {
      this.owner = activity;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is dismissed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
