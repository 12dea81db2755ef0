/*
 * Applies the result of a track-info lookup for one item to Audio461442. It removes dialog 3,
 * calls access$5300 and fills the trackInfo fields from the item and the result. It then calls
 * access$5100, sets trackInfoShowing, calls access$5500 and shows dialog 2, in that order.
 */
package com.TorteTro;

final class Audio461442TrackInfoCallback implements TrackInfoCallback {
    final Audio461442 owner; final AudioItem item;
    Audio461442TrackInfoCallback(Audio461442 audio, AudioItem audioItem) {owner = audio; item = audioItem;}
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        Audio461442.access$5300(owner);

        // Title and description always come from the item captured at construction, never from
        // trackInfo.
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks the artist, album and year. The shoutcast field is always
        // cleared, so no value from an earlier track remains in the dialog.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist =
                owner.trackInfoAlbum =
                owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio461442.access$5100(owner);

        // Show the track info.
        owner.trackInfoShowing = true;

        // Unlike Audio461442ShowTrackInfoTask, this call comes only after trackInfoShowing is
        // true.
        Audio461442.access$5500(owner);

        // Show the dialog containing the currently playing track information.
        owner.showDialog(2);
    }
}
