/*
 * Base for interstitial ad helpers. Subclasses load, check and display the ad, while this class
 * decides when a caller's follow-up action runs relative to the ad. show stores the action, then
 * runs it before the ad, right after trying to show it, or only once the subclass calls
 * finishDisplay or finishDisplayWithCallback, depending on the mode getState returns.
 * AdHelper.onInterstitialHandled is notified along these paths. A single static broadcast
 * receiver, shared by all helpers, listens for audio service state changes and captures the
 * playing AudioItem into static fields when asked to.
 */
package com.lantevel.sholawatsedih;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Set elsewhere to ask the receiver to capture the next paused item; the receiver clears it
     * once it has done so.
     */
    static boolean awaitingItem;
    static boolean isWaiting;
    static Context appContext;
    /**
     * Item captured from the most recent pause broadcast while awaitingItem was set.
     */
    static AudioItem currentItem;
    private static AudioServiceReceiver stateReceiver;
    /**
     * Caller's action held between show and the point where the mode lets it run; it is cleared
     * after it runs, so it runs at most once.
     */
    private Runnable pendingAction;
    boolean enabled = true;

    protected abstract boolean isAvailable(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void load();

    protected abstract boolean tryShow(Activity activity);

    /**
     * Registers at most once: while a receiver is held, later calls return without registering a
     * second one.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver != null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED");
        intentFilter.addCategory("android.intent.category.DEFAULT");
        stateReceiver = new AudioServiceReceiver();
        context.registerReceiver(stateReceiver, intentFilter);
    }

    /**
     * A receiver that is already unregistered throws IllegalArgumentException, which is caught so
     * the reference below is still cleared.
     */
    static void unregisterReceiver(Context context) {
        AudioServiceReceiver audioServiceReceiver = stateReceiver;
        if (audioServiceReceiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(audioServiceReceiver);
        } catch (IllegalArgumentException e) {
            StringBuilder message = new StringBuilder();
            message.append("IllegalArgumentException calling unRegisterReceiver: ");
            message.append(e.getMessage());
            e.printStackTrace();
        }
        // Clearing the field lets a later registerReceiver call register a fresh receiver.
        stateReceiver = null;
    }

    private void runPendingAction() {
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    protected void onClosed() {
    }

    /**
     * Used when the ad closes: the held action runs for both finish modes, not only ON_FINISH.
     */
    protected final void finishDisplayWithCallback() {
        if (getState() == PendingActionMode.ON_FINISH_WITH_CALLBACK || getState() == PendingActionMode.ON_FINISH) {
            runPendingAction();
        }
        AdHelper.onInterstitialHandled();
    }

    /**
     * Runs the held action only in ON_FINISH mode.
     */
    protected final void finishDisplay() {
        if (getState() == PendingActionMode.ON_FINISH) {
            runPendingAction();
        }
        AdHelper.onInterstitialHandled();
    }

    // Tells when the pending action runs, as one of the PendingActionMode values.
    protected abstract int getState();

    public final boolean show(Activity activity, Runnable runnable) {
        this.pendingAction = runnable;
        // In BEFORE_SHOW the action runs and is cleared first, so the run below finds nothing left
        // to run.
        if (getState() == PendingActionMode.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialHandled();
        }
        boolean shown = tryShow(activity);
        // A failed show runs the action at once whatever the mode, so the caller's flow never
        // waits on an ad that never appeared.
        if (!shown || getState() == PendingActionMode.AFTER_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialHandled();
        }
        return shown;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.lantevel.sholawatsedih.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            String stateName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.STATE");
            // The STATE extra must name an AudioService.PlayerState constant exactly, because
            // valueOf throws otherwise.
            switch (AudioService.PlayerState.valueOf(stateName)) {
                case Paused:
                    if (InterstitialHelperBase.awaitingItem) {
                        InterstitialHelperBase.currentItem = (AudioItem) intent.getParcelableExtra("com.lantevel.sholawatsedih.extra.CURRENT_ITEM");
                        InterstitialHelperBase.awaitingItem = false;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
