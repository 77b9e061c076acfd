/*
 * Start screen that lists the titles of the five audio screens plus one store row, and opens the
 * tapped screen through the interstitial. The last row instead hands off to Market239478. SCREENS
 * and TITLES are parallel arrays, so row i shows TITLES[i] and opens SCREENS[i]. The interstitial
 * starts loading in onCreate, before any tap can ask for it.
 */
package com.lantevel.sholawatsedih;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the audio screens by title, then the store link. The screens' parent
 * (R.array.activity_000_classes), so Up returns here. A screen opens after the interstitial.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Must stay index-aligned with TITLES, because one row position picks both the label and the
     * activity that the row starts.
     */
    static final Class<?>[] SCREENS = {Audio291395.class, Audio291399.class, Audio291405.class, Audio291709.class,
            Audio291723.class};
    static final int[] TITLES = {R.string.Audio291395_activity_title, R.string.Audio291399_activity_title,
            R.string.Audio291405_activity_title, R.string.Audio291709_activity_title, R.string.Audio291723_activity_title};
    // Opening a screen waits for the interstitial to close (or runs at once when none is loaded).
    private final InterstitialHelper interstitial = new InterstitialHelper(PendingActionMode.ON_FINISH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        List<String> rows = new ArrayList<>();
        for (int title : TITLES) {
            rows.add(getString(title));
        }
        // The store row comes after every title, so its position equals SCREENS.length, which is
        // how onItemClick tells it apart.
        rows.add(getString(R.string.market_row));
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
        // Loading here, ahead of any tap, gives the ad time to be ready by the first click.
        interstitial.load();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With five screens, positions 0 to 4 open screens and position 5 is the store row.
        if (position < SCREENS.length) {
            // Copied into a final local so the anonymous Runnable can capture it when the ad
            // finishes.
            final Class<?> screen = SCREENS[position];
            interstitial.show(this, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(LauncherActivity.this, screen));
                }
            });
        } else {
            new Market239478().runIntent(this);
        }
    }
}
