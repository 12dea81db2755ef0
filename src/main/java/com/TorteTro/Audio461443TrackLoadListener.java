package com.TorteTro;

final class Audio461443TrackLoadListener implements TrackLoader.TrackLoadListener
{
  final Audio461443 this$0;
  final AudioItem val$track;
  
  Audio461443TrackLoadListener(Audio461443 activity, AudioItem track) {
    this$0 = activity;
    val$track = track;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 store the HTML in lastBadHtml; other codes leave it unchanged.
    if ((errorCode == -3) || (errorCode == -1)) {
      this$0.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onTrackLoaded(TrackInfo2 trackData)
  {
    this$0.showTrackInfo(val$track, trackData);
  }
}
