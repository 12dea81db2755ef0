/*
 * Connects one track load to Audio461447 and the item it was requested for. A loaded TrackInfo2
 * goes with that item to outer.showTrackInfo, and a matching error is saved in lastBad7Html.
 */
package com.TorteTro;

final class Audio461447TrackLoadListener
  implements TrackLoader.TrackLoadListener
{
  final Audio461447 outer;
  final AudioItem item;

  Audio461447TrackLoadListener(Audio461447 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message. Every other failure code is ignored.
    if ((code == -3) || (code == -1))
      this.outer.lastBad7Html = message;
  }

  @Override
  public final void onTrackLoaded(TrackInfo2 trackInfo)
  {
    this.outer.showTrackInfo(this.item, trackInfo);
  }
}
