/*
 * Forwards a track load for one captured item to Audio461443. onTrackLoaded hands that item and
 * the TrackInfo2 to owner.showTrackInfo, and onError can only set lastBadHtml.
 */
package com.TorteTro;

final class Audio461443TrackLoadListener implements TrackLoader.TrackLoadListener
{
  final Audio461443 owner;
  final AudioItem item;
  
  Audio461443TrackLoadListener(Audio461443 activity, AudioItem track) {
    owner = activity;
    item = track;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 store the HTML in lastBadHtml; other codes leave it unchanged.
    if ((errorCode == -3) || (errorCode == -1)) {
      // A later matching error overwrites the stored HTML.
      owner.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onTrackLoaded(TrackInfo2 trackData)
  {
    owner.showTrackInfo(item, trackData);
  }
}
