/*
 * Closes dialog 3 and opens info dialog 2 for one audio item, using only the item's title and
 * description with every other info field blanked.
 */
package com.TorteTro;

final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    AudioplayerActivity.access$5300(this.activity);
    AudioplayerActivity.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    // Unlike the TrackInfo callback path, no track metadata is used here, so these fields are
    // always empty.
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    AudioplayerActivity.access$5100(this.activity);
    this.activity.infoDialogShown = true;
    this.activity.showDialog(2);
  }
}
