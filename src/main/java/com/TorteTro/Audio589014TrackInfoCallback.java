/*
 * Callback that fills the Audio589014 info fields for its bound item from a TrackInfo, then shows
 * dialog 2. Title and description always come from the item. The call order is access$5300, the
 * fields, access$5100, showingTrackInfo, access$5500, and then showDialog(2).
 */
package com.TorteTro;

final class Audio589014TrackInfoCallback implements TrackInfoCallback {
    final Audio589014 audio;
    final AudioItem item;

    Audio589014TrackInfoCallback(Audio589014 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // access$5300 runs before any info field is assigned.
        Audio589014.access$5300(audio);
        audio.infoTitle = item.title;
        // A null TrackInfo still shows dialog 2, with empty artist, album and year.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // Cleared on every call, since this path sets no Shoutcast value.
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio589014.access$5100(audio);
        audio.showingTrackInfo = true;
        // access$5500 comes after the flag and fields, unlike in the show task.
        Audio589014.access$5500(audio);
        audio.showDialog(2);
    }
}
