/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * over the owner.
 */
package com.TorteTro;

import android.widget.Toast;

final class AudioTrackInfoError implements Runnable
  {
    final Audio461438 owner;

    AudioTrackInfoError(final Audio461438 owner)
      {
        this.owner = owner;
      } /*constructor*/

    @Override
    public final void run()
      {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      } /*run*/
  } /*AudioTrackInfoError*/
