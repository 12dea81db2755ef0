package com.TorteTro;

/**
 * Listener for one HtmlFetchTask. It carries the item to whichever result arrives.
 */
final class Audio589031$16 implements HtmlFetchTask.TrackListener {

    final Audio589031 owner;
    final AudioItem item;

    Audio589031$16(Audio589031 owner,
                   AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackFetched(TrackData td) {
        Audio589031.access$3300(owner, item, td);
    }

    @Override
    public final void onFetchFailed(String response, int err) {
        // Only error codes -3 and -1 keep the response text in owner.lastBadHtml. Other failures
        // are dropped.
        if (err == -3 || err == -1) {
            owner.lastBadHtml = response;
        }
    }
}
