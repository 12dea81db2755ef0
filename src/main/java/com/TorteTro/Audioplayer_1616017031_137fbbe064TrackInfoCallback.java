/*
 * Callback for one item's track info result. After removing dialog 3 and calling access$5300, it
 * writes the link, the result's fields, a blank comment and the item's title. It then calls
 * access$5100 and sets infoDialogShown. Only after that does it call access$5500 and show dialog
 * 2.
 */
package com.TorteTro;

/**
 * Fills the owner's info fields from the item and the fetched TrackInfo, then shows dialog 2.
 */
final class Audioplayer_1616017031_137fbbe064TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1616017031_137fbbe064 owner;
    final AudioItem item;

    Audioplayer_1616017031_137fbbe064TrackInfoCallback(Audioplayer_1616017031_137fbbe064 owner,
                                         AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        Audioplayer_1616017031_137fbbe064.access$5300(owner);
        owner.infoLink = item.link;

        // A null info leaves artist, album and genre empty rather than null.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        // The comment is always cleared; title and link always come from the item, never from
        // info.
        owner.infoComment = "";
        owner.infoTitle = item.title;
        Audioplayer_1616017031_137fbbe064.access$5100(owner);
        owner.infoDialogShown = true;
        // In the no-info task access$5500 runs before any field is written; here it runs only
        // after infoDialogShown is true.
        Audioplayer_1616017031_137fbbe064.access$5500(owner);
        owner.showDialog(2);
    }
}
