package com.TorteTro;

import android.widget.Toast;

final class Audio461448TrackInfoErrorTask implements Runnable {
    final Audio461448 owner;
 
    Audio461448TrackInfoErrorTask(Audio461448 owner) {
      this.owner = owner;
    }
    
    @Override
    public final void run() {
      this.owner.removeDialog(3);
      // A duration of 1 equals Toast.LENGTH_LONG, the longer display time.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
