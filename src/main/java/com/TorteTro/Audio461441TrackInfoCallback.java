/*
 * TrackInfoCallback for one AudioItem on Audio461441. onTrackInfo closes dialog 3, calls
 * dismissTrackInfoProgress and fills the fields from the item and, when present, from trackInfo.
 * It then calls prepareTrackInfoView, sets showingTrackInfo, clears the cache and shows dialog 2.
 */
package com.TorteTro;

final class Audio461441TrackInfoCallback implements TrackInfoCallback {
    final Audio461441 outer;
    final AudioItem item;

    Audio461441TrackInfoCallback(Audio461441 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 is shown below.
        outer.removeDialog(3);
        outer.dismissTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with only title and description filled and the
        // other fields blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches, because TrackInfo supplies only artist, album and
        // year.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs after all fields are set and before showDialog(2).
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        // The cache is cleared only after the fields and view are prepared, immediately before the
        // dialog is shown.
        outer.clearTrackInfoCache();
        outer.showDialog(2);
    }
}
