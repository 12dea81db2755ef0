/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio589033TrackInfoErrorTask implements Runnable
	{
		final Audio589033 outer;

        Audio589033TrackInfoErrorTask(Audio589033 outer)
        {
        	this.outer = outer;
        }

        @Override
        public void run()
        {
        	outer.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
