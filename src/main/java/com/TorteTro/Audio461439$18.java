package com.TorteTro;

final class Audio461439$18 implements Runnable
{

    final AudioItem item;
    final Audio461439 activity;

    Audio461439$18(Audio461439 audiomanager, AudioItem audioitem)
    {
        activity = audiomanager;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback used when no details are available: only the item's title and description are
        // shown.
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        // Called before the fields are filled in, unlike the path in Audio461439$17.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
