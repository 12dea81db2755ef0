/*
 * Runnable for Audio461425 that ends a failed track info request. It closes dialog 3 and shows the
 * unable_to_get_track_info text as a long toast instead of dialog 2.
 */
package com.TorteTro;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class Audio461425TrackInfoErrorTask implements Runnable
{
  final Audio461425 outer;
  Audio461425TrackInfoErrorTask(final Audio461425 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    // Dismisses dialog 3 first. The failure is reported only by a long toast.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
