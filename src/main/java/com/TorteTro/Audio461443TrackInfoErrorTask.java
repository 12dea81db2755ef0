package com.TorteTro;

final class Audio461443TrackInfoErrorTask implements Runnable
{
  final Audio461443 this$0;
  
  Audio461443TrackInfoErrorTask(Audio461443 activity) {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    android.widget.Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
