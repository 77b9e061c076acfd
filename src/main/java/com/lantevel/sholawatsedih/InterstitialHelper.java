/*
 * Shows an interstitial ad through StandInAds.Interstitial on top of the InterstitialHelperBase
 * flow, and reports back when it is closed. tryShow registers the base class's receiver on the
 * application context and marks the helper as waiting before it shows the ad. onAdClosed then
 * unregisters the receiver and picks one of the two base finishing methods.
 */
package com.lantevel.sholawatsedih;

import android.app.Activity;

import com.lantevel.sholawatsedih.ads.StandInAds;

/**
 * The interstitial over the stand-in ad service. While the ad is up the state receiver is
 * registered and awaits the item of a Paused broadcast; the close button finishes with the
 * callback, any other close (back key) without.
 */
public class InterstitialHelper extends InterstitialHelperBase implements StandInAds.Interstitial.Listener {
    private final StandInAds.Interstitial ad = new StandInAds.Interstitial();
    private final int mode;

    /** mode: one of the PendingActionMode values. */
    public InterstitialHelper(int mode) {
        this.mode = mode;
    }

    @Override
    protected boolean isAvailable(Activity activity) {
        // Refuses while an earlier show is still waiting, or when the activity is finishing.
        return this.enabled && !isWaiting && !activity.isFinishing();
    }

    @Override
    protected boolean isLoaded() {
        return this.ad.isLoaded();
    }

    @Override
    protected void load() {
        this.ad.load();
    }

    @Override
    protected boolean tryShow(Activity activity) {
        if (!isAvailable(activity) || !isLoaded()) {
            return false;
        }
        // The receiver is registered on the application context, the same context onAdClosed
        // unregisters from.
        appContext = activity.getApplicationContext();
        awaitingItem = true;
        registerReceiver(appContext);
        isWaiting = true;
        return this.ad.show(activity, this);
    }

    @Override
    protected int getState() {
        // Returns the fixed mode given to the constructor, not a changing state.
        return this.mode;
    }

    @Override
    public void onAdClosed(boolean closedByButton) {
        unregisterReceiver(appContext);
        if (closedByButton) {
            finishDisplayWithCallback();
        } else {
            finishDisplay();
        }
    }
}
