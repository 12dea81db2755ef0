/*
 * Runnable that replaces dialog 3 with dialog 2 for one audio item. After clearing the track
 * fields, it copies the item's name and description, blanks artist, album, genre and comment,
 * updates the view, and sets infoLoaded before showing the dialog.
 */
package com.TorteTro;

final class Audioplayer_1586020054_f76036c6b6ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audioplayer_1586020054_f76036c6b6 outer;

	Audioplayer_1586020054_f76036c6b6ShowTrackInfoTask(Audioplayer_1586020054_f76036c6b6 activity, AudioItem audioItem) {

		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		outer.clearTrackFields();
		outer.itemName = item.name;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.trackComment = "";
		outer.itemDescription = item.description;
		outer.updateTrackView();
		outer.infoLoaded = true;
		outer.updateDialogState();
		outer.showDialog(2);
	}

}
