/*
 * Runs when a lookup on Audio291399 fails: it removes DIALOG_GETTING_TRACK_INFO and shows
 * unable_to_get_track_info as a long toast.
 */
package com.lantevel.sholawatsedih;

import android.widget.Toast;

final class Audio291399_TrackInfoErrorRunnable
	implements Runnable
{

	final Audio291399 owner;

	Audio291399_TrackInfoErrorRunnable(Audio291399 audio291399)
	{
		this.owner = audio291399;
	}

	/**
	 * Closes dialog 3 and reports the failure with a long toast.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(Audio291399.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
