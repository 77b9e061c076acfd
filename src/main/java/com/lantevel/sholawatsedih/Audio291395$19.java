package com.lantevel.sholawatsedih;

import android.widget.Toast;

final class Audio291395$19 implements Runnable {
	final Audio291395 this$0;
	
	Audio291395$19(final Audio291395 audio291395) {
		this.this$0 = audio291395;
	}
	
	/**
	 * Closes dialog 3 and reports the failure with a long toast.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
