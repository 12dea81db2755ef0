/*
 * Passes the outcome of one track load to Audio461448. On success, owner.showTrackInfo gets the
 * captured item and the loaded TrackInfo2. On error nothing is shown, and only some codes change
 * lastBadHtml.
 */
package com.TorteTro;

final class Audio461448TrackLoadListener implements TrackLoader.TrackLoadListener {
  final Audio461448 owner;
  final AudioItem item;
  
  Audio461448TrackLoadListener(Audio461448 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(TrackInfo2 trackInfo) {
    this.owner.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // Only codes -3 and -1 keep the html in lastBadHtml. Other codes leave it unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.lastBadHtml = html;
  }
}
