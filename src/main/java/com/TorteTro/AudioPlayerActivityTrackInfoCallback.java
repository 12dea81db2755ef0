/*
 * Receives track info for one AudioItem and shows it in AudioPlayerActivity's dialog 2. Title and
 * path always come from the item. Artist, album and year come from trackInfo, or are blanked when
 * it is null, and the comment is always cleared.
 */
package com.TorteTro;

final class AudioPlayerActivityTrackInfoCallback implements TrackInfoCallback {
  final AudioPlayerActivity outer;
  
  final AudioItem item;
  
  AudioPlayerActivityTrackInfoCallback(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
    this.outer = audioPlayerActivity;
    this.item = audioItem;
  }
  
  /**
   * Fills the activity's track fields before showDialog(2), so the dialog reads this item's
   * values.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 opens.
    this.outer.removeDialog(3);
    AudioPlayerActivity.access$5300(this.outer);
    this.outer.trackTitle = this.item.title;
    if (trackInfo != null) {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackYear = trackInfo.year;
    } else {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    } 
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    AudioPlayerActivity.access$5100(this.outer);
    this.outer.trackInfoShown = true;
    AudioPlayerActivity.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
