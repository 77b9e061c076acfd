package com.lantevel.sholawatsedih;

import android.widget.Toast;

final class Audio291399$19
	implements Runnable
{

	final Audio291399 this$0;

	Audio291399$19(Audio291399 audio291399)
	{
		this.this$0 = audio291399;
	}

	/**
	 * Closes dialog 3 and reports the failure with a long toast.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
