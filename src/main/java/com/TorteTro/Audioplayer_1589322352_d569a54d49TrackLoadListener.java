/*
 * Lookup.Callback bound to one item. It hands each LookupResult to the activity's onLookupResult
 * together with that item, and stores qualifying messages in lookupMessage.
 */
package com.TorteTro;

// inner class of Audioplayer_1589322352_d569a54d49

final class Audioplayer_1589322352_d569a54d49TrackLoadListener
implements Lookup.Callback {
    final Audioplayer_1589322352_d569a54d49 activity;
    final AudioItem item;

    Audioplayer_1589322352_d569a54d49TrackLoadListener(Audioplayer_1589322352_d569a54d49 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        // The item passed is the one given at construction, so the activity receives the item the
        // lookup was started for.
        this.activity.onLookupResult(this.item, result);
    }

    /**
     * Only codes -3 and -1 store the message for the activity; other codes are ignored.
     */
    @Override
    public final void onMessage(String message, int code) {
        if(code == -3 || code == -1) {
            this.activity.lookupMessage = message;
        }
    }
}
