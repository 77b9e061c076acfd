/*
 * Runs one ringtone job per intent on the service's worker thread. onHandleIntent reads the item,
 * asset folder and sound type from PREFIX-named extras, and open picks the source stream.
 * copyToMediaStore stores the copy and returns its MediaStore uri, and only then is that uri made
 * the default. A missing item, a null uri or any exception leaves the reply as the ERROR
 * broadcast, and the source stream is closed whether the copy succeeds or fails.
 */
package com.lantevel.sholawatsedih;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Worker that makes a track the default ringtone (RingtoneManager type 1), notification sound (2)
 * or alarm sound (4): copies the asset, file or URL into the matching shared-storage folder through
 * MediaStore and sets it as the default, then answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and reply action is this prefix plus a name, e.g. PREFIX + "RINGTONE_SET" for
     * success.
     */
    private static final String PREFIX = "com.lantevel.sholawatsedih.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the copy becomes the default ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure answer and changes only after the default has been set, so every
        // early exit below answers ERROR.
        String result = "ERROR";
        try {
            if (item != null) {
                Uri uri;
                InputStream in = open(item, folder);
                try {
                    uri = copyToMediaStore(in, item, type);
                } finally {
                    in.close();
                }
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            // Errors are only logged; the broadcast below still goes out, so the caller hears back
            // exactly once per intent.
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the uri is a path from the asset root; otherwise the
            // uri is taken relative to the folder, e.g. "tones" + "/" + "a.ogg".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        // An item that is neither an asset nor remote has its uri read as a local file path.
        return new FileInputStream(item.uri);
    }

    private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm falls through to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last uri segment, e.g. "a.ogg" for "tones/a.ogg", names the stored file and stands
        // in for a missing or empty title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // When the extension maps to no known type, the row is marked audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three known types exactly one of these flags is true; for any other type all
        // three are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file in the folder, the track is written into it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(table, values);
            // A null row uri is returned as it is, and the caller turns it into an ERROR reply.
            if (uri != null) {
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // Removes the half-written row so a failed copy leaves no entry behind, then
                    // rethrows so the caller answers ERROR.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder is missing; failing to create it aborts the copy.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        // The size is read after copy has closed the output, so it counts every byte written.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // The row of an earlier copy of the same file would clash with the new one.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        // May return null, which the caller treats as failure.
        return resolver.insert(table, values);
    }

    /**
     * Reads to the end of the stream in 8 KiB steps. It closes out, but in stays for the caller to
     * close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
