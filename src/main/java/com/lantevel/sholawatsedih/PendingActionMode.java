/*
 * Int constants naming when an interstitial runs its pending action. As plain ints, any int is
 * accepted where a mode is expected, and nothing here checks the range.
 */
package com.lantevel.sholawatsedih;

/** When InterstitialHelperBase runs the pending action (the value of its getState()). */
public final class PendingActionMode {
    /** Inside show, before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** Inside show, right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the ad closes, either way. */
    public static final int ON_FINISH = 2;
    /** Only when the ad is closed by its close button. */
    public static final int ON_FINISH_WITH_CALLBACK = 3;

    private PendingActionMode() {
    }
}
