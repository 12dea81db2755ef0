/*
 * Runnable that shows dialog 2 on Audio461443 for one item, using only the item's title and
 * description and blanking every other field.
 */
package com.TorteTro;

final class Audio461443ShowTrackInfoTask implements Runnable
{
  final Audio461443 owner;
  final AudioItem item;
  
  Audio461443ShowTrackInfoTask(Audio461443 activity, AudioItem track) {
    owner = activity;
    item = track;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio461443.access$5300(owner);
    // Runs before the fields are set. Audio461443TrackInfoCallback runs it after showingTrackInfo
    // is set.
    Audio461443.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio461443.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
