/*
 * Ties one track load to Audio461446 and the item the load was started for. A successful load goes
 * to owner.showTrackInfo. Errors are handled only by possibly storing the message.
 */
package com.TorteTro;

final class Audio461446TrackLoadListener implements TrackLoader.TrackLoadListener {
   final AudioItem item;
   final Audio461446 owner;

   Audio461446TrackLoadListener(Audio461446 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(TrackInfo2 details) {
      // Shows the details for the item captured when the lookup was started.
      this.owner.showTrackInfo(this.item, details);
   }

   @Override
   public final void onError(String message, int code) {
      // Only these two codes keep the message in lastBadHtml; any other error is ignored and
      // nothing is shown.
      if(code == -3 || code == -1) {
         // Replaces any message stored by an earlier error.
         this.owner.lastBadHtml = message;
      }

   }
}
