/*
 * Runnable for a failed lookup on Audio461448. It removes dialog 3 and shows a long toast of the
 * unable_to_get_track_info string, with the owner as context.
 */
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
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
