/*
 * Receives the track info result for one captured item and shows it in the owner's dialog 2. It
 * removes dialog 3 and copies artist, title and album from the result when there is one. The url
 * and name always come from the item.
 */
package com.TorteTro;

final class Audioplayer_1582324044_e5aa3f0a91TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1582324044_e5aa3f0a91 owner;
	final AudioItem item;
	
	Audioplayer_1582324044_e5aa3f0a91TrackInfoCallback(
			Audioplayer_1582324044_e5aa3f0a91 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo track) {
		this.owner.removeDialog(3);
		
		Audioplayer_1582324044_e5aa3f0a91.access$5300(this.owner);

		// A null track sets artist, title and album to empty strings, never null. The comment is
		// cleared on every call, and all detail fields are set before showDialog(2).
		this.owner.detailUrl = this.item.url;
		
		// Save track info
		if (track != null) {
			this.owner.detailArtist = track.artist;
			this.owner.detailTitle = track.title;
			this.owner.detailAlbum = track.album;
		} else {
			this.owner.detailArtist = "";
			this.owner.detailTitle = "";
			this.owner.detailAlbum = "";
		}
		this.owner.detailComment = "";
		this.owner.detailName = this.item.title;
		Audioplayer_1582324044_e5aa3f0a91.access$5100(this.owner);

		this.owner.detailDialogPending = true;
		
		// Here access$5500 runs after detailDialogPending is true, whereas the no-info task calls
		// it before writing the fields.
		Audioplayer_1582324044_e5aa3f0a91.access$5500(this.owner);

		this.owner.showDialog(2);
	}
}
