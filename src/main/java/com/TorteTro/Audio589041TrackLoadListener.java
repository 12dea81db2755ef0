/*
 * TrackLoader listener for Audio589041 bound to one item. It shows loaded data for that item and
 * stores the HTML from some failures.
 */
package com.TorteTro;

final class Audio589041TrackLoadListener implements TrackLoader.TrackLoadListener {
  final Audio589041 audio;
  final AudioItem item;

  Audio589041TrackLoadListener(Audio589041 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackLoaded(TrackInfo2 trackInfo) {
    audio.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 record the HTML in lastBadHtml. Other codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastBadHtml = html;
    }
  }
}
