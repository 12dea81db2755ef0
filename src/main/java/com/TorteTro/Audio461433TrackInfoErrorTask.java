package com.TorteTro;

import android.widget.Toast;

final class Audio461433TrackInfoErrorTask implements Runnable {

    Audio461433TrackInfoErrorTask(Audio461433 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG, so the message shows for the long duration.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio461433 this$0;
}
