/*
 * Finds the application's name, using a given string resource when the id is non-zero and
 * otherwise the label the package manager reports.
 */
package com.lantevel.sholawatsedih;

import android.content.Context;

/**
 * The application's name, which the audio screens share when nothing is playing
 * (R.string.listening_to).
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the application label (0 when the label is not a resource). */
    public static int getAppNameId(Context context) {
        // Handing this id to getAppName takes the resource branch unless it is 0.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of appNameResId, or the application label when the id is 0. */
    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
