/*
 * Listener tied to one audio item for a TrackInfoLoader request. Each loaded TrackInfo2 goes to
 * access$3300 together with that item. A qualifying error leaves its message in the owner's
 * trackLoadError.
 */
package com.TorteTro;

/**
 * Listener for one item's track load; successes go to the owner, and only selected errors are
 * recorded.
 */
final class Audioplayer_1616017031_137fbbe064TrackLoadListener implements TrackInfoLoader.TrackLoadListener {
    final Audioplayer_1616017031_137fbbe064 owner;
    final AudioItem item;

    Audioplayer_1616017031_137fbbe064TrackLoadListener(Audioplayer_1616017031_137fbbe064 owner,
                                         AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 info) {
        Audioplayer_1616017031_137fbbe064.access$3300(owner, item, info);
    }

    @Override
    public final void onLoadError(String message, int errorCode) {
        // Only codes -3 and -1 store the message in trackLoadError; all other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            // A later error with code -3 or -1 overwrites the earlier message; nothing here resets
            // it.
            owner.trackLoadError = message;
        }
    }
}
