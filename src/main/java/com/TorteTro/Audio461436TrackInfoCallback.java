/*
 * TrackInfoCallback for one AudioItem on Audio461436. onTrackInfoLoaded removes dialog 3, fills
 * the owner's track info fields from the item and from trackInfo, and shows dialog 2. The owner's
 * methods run in the order setupAndShowNotification, preparePlayStatusDrawable,
 * addSelfToVisibleInstances.
 */
package com.TorteTro;

final class Audio461436TrackInfoCallback implements TrackInfoCallback {
    final Audio461436 owner;
    final AudioItem item;

    Audio461436TrackInfoCallback(final Audio461436 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Every field is set before showDialog(2) so the dialog shows this track. A null trackInfo
        // blanks artist, album and year instead of leaving the previous track's values.
        owner.removeDialog(3);
        owner.setupAndShowNotification();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked whatever trackInfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.preparePlayStatusDrawable();
        owner.showingTrackInfo = true;
        // addSelfToVisibleInstances is called here after the fields are set, while the show task
        // calls it before writing them.
        owner.addSelfToVisibleInstances();
        owner.showDialog(2);
    }
}
