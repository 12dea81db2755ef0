/*
 * Shows the owner's track-info dialog for an item without fetched details, filling only the title
 * and description from the item and setting the other fields to empty strings.
 */
package com.TorteTro;

final class ItemTrackInfoRunnable implements Runnable {
    final Audio589039 owner;
    final AudioItem item;
    ItemTrackInfoRunnable(final Audio589039 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        // Only the title and description come from the item.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The same order as ItemTrackInfoCallback: set the flag, then prepare the dialog, then
        // show it.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
