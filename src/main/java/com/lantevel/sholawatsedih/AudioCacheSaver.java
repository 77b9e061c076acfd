/*
 * Saves an audio cache map to a named file in the app's private files folder on the IntentService
 * worker thread, then broadcasts the outcome. The write goes through AtomicFile, so the old file
 * is replaced only once the new contents are fully written, and a failed write is rolled back. The
 * broadcast action ends in SAVED or ERROR and always carries the file name back, so a listener can
 * tell which save finished.
 */
package com.lantevel.sholawatsedih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of extra.AUDIO_CACHE to the file extra.FILENAME in the app's files
 * folder, one request at a time, and replies SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.lantevel.sholawatsedih.extra.AUDIO_CACHE");
        // Stays ERROR unless every step up to finishWrite succeeds.
        String result = "ERROR";

        AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            cache.writeTo(data);
            // Pushes the buffered bytes into out before finishWrite commits it; without this the
            // buffer's tail would never reach the file.
            data.flush();
            file.finishWrite(out);
            result = "SAVED";
        } catch (IOException e) {
            // out is null when startWrite itself threw, so there is nothing to roll back.
            if (out != null) {
                file.failWrite(out);
            }
        }

        Intent i = new Intent("com.lantevel.sholawatsedih.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lantevel.sholawatsedih.extra.FILENAME", fileName);
        sendBroadcast(i);
    }
}
