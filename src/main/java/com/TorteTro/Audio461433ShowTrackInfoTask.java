/*
 * Runnable that fills Audio461433's info fields from one AudioItem, with no looked-up data, and
 * opens dialog 2 in place of dialog 3. It calls the owner's access$5300 and access$5500 first and
 * access$5100 after the fields, then sets showingTrackInfo before showDialog(2).
 */
package com.TorteTro;

final class Audio461433ShowTrackInfoTask implements Runnable {

    Audio461433ShowTrackInfoTask(Audio461433 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the track-info callback, but fills in only the item's title and
        // description.
        owner.removeDialog(3);
        Audio461433.access$5300(owner);
        Audio461433.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio461433.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio461433 owner;
}
