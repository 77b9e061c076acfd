/*
 * Static helpers that choose a store link form from the build's STORE constant and open a link
 * with a web fallback. isAmazon and isCustomStore classify STORE. toAmazonPath and
 * getCustomStoreLink turn a Play-style sublink into the matching form. openLink tries a view
 * intent and retries with the fallback when no app handles it.
 */
package com.lantevel.sholawatsedih;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for Market239478. STORE says which store this build is for: "" is the Play store,
 * "amazon" the Amazon store, any other value the base URL of a custom store.
 */
public final class MarketHelper {
    static final String STORE = "";

    private MarketHelper() {
    }

    public static boolean isAmazon() {
        return STORE.equals("amazon");
    }

    // "details?id=<package>" is "?p=<package>" on Amazon; other sublinks have no Amazon path.
    public static String toAmazonPath(String sublink) {
        // For example, "details?id=com.example.app" becomes "?p=com.example.app", while
        // "search?q=x" gives an empty path.
        return sublink.startsWith("details?id=") ? "?p=" + sublink.substring("details?id=".length()) : "";
    }

    public static boolean isCustomStore() {
        return !STORE.equals("") && !isAmazon();
    }

    public static String getCustomStoreLink(Context context, String sublink) {
        // Null whenever STORE names no custom store; otherwise the sublink is appended to the base
        // URL unchanged.
        return isCustomStore() ? STORE + sublink : null;
    }

    // Opens primaryUri; when no app takes it, fallbackUrl (a web page) instead.
    public static void openLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, primaryUri));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught, so if the fallback also finds no handler,
            // that exception reaches the caller.
            context.startActivity(viewIntent(context, fallbackUrl));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
        // context, and throws without it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
