/*
 * Callback for Audio589040 that copies an optional TrackInfo and the bound item's title and
 * description into the track fields. It removes dialog 3 and calls removeAllDialogs first, then
 * calls showPlayerTabs after the fields and sets showingTrackInfo. It calls stopWaiting last,
 * before dialog 2.
 */
package com.TorteTro;

/**
 * Fills the track fields for the bound item and then shows dialog 2.
 */
final class Audio589040TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio589040 owner;

    @Override
    public final void onInfoReceived(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.removeAllDialogs();
        owner.trackTitle = item.title;
        // A null info clears artist, album and year to empty strings, so values from the previous
        // track do not carry over.
        if (trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always blank here, whether or not trackInfo is null.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showPlayerTabs();
        owner.showingTrackInfo = true;
        // stopWaiting runs after the flag is set, just before dialog 2 is shown.
        owner.stopWaiting();
        owner.showDialog(2);
    }

    Audio589040TrackInfoCallback(Audio589040 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
