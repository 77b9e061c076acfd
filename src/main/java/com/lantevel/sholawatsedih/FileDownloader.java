/*
 * Downloads one http file per request to a given path on the IntentService worker thread, and
 * announces progress and outcome by broadcast. Download requests queue and run one at a time.
 * Cancel requests are seen in onStartCommand on the main thread before they are queued, and reach
 * the running copy loop through the volatile currentUri and cancelRequested fields. Every reply
 * carries FROM_URI and TO_PATH; DOWNLOADED adds AUTOPLAY, ERROR adds ERROR_MESSAGE, and any
 * outcome other than DOWNLOADED deletes the file at TO_PATH.
 */
package com.lantevel.sholawatsedih;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH, one request after the other, and reports through the
 * FileDownloader broadcasts (DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR) that
 * AudioCacheService listens to. The action CANCEL (with FROM_URI) is handled as soon as it
 * arrives: the running download of that uri stops and its partial file is removed.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.lantevel.sholawatsedih.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.lantevel.sholawatsedih.extra.FROM_URI";

    /**
     * The uri being downloaded, or null between downloads; the worker writes it and onStartCommand
     * reads it on the main thread.
     */
    private volatile String currentUri;
    /**
     * Set on the main thread and polled by copy on the worker between reads.
     */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has the system make the app's external files folder, the parent of
        // AudioCacheMap.getDirectory(); newer systems do not let apps make it themselves.
        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel is seen while onHandleIntent
        // is still busy with the download it targets.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // AudioCacheService cancels only DOWNLOADING items, that is the running download.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for any other uri, such as one still waiting in the queue, is dropped.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelRequested = true;
            }
        }
        // Every start goes through IntentService so that it stops itself after the last one.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel intents still pass through the queue, but their work was already done in
            // onStartCommand.
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // The flag is cleared before currentUri is set, so a cancel left over from the previous
        // download is wiped, while one that arrives after this uri becomes current is kept.
        cancelRequested = false;
        currentUri = fromUri;
        try {
            download(fromUri, intent);
        } finally {
            // Cleared in finally, even after a runtime exception, so a later cancel for the same
            // uri finds nothing running.
            currentUri = null;
        }
    }

    private void download(String fromUri, Intent intent) {
        String toPath = intent.getStringExtra("com.lantevel.sholawatsedih.extra.TO_PATH");
        String accept = intent.getStringExtra("com.lantevel.sholawatsedih.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.lantevel.sholawatsedih.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.lantevel.sholawatsedih.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);

        // An existing file counts as already downloaded unless OVERWRITE is set; no request is
        // made and AUTOPLAY is passed on.
        if (!overwrite && file.exists()) {
            sendBroadcast(reply("DOWNLOADED", fromUri, toPath)
                    .putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", autoplay));
            return;
        }
        sendBroadcast(reply("DOWNLOADING", fromUri, toPath));

        String result = "ERROR";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; an unreachable host lands in the IOException
            // branch.
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            String mimeType = contentType != null
                    ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            // Any status other than 200 is an error, including 206 and 304.
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = fromUri + ": HTTP " + code;
            } else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                errorMessage = fromUri + ": unacceptable type " + mimeType;
            } else {
                // copy returns false only on a cancel; an I/O error in the middle of the copy goes
                // to the catch and ends as ERROR.
                result = copy(connection.getInputStream(), file) ? "DOWNLOADED" : "CANCELLED";
            }
        } catch (IOException e) {
            errorMessage = fromUri + ": " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Intent i = reply(result, fromUri, toPath);
        if (result.equals("DOWNLOADED")) {
            i.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", autoplay);
        } else {
            // No partial file stays behind.
            file.delete();
            // Only CANCELLED reaches this point with no message; every ERROR path has set one.
            if (errorMessage != null) {
                i.putExtra("com.lantevel.sholawatsedih.extra.ERROR_MESSAGE", errorMessage);
            }
        }
        sendBroadcast(i);
    }

    /** Returns false when a cancel request stopped the copy. */
    private boolean copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // The cancel check follows each read, so at most one more read of up to 8192 bytes
            // happens after a cancel, and a read that blocks is not interrupted.
            while ((n = in.read(buffer)) != -1) {
                if (cancelRequested) {
                    return false;
                }
                out.write(buffer, 0, n);
            }
            return true;
        } finally {
            // Both streams are closed on every way out, including the return on a cancel.
            out.close();
            in.close();
        }
    }

    private Intent reply(String broadcast, String fromUri, String toPath) {
        Intent i = new Intent("com.lantevel.sholawatsedih.FileDownloader.broadcast." + broadcast);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra("com.lantevel.sholawatsedih.extra.TO_PATH", toPath);
        return i;
    }
}
