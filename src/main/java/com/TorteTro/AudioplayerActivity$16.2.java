/*
 * Reports a track load for one audio item: the loaded track goes with the item to the activity's
 * access$3300, and an error's message is kept only for status codes -3 and -1.
 */
package com.TorteTro;

final class AudioplayerActivity$16
  implements TrackLoader.TrackLoadListener
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(TrackInfo2 trackInfo)
  {
    AudioplayerActivity.access$3300(this.activity, this.item, trackInfo);
  }
  
  @Override
  public final void onError(String message, int statusCode)
  {
    // Any other status code leaves lastTrackLoadMessage unchanged.
    if ((statusCode == -3) || (statusCode == -1))
    {
      this.activity.lastTrackLoadMessage = message;
    }
  }
}
