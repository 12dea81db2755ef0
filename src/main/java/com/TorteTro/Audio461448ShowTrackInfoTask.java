package com.TorteTro;

/**
 * Shows the same dialog as the info callback, but only title and description are filled. Artist,
 * album, year and shoutcast are blank.
 */
final class Audio461448ShowTrackInfoTask implements Runnable {
  final Audio461448 this$0;
  final AudioItem val$item;
  
  Audio461448ShowTrackInfoTask(Audio461448 Audio461448_this, AudioItem paramAudioItem) {
    this.this$0 = Audio461448_this;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
