/*
 * Copies one AudioItem's track info into Audio618311's fields, taking artist, album and year from
 * an optional TrackInfo, and then shows dialog 2. Dialog 3 is removed first. recToast runs only
 * after every field is set. The showingTrackInfo flag is then set, and prepareTrackInfoDialog and
 * showDialog(2) come last, so the dialog is built from this track's values.
 */
package com.TorteTro;

final class Audio618311TrackInfoCallback implements TrackInfoCallback {
    final Audio618311 owner;
    final AudioItem track;

    Audio618311TrackInfoCallback(Audio618311 owner, AudioItem item) {
        this.owner = owner;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Title and description always come from the track itself. Artist, album and year are
        // blanked when trackInfo is null. Shoutcast is always cleared.
        owner.removeDialog(3);
        owner.dismissDialogs();
        owner.trackInfoTitle = track.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear  = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.recToast();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
