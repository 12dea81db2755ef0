/*
 * The error Runnable for Audio589037 holds only its owner and does no other work.
 */
package com.TorteTro;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be obtained.
 */
final class Audio589037TrackInfoErrorTask implements Runnable {
   
   final Audio589037 audio;

   Audio589037TrackInfoErrorTask(Audio589037 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
