/*
 * TrackInfoCallback for one AudioItem on Audio461437. onTrackInfo removes dialog 3, clears the
 * fields with clearTrackInfoFields and rewrites them from the item and the lookup result. It then
 * calls updateTrackInfoViews and prepareTrackInfoDialog before showing dialog 2.
 */
package com.TorteTro;

/**
 * Fills the track-info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio461437TrackInfoCallback implements TrackInfoCallback {
	final Audio461437 activity;
	final AudioItem item;

	    Audio461437TrackInfoCallback(final Audio461437 activity, AudioItem item) { 
	    	this.activity = activity;
			this.item = item;	    	
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo info) {
	        activity.removeDialog(3);
	        Audio461437.clearTrackInfoFields(activity);
	        activity.trackInfoTitle = item.title;
	        // With no result, artist, album and year are blanked. Title and description always
	        // come from the item.
	        if (info == null) {
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        } else {
	            activity.trackInfoArtist = info.artist;
	            activity.trackInfoAlbum = info.album;
	            activity.trackInfoYear = info.year;
	        }
	        // Shoutcast is always cleared, because the lookup result supplies only artist, album
	        // and year.
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;
	        Audio461437.updateTrackInfoViews(activity);
	        // The fields and views are set before showDialog, so the dialog opens with current
	        // values.
	        activity.showingTrackInfo = true;
	        Audio461437.prepareTrackInfoDialog(activity);
	        activity.showDialog(2);
	    }
	}
