/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.lantevel.sholawatsedih;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio291709 owner;

	TrackInfoErrorRunnable(Audio291709 audio)
	{
		super();
		
		owner = audio;
	}

	@Override
	public final void run()
	{ 
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG)
		     .show();
	}
}
