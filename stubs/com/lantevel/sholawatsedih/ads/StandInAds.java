/*
 * Stand-in for an ad SDK that is not served here. It makes no network call and shows no real ad:
 * a banner is a plain solid box with the word "Ad", an interstitial is a plain full-screen dialog
 * with the word "Ad" and a close button. Both answer "loaded" once load() was called.
 */
package com.lantevel.sholawatsedih.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Draws banner and interstitial ads with local views only. An interstitial's loaded flag is spent
 * by show(), so each load() permits one dialog. Its dismiss listener reports to the caller on
 * every dismissal, reading a one-element array that only the close button's click sets before it
 * dismisses.
 */
public final class StandInAds {

    private StandInAds() {
    }

    /** A banner: a grey box 50 dp high with the word "Ad", shown once loaded. */
    public static class Banner extends TextView {
        public Banner(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setBackgroundColor(Color.rgb(0x60, 0x60, 0x60));
            setTextColor(Color.WHITE);
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (50 * context.getResources().getDisplayMetrics().density)));
            setVisibility(View.GONE);
        }

        public void load() {
            setText("Ad");
            setVisibility(View.VISIBLE);
        }
    }

    /** An interstitial: one full-screen dialog per load(). */
    public static class Interstitial {
        /** closedByButton: true for the close button, false when the dialog went away otherwise (back key). */
        public interface Listener {
            void onAdClosed(boolean closedByButton);
        }

        private boolean loaded;

        public void load() {
            loaded = true;
        }

        public boolean isLoaded() {
            return loaded;
        }

        /** Shows the loaded ad over the activity; false when none is loaded. */
        public boolean show(Activity activity, final Listener listener) {
            if (!loaded) {
                return false;
            }
            loaded = false;
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            final boolean[] byButton = new boolean[1];
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setBackgroundColor(Color.rgb(0x30, 0x30, 0x60));
            TextView word = new TextView(activity);
            word.setText("Ad");
            word.setTextColor(Color.WHITE);
            word.setTextSize(48);
            box.addView(word);
            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    byButton[0] = true;
                    dialog.dismiss();
                }
            });
            box.addView(close);
            dialog.setContentView(box);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    listener.onAdClosed(byButton[0]);
                }
            });
            dialog.show();
            return true;
        }
    }
}
