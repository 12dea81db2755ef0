package com.TorteTro;

final class Audio461443TrackInfoCallback implements TrackInfoCallback
{
  final Audio461443 this$0;
  final AudioItem val$track;
  
  Audio461443TrackInfoCallback(Audio461443 activity, AudioItem track) {
    this$0 = activity;
    val$track = track;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this$0.removeDialog(3);
    Audio461443.access$5300(this$0);
    this$0.trackInfoTitle = val$track.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$track.description;
    Audio461443.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio461443.access$5500(this$0);
    this$0.showDialog(2);
  }
}
