/*
 * Runnable for a failed lookup on Audio461443. It shows a long toast of the
 * unable_to_get_track_info string, with the owner as context, and changes no trackInfo field.
 */
package com.TorteTro;

final class Audio461443TrackInfoErrorTask implements Runnable
{
  final Audio461443 owner;
  
  Audio461443TrackInfoErrorTask(Audio461443 activity) {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed first.
    android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
  }
}
