/*
 * Calls a Runnable on the main thread every 500 ms between start and stop, by having one Runnable
 * repost itself through a main-looper Handler. The running flag and removeCallbacks together make
 * stop take effect whether a tick is pending or running.
 */
package com.lantevel.sholawatsedih;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Checked after the tick, so a tick that calls stop ends the cycle.
            if (running) {
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Prevents a second start from posting a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
