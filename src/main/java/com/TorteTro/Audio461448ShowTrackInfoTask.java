/*
 * Runnable that swaps dialog 3 for dialog 2 after loading the owner's track-info fields from the
 * captured item; only title and description come from the item, and the other four fields become
 * empty strings.
 */
package com.TorteTro;

final class Audio461448ShowTrackInfoTask implements Runnable {
  final Audio461448 owner;
  final AudioItem item;
  
  Audio461448ShowTrackInfoTask(Audio461448 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
