package com.TorteTro;

/**
 * Fills the track fields for the bound item and then shows dialog 2.
 */
final class Audio589040TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio589040 this$0;

    @Override
    public final void onInfoReceived(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.removeAllDialogs();
        this$0.trackTitle = item.title;
        // A null info clears artist, album and year to empty strings, so values from the previous
        // track do not carry over.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.showPlayerTabs();
        this$0.showingTrackInfo = true;
        this$0.stopWaiting();
        this$0.showDialog(2);
    }

    Audio589040TrackInfoCallback(Audio589040 audio589040, AudioItem audioitem)
    {
        this$0 = audio589040;
        item = audioitem;
    }
}
