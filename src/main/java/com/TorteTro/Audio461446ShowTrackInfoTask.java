/*
 * Runnable that shows dialog 2 on Audio461446 for one item without a lookup result. It removes
 * dialog 3 and calls stopRefreshAnimation and refreshList. It then fills the trackInfo fields and
 * calls refreshTrackInfoViews once they are all set. Finally it marks showingTrackInfo and shows
 * dialog 2.
 */
package com.TorteTro;

final class Audio461446ShowTrackInfoTask implements Runnable {
   final AudioItem item;
   final Audio461446 owner;

   Audio461446ShowTrackInfoTask(Audio461446 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same outcome as a lookup with no result: the item's title and description are shown with
      // every other field blank.
      this.owner.removeDialog(3);
      Audio461446.stopRefreshAnimation(this.owner);
      // Unlike the lookup callback, the list is refreshed here before showingTrackInfo is set to
      // true.
      Audio461446.refreshList(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      // The description also comes from the item, since no lookup result exists on this path.
      this.owner.trackInfoDescription = this.item.description;
      Audio461446.refreshTrackInfoViews(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
