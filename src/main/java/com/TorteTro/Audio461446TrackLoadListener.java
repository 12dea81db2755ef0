package com.TorteTro;

final class Audio461446TrackLoadListener implements TrackLoader.TrackLoadListener {
   final AudioItem val$item;
   final Audio461446 this$0;

   Audio461446TrackLoadListener(Audio461446 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackLoaded(TrackInfo2 details) {
      // Shows the details for the item captured when the lookup was started.
      this.this$0.showTrackInfo(this.val$item, details);
   }

   @Override
   public final void onError(String message, int code) {
      // Only these two codes keep the message in lastBadHtml; any other error is ignored and
      // nothing is shown.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = message;
      }

   }
}
