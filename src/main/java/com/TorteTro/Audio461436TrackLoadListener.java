/*
 * TrackLoader listener for one AudioItem on Audio461436. A loaded TrackInfo2 is handed with the
 * item to showTrackInfo, and an error only updates lastHtml.
 */
package com.TorteTro;

final class Audio461436TrackLoadListener implements TrackLoader.TrackLoadListener {
  final Audio461436 owner;
  final AudioItem item;

  Audio461436TrackLoadListener(final Audio461436 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(final TrackInfo2 trackInfo) {
    // The item from the constructor is passed back, so the owner gets the track the result belongs
    // to.
    owner.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(final String html, final int code) {
    // Only codes -3 and -1 keep the html on the owner. Other error codes are dropped.
    if (code == -3 || code == -1) {
      owner.lastHtml = html;
    }
  }
}
