/*
 * TrackInfoCallback for one AudioItem on Audio461433. onTrackInfo closes dialog 3, writes the
 * owner's info fields, taking artist, album and year from trackInfo when it is present, and opens
 * dialog 2.
 */
package com.TorteTro;

final class Audio461433TrackInfoCallback implements TrackInfoCallback {

    Audio461433TrackInfoCallback(Audio461433 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio461433.access$5300(owner);
        owner.infoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year left blank. The title
        // and description always come from the item.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // infoShoutcast is cleared in both cases, because TrackInfo supplies no shoutcast value
        // here.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio461433.access$5100(owner);
        owner.showingTrackInfo = true;
        // access$5500 runs only after all fields and showingTrackInfo are set, unlike the show
        // task, which calls it first.
        Audio461433.access$5500(owner);
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio461433 owner;
}
