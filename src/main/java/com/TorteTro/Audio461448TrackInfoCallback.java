package com.TorteTro;

final class Audio461448TrackInfoCallback implements TrackInfoCallback {
  final Audio461448 this$0;
  final AudioItem val$item;
  
  Audio461448TrackInfoCallback(Audio461448 Audio461448_this, AudioItem paramAudioItem) {
    this.this$0 = Audio461448_this;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Without track info, artist, album and year are blanked so that values from an earlier item
    // are not shown.
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    // Here the dialog is prepared after the views are updated and showingTrackInfo is set.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
