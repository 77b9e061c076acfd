/*
 * Runs when a lookup on Audio291395 fails: it removes progress dialog 3 and shows the
 * unable_to_get_track_info toast.
 */
package com.lantevel.sholawatsedih;

import android.widget.Toast;

final class Audio291395_TrackInfoErrorRunnable implements Runnable {
	final Audio291395 owner;
	
	Audio291395_TrackInfoErrorRunnable(final Audio291395 audio291395) {
		this.owner = audio291395;
	}
	
	/**
	 * Closes dialog 3 and reports the failure with a long toast.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
