/*
 * Reads single theme attributes. Each look-up asks the context's theme for one attribute, takes
 * index 0 of the result, and recycles the TypedArray in a finally so it is released even if
 * reading throws. getThemedContext wraps a context so the other helpers can read a second theme,
 * such as the style resolveThemeAttribute finds.
 */
package com.lantevel.sholawatsedih;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups of the audio screens: colorPrimary for the indicators, and the text colours of
 * the theme that R.attr.toolbar_theme names for the music controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the context's theme gives attrResId (0 if it gives none). */
    public static int getThemeColor(Context context, int attrResId) {
        return getColor(context, attrResId, 0);
    }

    /** The resource id held by the theme attribute attrResId, such as a style; 0 for none. */
    public static int resolveThemeAttribute(Context context, int attrResId) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attrResId});
        try {
            // 0 comes back when the attribute is unset or holds no resource.
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context with the theme themeResId laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of the context's theme, or fallbackColor when it has none. */
    public static int getSecondaryTextColor(Context themed, int fallbackColor) {
        return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * getColor yields defaultColor when the attribute is unset; for a colour state list it gives
     * that list's default colour.
     */
    private static int getColor(Context context, int attrResId, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attrResId});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
