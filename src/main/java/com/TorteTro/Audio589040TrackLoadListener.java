/*
 * The TrackLoader listener for Audio589040 is built with one owner and one item. It forwards
 * loaded data for that item and keeps some failure text.
 */
package com.TorteTro;

/**
 * Listener bound to a single item. A result shows track info for that item.
 */
final class Audio589040TrackLoadListener implements TrackLoader.TrackLoadListener {
    final AudioItem item;
    final Audio589040 owner;

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            // Example: code -1 overwrites lastBadHtml, while code -4 leaves the previous value in
            // place.
            owner.lastBadHtml = html;
        }
    }

    Audio589040TrackLoadListener(Audio589040 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
