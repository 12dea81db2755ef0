/*
 * Runnable that swaps dialog 3 for dialog 2 for one captured item. It writes the item's url and
 * title into the owner's detail fields, blanks the rest and marks the dialog as pending.
 */
package com.TorteTro;

/**
 * This path runs when no track info is available. It fills the same detail fields as the callback
 * path, but with an empty artist, title and album.
 */
final class Audioplayer_1582324044_e5aa3f0a91ShowTrackInfoTask implements Runnable {
	final Audioplayer_1582324044_e5aa3f0a91 owner;
	final AudioItem item;
	
	Audioplayer_1582324044_e5aa3f0a91ShowTrackInfoTask(
			Audioplayer_1582324044_e5aa3f0a91 outer,
			AudioItem item) {
		this.owner = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		
		Audioplayer_1582324044_e5aa3f0a91.access$5300(this.owner);
		// Unlike the callback, access$5500 runs here before any detail field is written, not after
		// detailDialogPending is set.
		Audioplayer_1582324044_e5aa3f0a91.access$5500(this.owner);

		this.owner.detailUrl = this.item.url;
		
		// No track info available
		this.owner.detailArtist = "";
		this.owner.detailTitle = "";
		this.owner.detailAlbum = "";
		this.owner.detailComment = "";
		this.owner.detailName = this.item.title;
		Audioplayer_1582324044_e5aa3f0a91.access$5100(this.owner);

		this.owner.detailDialogPending = true;
		
		// The flag and every detail field are set first because showDialog builds or prepares the
		// dialog at once.
		this.owner.showDialog(2);
	}
}
