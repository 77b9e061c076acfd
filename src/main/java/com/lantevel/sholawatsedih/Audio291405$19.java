package com.lantevel.sholawatsedih;

import android.widget.Toast;

final class Audio291405$19 implements Runnable {
    final Audio291405 outer;
    
    Audio291405$19( final Audio291405 owner ) {
        super();
        this.outer = owner;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
