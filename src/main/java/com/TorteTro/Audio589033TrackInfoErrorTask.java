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
            // The literal 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
