/*
 * Loads the audio cache in the background. Each intent names a file in getFilesDir(), which is
 * read through AtomicFile and decoded by AudioCacheMap.readFrom. The outcome goes out as a
 * broadcast whose action ends in LOADED or ERROR. It always carries the file name, so receivers
 * can match it to their request, and on success it also carries the parcelled map. Requests run
 * one at a time on the IntentService worker thread.
 */
package com.lantevel.sholawatsedih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file extra.FILENAME (written by AudioCacheSaver) from the app's files folder and
 * replies LOADED with the map in extra.AUDIO_CACHE, or ERROR. A file that does not exist yet loads
 * as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FILENAME");
        AudioCacheMap cache = null;

        // AtomicFile.openRead falls back to the backup copy when an interrupted write has left one
        // behind.
        AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(file.openRead()));
            // readFrom throws IOException for an unknown version or status name, and that ends as
            // an ERROR broadcast.
            cache = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException e) {
            // cache stays null: ERROR
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        Intent i = new Intent("com.lantevel.sholawatsedih.AudioCacheLoader.broadcast."
                + (cache != null ? "LOADED" : "ERROR"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lantevel.sholawatsedih.extra.FILENAME", fileName);
        if (cache != null) {
            i.putExtra("com.lantevel.sholawatsedih.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(i);
    }
}
