/*
 * Shows one lookup result on Audio461451. The title and description are taken from the item the
 * callback was built with, and artist, album and year from info. resetTrackInfoState runs last,
 * after showingTrackInfo is set and just before dialog 2 is shown.
 */
package com.TorteTro;

final class Audio461451TrackInfoCallback implements TrackInfoCallback {

	final Audio461451 owner;
	final AudioItem item;


Audio461451TrackInfoCallback(Audio461451 owner, AudioItem item)
{
	this.owner = owner;
	this.item = item;
}


@Override
public final void onTrackInfo(TrackInfo info)
{
	// Dialog 3 is removed and the pending load cancelled before dialog 2 is shown.
	owner.removeDialog(3);
	owner.cancelTrackLoad();
	owner.trackInfoTitle = item.title;
	// A null info blanks artist, album and year, so values from an earlier item are not shown.
	if (info != null) {
		owner.trackInfoArtist = info.artist;
		owner.trackInfoAlbum = info.album;
		owner.trackInfoYear = info.year;
	}
	else {
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
	}
	// Blanked on both branches, whether or not info arrived.
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	// All fields are set before this call so that the views pick up the new values.
	owner.refreshTrackInfoViews();
	owner.showingTrackInfo = true;
	owner.resetTrackInfoState();
	owner.showDialog(2);
}


}
