/*
 * Runnable that swaps dialog 3 for dialog 2 for one item when no track info is used. It calls
 * access$5300 and access$5500 first. It then writes link and title from the item, blanks artist,
 * album, genre and comment, and calls access$5100 before setting infoDialogShown.
 */
package com.TorteTro;

/**
 * Fallback that shows the info dialog with only the item's title and link, leaving all other
 * fields empty.
 */
final class Audioplayer_1616017031_137fbbe064ShowTrackInfoTask implements Runnable {
    final Audioplayer_1616017031_137fbbe064 owner;
    final AudioItem item;

    Audioplayer_1616017031_137fbbe064ShowTrackInfoTask(Audioplayer_1616017031_137fbbe064 owner,
                                         AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audioplayer_1616017031_137fbbe064.access$5300(owner);
        Audioplayer_1616017031_137fbbe064.access$5500(owner);
        owner.infoLink = item.link;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoTitle = item.title;
        Audioplayer_1616017031_137fbbe064.access$5100(owner);
        // The flag is set before showDialog(2), so it is already true when the dialog is built or
        // prepared.
        owner.infoDialogShown = true;
        owner.showDialog(2);
    }
}
