/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.TorteTro;

import android.widget.Toast;

final class Audio461430_TrackInfoErrorTask implements Runnable
{
    final Audio461430 owner;
    
    Audio461430_TrackInfoErrorTask(Audio461430 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
