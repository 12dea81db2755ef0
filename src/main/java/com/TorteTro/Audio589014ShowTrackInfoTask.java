/*
 * Runnable fallback for Audio589014 that removes dialog 3 and shows dialog 2 with only the item's
 * title and description. Both access$5300 and access$5500 run before the info fields are set, and
 * access$5100 runs after them.
 */
package com.TorteTro;

final class Audio589014ShowTrackInfoTask implements Runnable {
    final Audio589014 audio;
    final AudioItem item;

    Audio589014ShowTrackInfoTask(Audio589014 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog as a null TrackInfo in Audio589014TrackInfoCallback, but runs access$5500 before
        // the info fields are filled.
        audio.removeDialog(3);
        Audio589014.access$5300(audio);
        Audio589014.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        // access$5100 runs after every info field is assigned, and the flag is set before the
        // dialog.
        Audio589014.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
