/*
 * Shows a finished lookup for one item on Audio461447. It runs resetTrackInfo, then writes the
 * title and description from the captured item and artist, album and year from the result.
 * prepareTrackInfoDialog, the showingTrackInfo flag and refreshTrackInfoDisplay then follow in
 * that order, before dialog 2 is shown.
 */
package com.TorteTro;

final class Audio461447TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio461447 outer;
  final AudioItem item;

  Audio461447TrackInfoCallback(Audio461447 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. Null track info becomes empty strings, so the
    // fields are never null.
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Always cleared, whether or not track info arrived.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // The fields must be filled before preparing and refreshing, because both read them.
    this.outer.prepareTrackInfoDialog();
    this.outer.showingTrackInfo = true;
    this.outer.refreshTrackInfoDisplay();
    this.outer.showDialog(2);
  }
}
