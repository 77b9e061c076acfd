/*
 * Tests LauncherActivity. It checks that the list has one row per entry in SCREENS, titled from
 * TITLES, followed by a last row that opens the app's market link. It also checks that the header
 * AspectRatioImageView takes its height from the measured width and the image's ratio. A second
 * view, whose parentId names a view that is not its ancestor, keeps that ratio too.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsTheScreensAndTheStoreRowOpensTheMarketLink() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The extra row is the store row, which always comes after the screen rows.
        assertEquals(LauncherActivity.SCREENS.length + 1, list.getCount());
        for (int i = 0; i < LauncherActivity.SCREENS.length; i++) {
            // Rows follow the order of TITLES, so row i opens SCREENS[i].
            assertEquals(activity.getString(LauncherActivity.TITLES[i]), list.getItemAtPosition(i));
        }
        int store = list.getCount() - 1;
        assertEquals("Rate this app", list.getItemAtPosition(store));

        shadowOf(list).performItemClick(store);

        // Robolectric records the started activity without launching it, so the intent can be
        // checked here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.lantevel.sholawatsedih", intent.getDataString());
    }

    @Test
    public void headerHeightFollowsTheWidthByTheImageRatio() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        View header = activity.findViewById(R.id.header);
        // The width is fixed at 320 and the height is unspecified, so the view chooses its own
        // height.
        header.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // header.png is 64 x 16.
        assertEquals(320, header.getMeasuredWidth());
        // 320 × 16 / 64 = 80.
        assertEquals(80, header.getMeasuredHeight());

        // Capped by an ancestor id that names no ancestor: the cap is skipped, the ratio still holds.
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrain, "width").addAttribute(R.attr.parentId, "@id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        capped.setImageResource(R.drawable.header);
        ((ViewGroup) header.getParent()).addView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Still 80, the same as the header, so in this case neither the cap nor the 0.5 widthRatio
        // changes the measured height.
        assertEquals(80, capped.getMeasuredHeight());
    }
}
