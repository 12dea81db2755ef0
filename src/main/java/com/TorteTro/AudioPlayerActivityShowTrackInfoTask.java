/*
 * Shows AudioPlayerActivity's track info dialog with only the item's title and path. Dialog 3 is
 * removed, artist, album, year and comment are blanked, and trackInfoShown is set before
 * showDialog(2).
 */
package com.TorteTro;

final class AudioPlayerActivityShowTrackInfoTask implements Runnable {

	final AudioPlayerActivity outer;
	final AudioItem item;

	AudioPlayerActivityShowTrackInfoTask(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
		super();
		this.outer = audioPlayerActivity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		AudioPlayerActivity.access$5300(this.outer);
		AudioPlayerActivity.access$5500(this.outer);
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackComment = "";
		this.outer.trackPath = this.item.path;
		AudioPlayerActivity.access$5100(this.outer);
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}

}
