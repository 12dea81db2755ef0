package com.TorteTro;

import android.widget.Toast;

final class Audio461448TrackInfoErrorTask implements Runnable {
    final Audio461448 this$0;
 
    Audio461448TrackInfoErrorTask(Audio461448 Audio461448_this) {
      this.this$0 = Audio461448_this;
    }
    
    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      // A duration of 1 equals Toast.LENGTH_LONG, the longer display time.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
  }
