/*
 * Callback that fills the Audio589033 track info fields for one bound item, using a TrackInfo when
 * one is given, then shows dialog 2. Between removing dialog 3 and showing dialog 2, it calls
 * access$5300 before the fields and access$5100 after them. It then sets showingTrackInfo and
 * calls access$5500.
 */
package com.TorteTro;

final class Audio589033TrackInfoCallback implements TrackInfoCallback
	{
		final Audio589033 outer;
		final AudioItem item;

        Audio589033TrackInfoCallback(Audio589033 outer, AudioItem item)
        {
        	this.outer = outer;
        	this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
        	// Dialog 3 is removed before dialog 2 is shown, with the track fields filled in
        	// between.
        	outer.removeDialog(3);
            // access$5300 runs before any field is assigned.
            Audio589033.access$5300(outer);
           outer.trackInfoTitle = item.title;
            // Null info clears artist, album and year, so values from an earlier track are not
            // shown.
            if(info != null)
            {
            	outer.trackInfoArtist = info.artist;
            	outer.trackInfoAlbum = info.album;
            	outer.trackInfoYear = info.year;
            } else
            {
            	outer.trackInfoArtist = "";
            	outer.trackInfoAlbum = "";
            	outer.trackInfoYear = "";
            }
           // Always cleared here. Title and description always come from the item, never from
           // info.
           outer.trackInfoShoutcast = "";
           outer.trackInfoDescription = item.description;
            // The order access$5100, flag, access$5500, showDialog(2) is kept after all fields are
            // set.
            Audio589033.access$5100(outer);
           outer.showingTrackInfo = true;
            Audio589033.access$5500(outer);
           outer.showDialog(2);
        }
    }
