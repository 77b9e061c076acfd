/*
 * Base class for the audio screens, built around the order of onCreate. The subclass sets its
 * layout through the abstract setContentView(). When isToolbarEnabled() is true and the layout has
 * the toolbar, that toolbar becomes the action bar, and deliverToolbarSwatch is posted so it runs
 * after the subclass's onCreate. Up uses ParentResolver.findParent to start the first declared
 * parent class and clears the screens above it. The other protected methods are hooks whose
 * defaults return false, null or an empty array.
 */
package com.lantevel.sholawatsedih;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's content view through the setContentView()
 * hook, makes the layout's Toolbar (R.id.toolbar) the action bar, shows Up when a parent screen is
 * declared, and once the screen's own onCreate has returned, hands it the toolbar's colours
 * (onToolbarSwatchReady). Up returns to the first declared class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether a screen has a parent to go Up to: one of its getParentClassNamesArray() classes is
     * an activity of this application.
     */
    public static class ParentResolver {

        public ParentResolver() {
        }

        /**
         * The screens all pass the style key "material"; the Up arrow is AppCompat's for any key,
         * so only the parent decides.
         */
        public boolean isReachable(Activity activity, String styleKey) {
            // Screens that are not AndromoActivity are never reachable, and styleKey plays no part
            // in the result.
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }

        /**
         * Walks the names in order and returns the first one for which getActivityInfo succeeds,
         * or null when the array is null, empty or has no declared class. For example, {"a.B",
         * "a.C"} with only a.C declared returns "a.C".
         */
        private static String findParent(AndromoActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    try {
                        // getActivityInfo throws NameNotFoundException when the class is not an
                        // activity declared in this package; flag 0 asks for no extra info.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        return className;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared: try the next one.
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view has to be in place before findViewById can find the toolbar.
        setContentView();
        // With the default false, no toolbar is installed and onToolbarSwatchReady is never
        // called.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Up is shown only when the subclass's isParentReachable() returns true.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                // Posted: the screen's onCreate inflates the views that take the colours.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliverToolbarSwatch();
                    }
                });
            }
        }
    }

    /**
     * The toolbar's background (colorPrimary) and its theme's text colour (R.attr.toolbar_theme);
     * -1 for a colour the theme does not give.
     */
    private void deliverToolbarSwatch() {
        int rgb = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
        int textRgb = -1;
        // A result of 0 means the theme sets no toolbar_theme, so textRgb stays -1.
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textRgb = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        // A colour of 0 is reported as -1, so callers test for -1 only.
        onToolbarSwatchReady(rgb != 0 ? rgb : -1, textRgb);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up item; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentResolver.findParent(this);
            if (parent != null) {
                Intent up = new Intent().setClassName(this, parent);
                // CLEAR_TOP closes the screens above an existing parent instance and SINGLE_TOP
                // reuses that instance. finish() also closes this screen when the parent was not
                // already in the task.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        // With no declared parent, Up falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the screens at the end of their onCreateOptionsMenu; the base adds no items of its
     * own. The screens all pass false for flag.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /** Sets the screen's content view, e.g. setContentView(R.layout.audio_main). */
    protected abstract void setContentView();

    /** Sets the toolbar's title (the action bar takes the activity's title). */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The fully qualified class names of the screen's possible parents, first found wins. */
    public String[] getParentClassNamesArray() {
        // With no parents, findParent returns null and Up goes to super.onOptionsItemSelected.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /** Whether the layout's Toolbar becomes the action bar. */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Whether the action bar shows Up. */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The toolbar's colour and its text colour, -1 for either when unknown; called after the
     * screen's onCreate has returned.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
    }
}
