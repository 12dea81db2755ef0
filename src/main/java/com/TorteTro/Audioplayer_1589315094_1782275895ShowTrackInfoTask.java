/*
 * Runnable that closes dialog 3, clears the owner's track data, sets title and art URL from the
 * item with artist, album, year and genre empty, then shows dialog 2.
 */
package com.TorteTro;

final class Audioplayer_1589315094_1782275895ShowTrackInfoTask
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackData();
		owner.trackTitle = audioItem.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackGenre = "";
		owner.trackArtUrl = audioItem.artUrl;
		owner.updateTrackDisplay();
		owner.showTrackInfo = true;
		owner.prepareTrackDialog();
		owner.showDialog(2);
	}

	final AudioItem audioItem;
	final Audioplayer_1589315094_1782275895 owner;

	Audioplayer_1589315094_1782275895ShowTrackInfoTask(Audioplayer_1589315094_1782275895 owner, AudioItem item)
	{
		this.owner = owner;
		audioItem = item;
	}
}
