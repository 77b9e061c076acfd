/*
 * Starts SetRingtoneService with an explicit intent that carries an asset item, its folder and the
 * ringtone type, then waits for the service's broadcast reply. A helper registers one receiver for
 * both result actions, drives the service through create and startCommand, and polls the main
 * looper, because the service replies from another thread. The success test reads the default
 * ringtone Uri back through the content resolver and checks its row and its byte count against the
 * asset. The failure test checks that no default was set.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** SetRingtoneService as the screens start it: an explicit intent with item, folder and type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra key the service uses is this prefix plus a suffix, so the test must
     * spell them exactly the same way.
     */
    private static final String PREFIX = "com.lantevel.sholawatsedih.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private String setRingtone(String assetName) throws InterruptedException {
        // A one-element array lets the anonymous receiver hand back the action it saw; it stays
        // null until a broadcast arrives.
        final String[] reply = new String[1];
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        // Both outcomes go into one filter, so either reply ends the wait below.
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply[0] = intent.getAction();
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(AudioItem.Source.ASSET, assetName, "Tone", null));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio291395");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The service is created before startCommand, as on a device, and is given flags 0 and
        // startId 1, as for a first start.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The work runs on the service's own thread.
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            // At most 500 rounds of 10 ms, about five seconds, before the helper returns null;
            // idling the main looper delivers broadcasts queued from the service thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }

    @Test
    public void copiesTheTrackIntoMediaStoreAndSetsTheDefaultRingtone() throws Exception {
        assertEquals(PREFIX + "RINGTONE_SET", setRingtone("tone1.ogg"));

        // The service should have stored the new entry's Uri as the default ringtone, so the test
        // queries that Uri directly.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Cursor row = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("tone1.ogg", row.getString(0));
        // The relative path must lie under the Ringtones directory, and IS_RINGTONE must read as
        // the int 1.
        assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_RINGTONES));
        assertEquals(1, row.getInt(2));
        row.close();
        // The loop ends when read returns 0 or -1, so it stops at end of stream or once the buffer
        // is full; a track longer than 4096 bytes would count as 4096.
        byte[] copy = new byte[4096];
        int length = 0;
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            for (int n; (n = in.read(copy, length, copy.length - length)) > 0; ) {
                length += n;
            }
        }
        // The copy's length must equal the asset's length from openFd, so a truncated or padded
        // copy fails.
        assertEquals(app.getAssets().openFd("Audio291395/tone1.ogg").getLength(), length);
    }

    @Test
    public void anItemItCannotReadGivesError() throws Exception {
        // missing.ogg is not in the asset folder, so the service cannot open it and replies with
        // ERROR.
        assertEquals(PREFIX + "ERROR", setRingtone("missing.ogg"));
        // Robolectric gives each test a fresh application, so a null here shows the failed run set
        // no default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
