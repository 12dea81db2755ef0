/*
 * Forwards a loaded track to the owner's track-info dialog, and on an error stores the error text
 * only for two specific codes.
 */
package com.TorteTro;

final class ItemTrackListener implements TrackLoader.TrackLoadListener {
    final Audio589039 owner;
    final AudioItem item;
    ItemTrackListener(final Audio589039 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackLoaded(final TrackInfo2 trackData) {
        owner.showTrackInfoDialog(item, trackData);
    }
    @Override
    public final void onError(final String errorInfo, final int extraCode)
    {
        final int MEDIA_ERROR_BAD_FORMAT = -3;
        final int MEDIA_ERROR_UNKNOWN = -1;
        // Any other code, for example -2, leaves lastBadHtml at its earlier value.
        if (extraCode == MEDIA_ERROR_BAD_FORMAT || extraCode == MEDIA_ERROR_UNKNOWN) {
            owner.lastBadHtml = errorInfo;
        }
    }
}
