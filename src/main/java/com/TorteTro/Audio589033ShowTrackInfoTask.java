/*
 * Runnable fallback for Audio589033 that removes dialog 3 and shows dialog 2 with only the item's
 * title and description. It runs access$5300 and access$5500 first, fills the fields, runs
 * access$5100, and sets showingTrackInfo before showing the dialog.
 */
package com.TorteTro;

final class Audio589033ShowTrackInfoTask implements Runnable
	{
		final Audio589033 outer;
		final AudioItem item;

        Audio589033ShowTrackInfoTask(Audio589033 outer, AudioItem item)
        {
        	this.outer = outer;
        	this.item = item;
        }

        @Override
        public void run()
        {
            // Unlike the callback path, access$5500 runs before the fields are set. Every field
            // except title and description is cleared, so no earlier track's values remain.
            outer.removeDialog(3);
            Audio589033.access$5300(outer);
            Audio589033.access$5500(outer);
           outer.trackInfoTitle = item.title;
           outer.trackInfoArtist = "";
           outer.trackInfoAlbum = "";
           outer.trackInfoYear = "";
           outer.trackInfoShoutcast = "";
           outer.trackInfoDescription = item.description;
            // access$5100 runs after every field is set and before the flag and dialog.
            Audio589033.access$5100(outer);
           outer.showingTrackInfo = true;
           outer.showDialog(2);
        }
    }
