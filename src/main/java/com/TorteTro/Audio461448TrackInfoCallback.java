/*
 * Receives a track-info lookup result for one item and shows it on Audio461448 in dialog 2. Title
 * and description always come from the captured item, and artist, album and year come from the
 * result when it is not null. resetTrackInfo runs before the fields are written, and
 * updateTrackInfoViews runs after them.
 */
package com.TorteTro;

final class Audio461448TrackInfoCallback implements TrackInfoCallback {
  final Audio461448 owner;
  final AudioItem item;
  
  Audio461448TrackInfoCallback(Audio461448 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blanked so that values from an earlier item
    // are not shown.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    // Here the dialog is prepared after the views are updated and showingTrackInfo is set.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
