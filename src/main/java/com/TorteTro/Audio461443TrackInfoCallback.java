/*
 * Applies one lookup result to Audio461443. Title and description come from the captured item.
 * Artist, album and year come from trackInfo, or are blank when it is null, and shoutcast is
 * always blank. Then access$5100, showingTrackInfo, access$5500 and showDialog(2) follow in that
 * order.
 */
package com.TorteTro;

final class Audio461443TrackInfoCallback implements TrackInfoCallback
{
  final Audio461443 owner;
  final AudioItem item;
  
  Audio461443TrackInfoCallback(Audio461443 activity, AudioItem track) {
    owner = activity;
    item = track;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    owner.removeDialog(3);
    Audio461443.access$5300(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio461443.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio461443.access$5500(owner);
    owner.showDialog(2);
  }
}
