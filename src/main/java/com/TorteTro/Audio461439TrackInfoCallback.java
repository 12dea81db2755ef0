/*
 * TrackInfoCallback for one AudioItem on Audio461439. onDetailsLoaded swaps dialog 3 for dialog 2,
 * taking the title and description from the item and the artist, album and year from trackInfo
 * when it is present. The views are reset first and the fields written. updateTrackInfoViews and
 * prepareTrackInfoDialog follow, and only then is the dialog shown.
 */
package com.TorteTro;

final class Audio461439TrackInfoCallback implements TrackInfoCallback
{

    final AudioItem item;
    final Audio461439 activity;

    Audio461439TrackInfoCallback(Audio461439 owner, AudioItem item)
    {
        activity = owner;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        activity.trackInfoTitle = item.title;
        // With no details, artist, album and year are blanked, so values from an earlier track are
        // not shown.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, whatever the details contain.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after every field is written, so the views pick up this track's values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Called after the fields and views are filled in, before the dialog is shown.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
