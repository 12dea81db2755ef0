/*
 * Runnable that shows the track-info dialog using only the item's title and description, with
 * artist, album, year and shoutcast set to empty strings.
 */
package com.TorteTro;

final class TrackInfoFallback
    implements Runnable
{
    final Audio461440 activity;
    final AudioItem item;

    @Override
	public final void run()
    {
        activity.removeDialog(Audio461440.DIALOG_GET_TRACK_INFO);
        activity.removeTrackInfoCancel();
        activity.removeTrackInfoError();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.dismissNoMediaDialog();
        // Mirrors TrackInfoCallbackHandler when it gets no tags, except that removeTrackInfoError
        // is called before the fields are set instead of after.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio461440.DIALOG_SHOW_TRACK_INFO);
    }

    TrackInfoFallback(Audio461440 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
