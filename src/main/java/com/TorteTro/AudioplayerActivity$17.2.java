/*
 * Handles the result of a track-info lookup for one audio item. It closes dialog 3, fills the
 * activity's info fields from the item and the returned TrackInfo, sets infoDialogShown, and then
 * opens dialog 2.
 */
package com.TorteTro;

final class AudioplayerActivity$17
  implements TrackInfoCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    AudioplayerActivity.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null TrackInfo blanks artist, album and year, so values from an earlier item are never
    // left behind.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    // The comment is cleared on both paths; only title and description come from the item.
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    AudioplayerActivity.access$5100(this.activity);
    this.activity.infoDialogShown = true;
    AudioplayerActivity.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
