/*
 * Runnable that swaps dialog 3 for dialog 2, filled from one captured audio item after the
 * screen's track info has been reset.
 */
package com.TorteTro;

final class Audio461447ShowTrackInfoTask
  implements Runnable
{
  final Audio461447 outer;
  final AudioItem item;

  Audio461447ShowTrackInfoTask(Audio461447 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Same end state as the callback, with empty artist, album and year.
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // The dialog is prepared before the showing flag is set and the display refreshed, which is
    // the opposite order to Audio461435ShowTrackInfoTask.
    this.outer.prepareTrackInfoDialog();
    this.outer.showingTrackInfo = true;
    this.outer.refreshTrackInfoDisplay();
    this.outer.showDialog(2);
  }
}
