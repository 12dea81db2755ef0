/*
 * Fills the activity's track-info fields from the loaded tags and the item, using empty strings
 * for artist, album and year when no tags came back, then replaces the loading dialog with the
 * track-info dialog.
 */
package com.TorteTro;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final Audio461440 activity;
    final AudioItem item;

    @Override
    public final void onTrackTagsLoaded(TrackTags trackTags)
    {
        activity.removeDialog(Audio461440.DIALOG_GET_TRACK_INFO);
        activity.removeTrackInfoCancel();
        activity.trackInfoTitle = item.title;
        if(trackTags != null)
        {
            activity.trackInfoArtist = trackTags.artist;
            activity.trackInfoAlbum = trackTags.album;
            activity.trackInfoYear = trackTags.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is cleared on every call, and title and description come from the item whether
        // or not tags were loaded.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.dismissNoMediaDialog();
        activity.showingTrackInfo = true;
        activity.removeTrackInfoError();
        activity.showDialog(Audio461440.DIALOG_SHOW_TRACK_INFO);
    }

    TrackInfoCallbackHandler(Audio461440 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
