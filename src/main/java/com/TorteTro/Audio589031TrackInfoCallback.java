/*
 * The callback assigns the fields from the item and an optional TrackInfo between two groups of
 * calls. Before them come removeDialog(3) and access$5300. After them come access$5100, the
 * showingTrackInfo flag, access$5500 and showDialog(2). A null TrackInfo still reaches the dialog,
 * with artist, album and year blank.
 */
package com.TorteTro;

/**
 * Callback that fills the owner's track-info fields for one item, then shows dialog 2.
 */
final class Audio589031TrackInfoCallback implements TrackInfoCallback {

    final Audio589031 owner;
    final AudioItem item;

    Audio589031TrackInfoCallback(Audio589031 owner,
                   AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // access$5300 runs after dialog 3 is removed and before any field is set.
        Audio589031.access$5300(owner);
        // Title and description always come from the item, never from trackInfo.
        owner.trackInfoTitle = item.title;
        // Example: a TrackInfo with artist "A" sets trackInfoArtist to "A", while a null one sets
        // it to "".
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blank here, whether or not trackInfo is null.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // access$5100 runs after every field is assigned and before the flag is set.
        Audio589031.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio589031.access$5500(owner);
        // Shown last, after every track-info field has been assigned.
        owner.showDialog(2);
    }
}
