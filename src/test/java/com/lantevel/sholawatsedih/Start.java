/*
 * Launches the app's launcher activity under Robolectric with native graphics. It can tap a list
 * row named by a system property, close the interstitial dialog and follow the next started
 * activity. It then prints every visible text and writes a PNG of the final window. Before any
 * screen opens, addAssetMediaInfo registers every audio asset with the media shadows, and
 * bindRealServices is set so that bound services get real binders. start builds each activity from
 * its class name, and print walks the view tree depth-first.
 */
package com.lantevel.sholawatsedih;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The start command (README): runs the app in Robolectric as a phone's launcher would, prints the
 * texts the screen shows and saves target/start.png. -Dstart.row=TEXT taps that launcher row first
 * (and closes the interstitial shown before the screen opens).
 * Robolectric's MediaPlayer plays only data sources it is told about: every audio asset is
 * registered first (addAssetMediaInfo), so the screens' tracks play.
 * Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // 60000 ms, so every track reports one minute; this must run before any screen creates a
        // player.
        addAssetMediaInfo(60000);
        // The screens bind AudioService and AudioCacheService: Robolectric creates them for a bind
        // only when asked (otherwise onServiceConnected gets a null binder).
        System.setProperty("robolectric.bindRealServices", "true");
        // Setting the package limits resolution to this app, and resolveActivity gives the class a
        // launcher would open.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Activity activity = start(launcher.activityInfo.name, main);
        // The empty default taps no row, so the launcher screen itself is printed and saved.
        String row = System.getProperty("start.row", "");
        if (!row.isEmpty()) {
            ListView list = (ListView) activity.findViewById(R.id.list);
            // Rows are matched by equality of the adapter item with the text, and every matching
            // row is clicked, duplicates included.
            for (int i = 0; i < list.getCount(); i++) {
                if (row.equals(list.getItemAtPosition(i))) {
                    shadowOf(list).performItemClick(i);
                }
            }
            // Only the latest dialog is checked; when none is showing, the flow goes straight to
            // the started activity.
            Dialog ad = ShadowDialog.getLatestDialog();
            if (ad != null && ad.isShowing()) {
                // The row opens its screen after the interstitial: print it and press its Close button.
                print(ad.getWindow().getDecorView());
                ArrayList<View> close = new ArrayList<>();
                ad.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
                // get(0) throws IndexOutOfBoundsException when no view shows the text Close;
                // idling afterwards runs the work the click posted.
                close.get(0).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            // A null intent, or one with no component, leaves the launcher activity as the screen
            // that is captured.
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("Started: " + (next == null ? null : next.toUri(0)));
            if (next != null && next.getComponent() != null) {
                activity = start(next.getComponent().getClassName(), next);
            }
        }
        // Idling flushes posted work, so the printed texts and the picture show the settled
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing real pixels into it needs
        // the native graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the stream cannot be opened when the
        // target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Host part of MediaPlayer and MediaMetadataRetriever under Robolectric: gives every audio file
     * under src/main/assets a duration and tags (artist Placeholder, album its folder, year 2024).
     * The service plays an asset through openFd (fd, offset, length); offsets into the resource apk
     * are stable, so the data source is keyed by offset alone.
     */
    static void addAssetMediaInfo(int durationMs) throws IOException {
        // Each fd and offset becomes a key such as asset@offset, so registration here and the
        // service's later openFd give the same key even though their descriptors differ.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // An empty prefix yields names relative to the assets root, which is the form openFd
        // expects.
        addAssetMediaInfo(new File("src/main/assets"), "", durationMs);
    }

    /**
     * Recurses depth-first and joins folder names with slashes; for example, folder A holding
     * tone1.ogg yields A/tone1.ogg.
     */
    private static void addAssetMediaInfo(File dir, String prefix, int durationMs) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing directory, which is walked as empty, so nothing is
        // registered.
        for (File file : files != null ? files : new File[0]) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                addAssetMediaInfo(file, name + "/", durationMs);
            } else if (name.matches("(?i).*\\.(ogg|wav|mp3)")) {
                // Closing the descriptor does no harm, because the key depends only on the offset.
                try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(name)) {
                    DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder");
                    // The album is the immediate folder's name, not its full path.
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, dir.getName());
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
                }
            }
        }
    }

    private static Activity start(String className, Intent intent) throws ClassNotFoundException {
        // setup drives the activity through create, start and resume; asSubclass throws
        // ClassCastException when the name is not an Activity.
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels print no empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Children are visited in index order, so the output follows the layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
