/*
 * The TrackLoader listener for Audio589033 is bound to one AudioItem. It forwards loaded data to
 * outer.showTrackInfo and keeps the text of certain failures in outer.lastHtml.
 */
package com.TorteTro;

/**
 * Each listener is bound to one item, and every loaded track is handed on together with that item.
 */
final class Audio589033TrackLoadListener implements TrackLoader.TrackLoadListener
	{
		final Audio589033 outer;
		final AudioItem item;

        Audio589033TrackLoadListener(Audio589033 outer, AudioItem item)
        {
        	this.outer = outer;
        	this.item = item;
        }

        @Override
        public void onTrackLoaded(TrackInfo2 info)
        {
        	// The loaded TrackInfo2 is shown together with the bound item.
        	outer.showTrackInfo(item, info);
        }

        @Override
        public void onError(String html, int errorCode)
        {
            // only the response of result codes -3 and -1 is kept
            if (errorCode == -3 || errorCode == -1)
            	outer.lastHtml = html;
        }
    }
