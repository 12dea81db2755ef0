/*
 * Runnable that closes dialog 3, fills the activity's track-info fields from the captured item
 * (title and description only, the rest as empty strings), then shows dialog 2.
 */
package com.TorteTro;

final class Audio461437ShowTrackInfoTask implements Runnable {
	final Audio461437 activity;
	final AudioItem item;

	    Audio461437ShowTrackInfoTask(final Audio461437 activity, AudioItem item) { 
	    	this.activity = activity;
			this.item = item;	    	
	    }

	    @Override
	    public final void run() {
	        activity.removeDialog(3);
	        Audio461437.clearTrackInfoFields(activity);
	        activity.trackInfoTitle = item.title;
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;
	        // Runs after all six fields are written, so it reads the new values.
	        Audio461437.updateTrackInfoViews(activity);
	        activity.showingTrackInfo = true;
	        Audio461437.prepareTrackInfoDialog(activity);
	        activity.showDialog(2);
	    }
	}
