/*
 * Runnable for Audio589040 that removes dialog 3, calls removeAllDialogs and stopWaiting, then
 * fills the track fields from the item. It calls showPlayerTabs and sets showingTrackInfo before
 * showing dialog 2.
 */
package com.TorteTro;

/**
 * Fallback that shows only the item's title and description, with artist, album, year and
 * shoutcast blanked.
 */
final class Audio589040ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio589040 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.removeAllDialogs();
        // Here stopWaiting runs before the fields are set, while the callback calls it just before
        // the dialog.
        owner.stopWaiting();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // showPlayerTabs runs after all six track fields are assigned.
        owner.showPlayerTabs();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio589040ShowTrackInfoTask(Audio589040 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
