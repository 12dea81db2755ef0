/*
 * Fallback for Audio461425 when no metadata is used. run() closes dialog 3, hides the loading
 * progress and shows the button bar. It then fills the activity's track fields from the item
 * alone, calls showTrackProgress, sets showingTrackInfo and opens dialog 2.
 */
package com.TorteTro;

/** Shows the track info dialog without metadata. */
final class Audio461425ShowTrackInfoTask implements Runnable
{
  final Audio461425 outer;
  final AudioItem item;
  Audio461425ShowTrackInfoTask(final Audio461425 activity, final AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.hideLoadingTrackProgress();
    // The button bar is shown before the fields are set, while the metadata callback shows it just
    // before opening the dialog.
    outer.showTrackButtonBar();
    outer.trackTitle = item.title;
    // Same end state as a null metadata response: only title and description are kept, and every
    // other field is blanked.
    outer.trackArtist = outer.trackAlbum = outer.trackYear = outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.showTrackProgress();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
