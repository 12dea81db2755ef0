/*
 * Runnable that shows dialog 2 on Audio461442 for one item without any lookup result. It removes
 * dialog 3 and calls access$5300 and access$5500. It then fills the trackInfo fields from the item
 * and leaves the rest blank. Finally it calls access$5100, sets trackInfoShowing and shows dialog
 * 2.
 */
package com.TorteTro;

final class Audio461442ShowTrackInfoTask implements Runnable   {
    final Audio461442 owner; final AudioItem item;
    Audio461442ShowTrackInfoTask(Audio461442 audio, AudioItem audioItem) {owner = audio; item = audioItem;}
    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio461442.access$5300(owner);

        // Here access$5500 runs before any field is written. Audio461442TrackInfoCallback runs it
        // only after trackInfoShowing is set.
        Audio461442.access$5500(owner);

        // Only the item's own title and description are known here.
        owner.trackInfoTitle = item.title;
        // Every field not known from the item is cleared, so nothing from a previously shown track
        // appears beside this item's title.
        owner.trackInfoArtist =
            owner.trackInfoAlbum =
            owner.trackInfoYear =
            owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every trackInfo field has been assigned, so it comes after this item's values
        // are in place.
        Audio461442.access$5100(owner);

        // Show the track info.
        owner.trackInfoShowing = true;

        // Show the dialog containing the currently playing track information.
        owner.showDialog(2);
    }
}
