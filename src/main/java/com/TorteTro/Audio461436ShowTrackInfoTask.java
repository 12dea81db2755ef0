/*
 * Runnable for Audio461436 that opens dialog 2 for one AudioItem from the item alone. It removes
 * dialog 3, calls setupAndShowNotification and addSelfToVisibleInstances, and writes the track
 * info fields. It then calls preparePlayStatusDrawable and sets showingTrackInfo before
 * showDialog(2).
 */
package com.TorteTro;

final class Audio461436ShowTrackInfoTask implements Runnable {
  final Audio461436 owner;
  final AudioItem item;

  Audio461436ShowTrackInfoTask(final Audio461436 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same steps as the loaded-info callback, but with no track info: artist, album, year and
    // shoutcast are always blanked.
    owner.removeDialog(3);
    owner.setupAndShowNotification();
    owner.addSelfToVisibleInstances();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.preparePlayStatusDrawable();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
