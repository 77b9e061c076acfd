/*
 * Tests PlaylistAdapter inside a RecyclerView that uses the platform's two-line row layout. The
 * adapter is given a two-track playlist whose second track is current and playing. The view is
 * laid out at 480 × 800 so that both rows are created and bound. The test then checks the row
 * texts, that an empty subtitle is hidden, and how the current row is marked. A click and a long
 * click must reach the select and context-menu callbacks with the row's position.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndContextMenus() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").addTracks(
                new String[]{"a.ogg", "b.ogg"}, new String[]{"First", "Second"},
                new String[]{"One", ""}, new String[]{"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        // Current index 1 and the Playing state together are what mark the second row.
        playlist.playerState = AudioService.PlayerState.Playing;
        final List<String> events = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity,
                position -> events.add("selected " + position),
                (menu, position) -> events.add("menu " + position),
                playlist, android.R.layout.simple_list_item_2));
        activity.setContentView(recycler);
        // Without a measure and layout pass, the RecyclerView creates no view holders and
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View first = recycler.findViewHolderForAdapterPosition(0).itemView;
        View second = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("First", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("One", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
        assertEquals("Second", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        // An empty subtitle is hidden with GONE, not shown as a blank line.
        assertEquals(View.GONE, second.findViewById(android.R.id.text2).getVisibility());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());
        // The playing row's background is a ColorDrawable in the track_row_playing color.
        assertEquals(ContextCompat.getColor(activity, R.color.track_row_playing),
                ((ColorDrawable) second.getBackground()).getColor());

        second.performClick();
        // A long click goes to the context-menu callback and not to the select callback.
        first.performLongClick();

        // Each callback receives its row's adapter position, and the events are recorded in the
        // order they happened.
        assertEquals("[selected 1, menu 0]", events.toString());
    }
}
