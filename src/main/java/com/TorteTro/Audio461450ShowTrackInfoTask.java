/*
 * Runnable that opens dialog 2 on Audio461450 for one item after removing dialog 3. access$5300
 * and access$5500 run before the fields are written and access$5100 after them, followed by
 * setting showingTrackInfo.
 */
package com.TorteTro;

final class Audio461450ShowTrackInfoTask implements Runnable {

	final Audio461450 outer;
	final AudioItem item;

	Audio461450ShowTrackInfoTask(Audio461450 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Like the TrackInfoCallback path, but with no track info, so only the item's own title
		// and description are filled in.
		outer.removeDialog(3);
		Audio461450.access$5300(outer);
		// Here access$5500 comes before the field writes. Audio461450TrackInfoCallback runs it
		// after showingTrackInfo is set.
		Audio461450.access$5500(outer);
		outer.trackInfoTitle = item.title;
		// Cleared so values from an earlier track do not linger.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio461450.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
