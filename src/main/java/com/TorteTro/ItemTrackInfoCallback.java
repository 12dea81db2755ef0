/*
 * Receives track details for an item, copies them into the owner's track-info fields, then removes
 * the owner's dialog 3 and shows dialog 2.
 */
package com.TorteTro;

final class ItemTrackInfoCallback implements TrackInfoCallback {
    final Audio589039 owner;
    final AudioItem item;
    ItemTrackInfoCallback(final Audio589039 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog; artist, album and year are then set to empty
        // strings while title and description still come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed from the fields before the dialog is prepared and shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
