package com.TorteTro;

import android.widget.Toast;

final class Audio589040TrackInfoErrorTask implements Runnable {
    final Audio589040 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Toast length 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio589040TrackInfoErrorTask(Audio589040 audio589040)
    {
        this$0 = audio589040;
    }
}
