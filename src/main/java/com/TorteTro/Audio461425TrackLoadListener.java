/*
 * Bridges TrackLoader results to Audio461425 for one AudioItem. A loaded TrackInfo2 goes to
 * showTrackInfo together with the item, while an error is only recorded and never shown.
 */
package com.TorteTro;

/** Listener for when the track info is retrieved. */
final class Audio461425TrackLoadListener implements TrackLoader.TrackLoadListener
{
  final Audio461425 outer;
  final AudioItem item;
  Audio461425TrackLoadListener(final Audio461425 activity, final AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(final TrackInfo2 trackInfo)
  {
    // The item fixed at construction is passed along, so the result is paired with the track the
    // listener was made for.
    outer.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(final String html, final int error)
  {
    // Only codes -3 and -1 keep the HTML on the activity. Other errors are ignored here and
    // nothing is shown.
    if ((error == -3) || (error == -1))
    {
      // Keep the HTML returned with these error codes.
      outer.lastBadHtml = html;
    }
  }
}
