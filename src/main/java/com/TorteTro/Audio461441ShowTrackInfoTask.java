/*
 * Runnable for Audio461441 that opens dialog 2 from one AudioItem alone. It removes dialog 3,
 * calls dismissTrackInfoProgress and clearTrackInfoCache, and writes the title and description
 * with the other fields blank. It then calls prepareTrackInfoView and sets showingTrackInfo before
 * showDialog(2).
 */
package com.TorteTro;

/**
 * Shows the same dialog as the track info callback, with only title and description filled.
 */
final class Audio461441ShowTrackInfoTask implements Runnable {
    final Audio461441 outer;
    final AudioItem item;

    Audio461441ShowTrackInfoTask(Audio461441 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfoProgress();
        // Here the cache is cleared before the fields are set, while the callback clears it just
        // before showing the dialog.
        outer.clearTrackInfoCache();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // prepareTrackInfoView runs only after all fields are written.
        outer.prepareTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
