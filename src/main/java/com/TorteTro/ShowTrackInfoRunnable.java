package com.TorteTro;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio589011 this$0;
	final AudioItem val$item;
	
	ShowTrackInfoRunnable(Audio589011 audio589011, AudioItem audioitem) {
		this$0 = audio589011;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio589011.access$5300(this$0);
		Audio589011.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Shows only the item's title and description, with the other fields cleared so earlier
		// values don't appear.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio589011.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
