/*
 * Runnable for a failed lookup on Audio461447. It removes dialog 3 and shows a long toast of the
 * unable_to_get_track_info string, with the owner as context.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461447TrackInfoErrorTask
  implements Runnable
{
  final Audio461447 outer;

  Audio461447TrackInfoErrorTask(Audio461447 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
