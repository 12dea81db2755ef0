/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio589041TrackInfoErrorTask implements Runnable {
  final Audio589041 audio;

  Audio589041TrackInfoErrorTask(Audio589041 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dialog 3 is removed, and a toast is shown instead of the track info dialog.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
