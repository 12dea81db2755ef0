/*
 * Runnable that closes dialog 3, calls dismissDialogs, copies the stored track's title and
 * description into the owner's fields, blanks the rest and shows dialog 2.
 */
package com.TorteTro;

final class Audio618311ShowTrackInfoTask implements Runnable {
    final Audio618311 owner;
    final AudioItem track;

    Audio618311ShowTrackInfoTask(Audio618311 owner, AudioItem item) {
        this.owner = owner;
        track = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissDialogs();
        owner.trackInfoTitle = track.title;
        // Empty strings, not null, go into the fields not taken from the track.
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.recToast();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
