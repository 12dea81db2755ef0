package com.TorteTro;

final class Audio461448TrackLoadListener implements TrackLoader.TrackLoadListener {
  final Audio461448 this$0;
  final AudioItem val$item;
  
  Audio461448TrackLoadListener(Audio461448 Audio461448_this, AudioItem paramAudioItem) {
    this.this$0 = Audio461448_this;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackLoaded(TrackInfo2 paramTrackData) {
    this.this$0.showTrackInfo(this.val$item, paramTrackData);
  }
  
  @Override
  public final void onError(String html, int method) {
    // Only codes -3 and -1 keep the html in lastBadHtml. Other codes leave it unchanged.
    if ((method == -3) || (method == -1))
      this.this$0.lastBadHtml = html;
  }
}
