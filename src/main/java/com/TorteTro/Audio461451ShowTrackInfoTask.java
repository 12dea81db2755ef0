/*
 * When run on Audio461451, it removes dialog 3 and calls cancelTrackLoad and resetTrackInfoState.
 * It then writes the fields from the item with blanks for the rest, calls refreshTrackInfoViews,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.TorteTro;

/**
 * Shows dialog 2 with only the item's title and description, and no looked-up details.
 */
final class Audio461451ShowTrackInfoTask implements Runnable {

	final Audio461451 owner;
	final AudioItem item;


Audio461451ShowTrackInfoTask(Audio461451 owner, AudioItem item)
{
	this.owner = owner;
	this.item = item;
}


@Override
public final void run()
{
	owner.removeDialog(3);
	owner.cancelTrackLoad();
	// The state is reset before the fields are filled in, unlike in Audio461451TrackInfoCallback.
	owner.resetTrackInfoState();
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.refreshTrackInfoViews();
	owner.showingTrackInfo = true;
	owner.showDialog(2);
}


}
