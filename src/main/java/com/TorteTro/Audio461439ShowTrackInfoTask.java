/*
 * Runnable that, for its captured screen and audio item, replaces dialog 3 with dialog 2. The
 * track info views are reset, the item's title and description are written into the screen's track
 * info fields, and the views are updated before the dialog is prepared and shown.
 */
package com.TorteTro;

final class Audio461439ShowTrackInfoTask implements Runnable
{

    final AudioItem item;
    final Audio461439 activity;

    Audio461439ShowTrackInfoTask(Audio461439 owner, AudioItem item)
    {
        activity = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback used when no details are available: only the item's title and description are
        // shown.
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
