/*
 * Runnable fallback for Audio589037 that removes dialog 3 and calls access$5300 and access$5500
 * before filling the fields from the item. It then calls access$5100, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.TorteTro;

/**
 * Shows the track-info dialog using only the item's own title and description. Artist, album, year
 * and the shoutcast field are always blank.
 */
final class Audio589037ShowTrackInfoTask implements Runnable {
   
   final Audio589037 audio;
   
   final AudioItem item;

   Audio589037ShowTrackInfoTask(Audio589037 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio589037.access$5300(this.audio);
      Audio589037.access$5500(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // access$5100 runs once all six fields hold this item's values.
      Audio589037.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
