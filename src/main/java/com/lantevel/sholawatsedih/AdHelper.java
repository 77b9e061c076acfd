/*
 * Keeps the screens' banner ads and the interstitial waiting flag. loadBanner attaches a banner to
 * a screen's container, loads it and records it in a set with weak keys. resume can then reload
 * every banner whose screen is still alive without keeping finished screens in memory.
 * onInterstitialHandled does nothing but clear InterstitialHelperBase.isWaiting.
 */
package com.lantevel.sholawatsedih;

import android.app.Activity;
import android.widget.LinearLayout;

import com.lantevel.sholawatsedih.ads.StandInAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** The screens' banner (in contentAdLayout) and the interstitial bookkeeping, over the stand-in ad service. */
public final class AdHelper {
    /**
     * The keys are weak, so a banner leaves the set once nothing else references its view, for
     * example after its screen is gone.
     */
    private static final Set<StandInAds.Banner> banners =
            Collections.newSetFromMap(new WeakHashMap<StandInAds.Banner, Boolean>());

    private AdHelper() {
    }

    /** Puts a banner into the container and loads it; a screen without the container gets none. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        // A null container means the layout has no ad slot, so nothing is created, loaded or
        // recorded.
        if (container == null) {
            return;
        }
        StandInAds.Banner banner = new StandInAds.Banner(activity);
        container.addView(banner);
        banner.load();
        banners.add(banner);
    }

    /** Reloads the banners of the screens still alive (after a restart). */
    public static void resume() {
        for (StandInAds.Banner banner : new ArrayList<>(banners)) {
            banner.load();
        }
    }

    /** The pending interstitial is done: no interstitial is waiting any more. Calling it again changes nothing. */
    public static void onInterstitialHandled() {
        InterstitialHelperBase.isWaiting = false;
    }
}
