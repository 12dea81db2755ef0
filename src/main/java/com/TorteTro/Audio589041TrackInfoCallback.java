/*
 * Listener for Audio589041 that fills the track info fields for one bound item from TrackDetails
 * and then shows dialog 2. It calls resetTrackInfo before the fields and refreshTrackInfoViews
 * after them. prepareTrackInfoDialog runs last, after showingTrackInfo is set.
 */
package com.TorteTro;

final class Audio589041TrackInfoCallback implements TrackDetailsListener {
  final Audio589041 audio;
  final AudioItem item;

  Audio589041TrackInfoCallback(Audio589041 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackDetails(TrackDetails trackDetails) {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);

    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    // With null details, artist, album and year are shown empty.
    if (trackDetails != null) {
      audio.trackInfoArtist = trackDetails.artist;
      audio.trackInfoAlbum = trackDetails.album;
      audio.trackInfoYear = trackDetails.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    // repopulate the track info views so that they don't show old data
    audio.refreshTrackInfoViews();

    audio.showingTrackInfo = true;
    // Prepared only after the fields and views are updated, just before the dialog is shown.
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
