/*
 * Runs when a lookup on Audio291723 fails: it removes DIALOG_GETTING_TRACK_INFO_DIALOG_ID and
 * shows unable_to_get_track_info as a long toast.
 */
package com.lantevel.sholawatsedih;

import android.widget.Toast;

/**
 * Displays toast with "unable to get track info" toast
 */
final class Audio291723_TrackInfoErrorRunnable implements Runnable {
    Audio291723_TrackInfoErrorRunnable(Audio291723 owner) {
        super();
        this.owner = owner;
    }

	/**
	 * {@inheritDoc}
	 * Displays toast with "unable to get track info" toast
	 */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as on the success paths, so it is closed in every
        // outcome.
        owner.removeDialog(Audio291723.DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
        // Toast.makeText needs a thread with a Looper, such as the main thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Audio291723 owner;
}
