/*
 * onTrackLoaded forwards the captured item and the loaded TrackInfo2 to owner.showTrackInfo.
 * onError shows nothing and can only overwrite owner.lastBadHtml, so it keeps the latest HTML for
 * a matching code.
 */
package com.TorteTro;

/**
 * Passes the result of loading item's track info to owner.
 */
final class Audio461451TrackLoadListener implements TrackLoader.TrackLoadListener {

	final Audio461451 owner;
	final AudioItem item;


Audio461451TrackLoadListener(Audio461451 owner, AudioItem item)
{
	this.owner = owner;
	this.item = item;
}


@Override
public final void onTrackLoaded(TrackInfo2 info)
{
	owner.showTrackInfo(item, info);
}


@Override
public final void onError(String html, int responseCode)
{
	// Only response codes -3 and -1 store the HTML. All other errors are ignored.
	if (responseCode == -3 ||
			responseCode == -1) {
		owner.lastBadHtml = html;
	}
}


}
