package com.TorteTro;

final class Audio461446TrackInfoCallback implements TrackInfoCallback {
   final AudioItem val$item;
   final Audio461446 this$0;

   Audio461446TrackInfoCallback(Audio461446 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackInfo info) {
      // Dialog 3 is dismissed and the refresh animation stopped whatever the result.
      this.this$0.removeDialog(3);
      Audio461446.stopRefreshAnimation(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null info blanks artist, album and year, so values from a previously shown track are not
      // left behind.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio461446.refreshTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio461446.refreshList(this.this$0);
      this.this$0.showDialog(2);
   }
}
