/*
 * Robolectric tests of the ad helpers: a banner filling its layout, and when an interstitial runs
 * the pending action under each PendingActionMode. The runs helper loads, shows and closes an ad
 * through close. The paused helper imitates the player's pause broadcast, so the last test can
 * check which paused item InterstitialHelperBase keeps while an ad is open.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;
    private int runs;
    /**
     * Counts how often the helper ran the pending action; runs resets it before each show.
     */
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // currentItem is static, so it is cleared to keep one test's paused item out of the next
        // test.
        InterstitialHelperBase.currentItem = null;
    }

    @Test
    public void loadBannerFillsTheAdLayout() {
        LinearLayout layout = new LinearLayout(activity);
        AdHelper.loadBanner(activity, layout);
        // A null layout must be accepted and must leave the first layout untouched.
        AdHelper.loadBanner(activity, null);
        AdHelper.resume();
        assertEquals(1, layout.getChildCount());
        assertEquals(View.VISIBLE, layout.getChildAt(0).getVisibility());
    }

    @Test
    public void showRunsThePendingActionOnceByTheMode() {
        // BEFORE_SHOW and AFTER_SHOW run the action within show and ON_FINISH on closing either
        // way. ON_FINISH_WITH_CALLBACK runs it only when the Close button is used, never on the
        // back key.
        assertEquals("1 1", runs(PendingActionMode.BEFORE_SHOW, true));
        assertEquals("1 1", runs(PendingActionMode.AFTER_SHOW, true));
        assertEquals("0 1", runs(PendingActionMode.ON_FINISH, true));
        assertEquals("0 1", runs(PendingActionMode.ON_FINISH, false));
        assertEquals("0 1", runs(PendingActionMode.ON_FINISH_WITH_CALLBACK, true));
        assertEquals("0 0", runs(PendingActionMode.ON_FINISH_WITH_CALLBACK, false));
        // Nothing loaded: tryShow fails and the action runs at once.
        runs = 0;
        assertFalse(new InterstitialHelper(PendingActionMode.ON_FINISH_WITH_CALLBACK).show(activity, action));
        assertEquals(1, runs);
    }

    @Test
    public void pausedItemIsRecordedOnlyWhileAnAdAwaitsIt() {
        // With no ad open a pause records nothing, even after an ad has come and gone.
        paused("a.mp3");
        assertNull(InterstitialHelperBase.currentItem);
        runs(PendingActionMode.ON_FINISH, true);
        paused("a.mp3");
        assertNull(InterstitialHelperBase.currentItem);

        InterstitialHelper helper = new InterstitialHelper(PendingActionMode.ON_FINISH);
        helper.load();
        helper.show(activity, action);
        // Only the first pause while the ad is open is kept: "b.mp3", not "c.mp3".
        paused("b.mp3");
        paused("c.mp3");
        close(true);
        assertEquals("b.mp3", InterstitialHelperBase.currentItem.uri);
    }

    /** Shows a loaded ad, closes it by its button or the back key: "runs-inside-show runs-after-close". */
    private String runs(int mode, boolean closeButton) {
        runs = 0;
        InterstitialHelper helper = new InterstitialHelper(mode);
        helper.load();
        assertTrue(helper.show(activity, action));
        int inShow = runs;
        close(closeButton);
        return inShow + " " + runs;
    }

    private void close(boolean closeButton) {
        Dialog ad = ShadowDialog.getLatestDialog();
        if (closeButton) {
            ArrayList<View> found = new ArrayList<>();
            // The ad's close control is found by its visible text "Close".
            ad.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
        } else {
            ad.onBackPressed();
        }
        // Lets the main looper run whatever closing posted before the dialog and the counter are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isShowing());
    }

    private void paused(String uri) {
        AudioItem item = new AudioItem(AudioItem.Source.ASSET, uri, uri, null);
        // Uses the action, category and extras of the player's state broadcast, with an asset item
        // whose uri and title are the same.
        activity.sendBroadcast(new Intent("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.lantevel.sholawatsedih.extra.STATE", AudioService.PlayerState.Paused.name())
                .putExtra("com.lantevel.sholawatsedih.extra.CURRENT_ITEM", item));
        // Delivers the broadcast to registered receivers before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
