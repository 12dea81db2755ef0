/*
 * Callback that fills the Audio589037 track info fields for one bound item from a TrackInfo2
 * result and then shows dialog 2. It calls access$5300 before assigning fields and access$5100
 * after them, sets the showing flag, and calls access$5500 before the dialog.
 */
package com.TorteTro;

/**
 * Fills the track-info fields for one item and shows dialog 2 once the info arrives.
 */
final class Audio589037TrackInfoCallback implements TrackInfoCallback {
   
   final Audio589037 audio;
   
   final AudioItem item;

   Audio589037TrackInfoCallback(Audio589037 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.audio.removeDialog(3);
      // access$5300 runs before any field is assigned.
      Audio589037.access$5300(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year. Title and description always come from the
      // item itself.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Cleared on every call, whether or not info is null.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio589037.access$5100(this.audio);
      // The flag is set before showDialog(2) is called.
      this.audio.showingTrackInfo = true;
      // access$5500 comes after the flag here, unlike in the show task where it precedes the
      // fields.
      Audio589037.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}
