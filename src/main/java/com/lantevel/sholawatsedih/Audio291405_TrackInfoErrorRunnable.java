/*
 * Runs when a lookup on Audio291405 fails: it closes progress dialog 3, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.lantevel.sholawatsedih;

import android.widget.Toast;

final class Audio291405_TrackInfoErrorRunnable implements Runnable {
    final Audio291405 owner;
    
    Audio291405_TrackInfoErrorRunnable( final Audio291405 owner ) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
