/*
 * Shows track info for one audio item on the owner: removes dialog 3, fills the info fields, marks
 * info as showing, then opens dialog 2.
 */
package com.TorteTro;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio589011 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio589011 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio589011.access$5300(owner);
		Audio589011.access$5500(owner);
		owner.trackInfoTitle = item.title;
		// Only title and description come from the item; the other fields are blanked.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio589011.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
