package com.TorteTro;

final class Audio589041ShowTrackInfoTask implements Runnable {
  final Audio589041 audio;
  final AudioItem item;

  Audio589041ShowTrackInfoTask(Audio589041 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);

    audio.resetTrackInfo();
    // All fields except title and description are left empty.
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    // repopulate the track info views so that they don't show old data
    audio.refreshTrackInfoViews();

    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
