package com.TorteTro;

final class Audio618311TrackInfoCallback implements TrackInfoCallback {
    final Audio618311 owner;
    final AudioItem track;

    Audio618311TrackInfoCallback(Audio618311 audio618311, AudioItem audioitem) {
        owner = audio618311;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Title and description always come from the track itself. Artist, album and year are
        // blanked when trackinfo is null. Shoutcast is always cleared.
        owner.removeDialog(3);
        owner.dismissDialogs();
        owner.trackInfoTitle = track.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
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
