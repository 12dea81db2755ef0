package com.TorteTro;

final class Audio461446ShowTrackInfoTask implements Runnable {
   final AudioItem val$item;
   final Audio461446 this$0;

   Audio461446ShowTrackInfoTask(Audio461446 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same outcome as a lookup with no result: the item's title and description are shown with
      // every other field blank.
      this.this$0.removeDialog(3);
      Audio461446.stopRefreshAnimation(this.this$0);
      // Unlike the lookup callback, the list is refreshed here before showingTrackInfo is set to
      // true.
      Audio461446.refreshList(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio461446.refreshTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
