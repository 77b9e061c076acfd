/*
 * Checks AndromoActivity's shared toolbar set-up through Screen, a minimal subclass. It covers the
 * title, the up arrow and the swatch colours handed to onToolbarSwatchReady once the controls
 * exist. It also covers up navigation that reaches the launcher past a parent name with no class.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** As small as a screen: audio_main, the controls inflated after super.onCreate. */
    public static class Screen extends AndromoActivity {
        /**
         * Static, so one resolver serves every Screen instance.
         */
        private static final AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
        int swatchRgb;
        int swatchTextRgb;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the toolbar and the swatch are built from
            // it.
            setTheme(R.style.AppTheme_Audio);
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.app_name);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            // -1 is ViewStub.NO_ID, so the inflated view keeps the id its own layout gives it.
            stub.setInflatedId(-1);
            stub.inflate();
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The first name matches no class, so resolution has to move on to the launcher's
            // first class name.
            return new String[]{"com.lantevel.sholawatsedih.NoSuchActivity",
                    getResources().getStringArray(R.array.activity_000_classes)[0]};
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isParentReachable() {
            return parentResolver.isReachable(this, "material");
        }

        @Override
        protected void onToolbarSwatchReady(int rgb, int textRgb) {
            // Throws while R.id.music_controls is still the stub, as in the screens.
            ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(rgb);
            swatchRgb = rgb;
            swatchTextRgb = textRgb;
        }
    }

    @Test
    public void toolbarTitleColoursAfterOnCreateAndUpToTheLauncher() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals("Sholawat Sedih", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // These fields are filled only by the callback, which would have thrown before the stub
        // was inflated, so they prove it ran after onCreate.
        assertEquals(0xFF1B5E20, screen.swatchRgb);
        assertEquals(0xFFFFFFFF, screen.swatchTextRgb);

        shadowOf(screen).clickMenuItem(android.R.id.home);

        // Up starts the launcher with CLEAR_TOP, so the activities above it are dropped, and it
        // finishes this screen.
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
