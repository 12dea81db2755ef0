/*
 * Takes a lookup result for one item and shows it on Audio461446 in dialog 2. The item supplies
 * the title and description, and the result supplies artist, album and year. The steps run in a
 * fixed order: the fields are set, refreshTrackInfoViews runs and showingTrackInfo becomes true.
 * refreshList then runs before showDialog(2).
 */
package com.TorteTro;

final class Audio461446TrackInfoCallback implements TrackInfoCallback {
   final AudioItem item;
   final Audio461446 owner;

   Audio461446TrackInfoCallback(Audio461446 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo info) {
      // Dialog 3 is dismissed and the refresh animation stopped whatever the result.
      this.owner.removeDialog(3);
      Audio461446.stopRefreshAnimation(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      // A null info blanks artist, album and year, so values from a previously shown track are not
      // left behind.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Shoutcast is blanked for every result, null or not.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio461446.refreshTrackInfoViews(this.owner);
      this.owner.showingTrackInfo = true;
      Audio461446.refreshList(this.owner);
      this.owner.showDialog(2);
   }
}
