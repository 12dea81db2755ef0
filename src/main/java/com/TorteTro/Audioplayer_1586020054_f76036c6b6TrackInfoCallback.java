/*
 * Callback for one item's track info request that fills the owner's fields and opens dialog 2.
 * Name and description always come from the captured item, and artist, album and genre come from
 * the result. trackComment is blanked on every call.
 */
package com.TorteTro;

final class Audioplayer_1586020054_f76036c6b6TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Audioplayer_1586020054_f76036c6b6 outer;

	Audioplayer_1586020054_f76036c6b6TrackInfoCallback(Audioplayer_1586020054_f76036c6b6 activity, AudioItem audioItem) {

		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {

		// A null trackInfo still shows dialog 2, with empty artist, album and genre.
		outer.removeDialog(3);
		outer.clearTrackFields();
		outer.itemName = item.name;
		if (trackInfo != null) {
			outer.artist = trackInfo.artist;
			outer.album = trackInfo.album;
			outer.genre = trackInfo.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.trackComment = "";
		outer.itemDescription = item.description;
		// updateTrackView runs after every field is assigned, so it works on this call's values,
		// including the blank comment.
		outer.updateTrackView();
		// infoLoaded is set before updateDialogState, so the state update sees the loaded info.
		outer.infoLoaded = true;
		outer.updateDialogState();
		outer.showDialog(2);
	}

}
