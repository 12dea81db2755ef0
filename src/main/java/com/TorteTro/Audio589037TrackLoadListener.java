/*
 * The TrackLoader listener for Audio589037 holds its owner and item for its whole life. Loaded
 * results are shown for that item, and the two error codes each overwrite lastBadHtml.
 */
package com.TorteTro;

/**
 * Receives track-load callbacks for one AudioItem and hands them back to Audio589037.
 */
final class Audio589037TrackLoadListener implements TrackLoader.TrackLoadListener {
   
   final Audio589037 audio;
   
   final AudioItem item;

   Audio589037TrackLoadListener(Audio589037 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(TrackInfo2 result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned HTML. Every other code is ignored.
      if(errorCode == -3) {
         // Example: code -3 takes this branch and -1 the next one, and both store the same html.
         this.audio.lastBadHtml = html;
      } else if(errorCode == -1) {
         this.audio.lastBadHtml = html;
      }
   }
}
