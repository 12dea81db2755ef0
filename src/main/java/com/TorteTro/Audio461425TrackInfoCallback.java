/*
 * MetadataListener for one AudioItem on Audio461425. onMetadata replaces dialog 3 with dialog 2,
 * taking the title and description from the item and the artist, album and year from the response
 * when one arrives. Every field and showingTrackInfo are written before showDialog(2) is called.
 */
package com.TorteTro;

/** Listener for whether the track metadata is retrieved. */
final class Audio461425TrackInfoCallback implements MetadataListener
{
  final Audio461425 outer;
  final AudioItem item;
  Audio461425TrackInfoCallback(final Audio461425 activity, final AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata response)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    outer.removeDialog(3);
    outer.hideLoadingTrackProgress();
    outer.trackTitle = item.title;
    if (response != null)
    {
      outer.trackArtist = response.artist;
      outer.trackAlbum  = response.album;
      outer.trackYear   = response.year;
    }
    else
    {
      // A null response still opens the dialog. Artist, album and year are blanked so no earlier
      // track's values remain.
      outer.trackArtist = outer.trackAlbum = outer.trackYear = "";
    }
    // Shoutcast is blanked on both branches, because the response supplies only artist, album and
    // year.
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.showTrackProgress();
    outer.showingTrackInfo = true;
    outer.showTrackButtonBar();
    outer.showDialog(2);
  }
}
