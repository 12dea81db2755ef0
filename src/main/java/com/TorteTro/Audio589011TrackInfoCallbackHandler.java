package com.TorteTro;

final class Audio589011TrackInfoCallbackHandler implements TrackInfoCallback {
	final Audio589011 this$0;
	final AudioItem val$item;
	
	Audio589011TrackInfoCallbackHandler(Audio589011 audio589011, AudioItem audioitem) {
		this$0 = audio589011;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio589011.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year blanked so an
		// earlier track's values don't remain.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio589011.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio589011.access$5500(this$0);
		this$0.showDialog(2);
	}
}
