/*
 * Runs as a RemoteTrackInfoTask. doInBackground fetches the status page for the stream given to
 * execute, read turns the body into text in the page's charset, and parse splits it into a
 * ShoutcastInfo. An HTTP error, a network failure or text that is not a status line is recorded
 * through fail and yields null. The base class reports that failure and replaces the null with the
 * empty status.
 */
package com.lantevel.sholawatsedih;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads a Shoutcast (v1) stream's status page, /7.html on the stream's server, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfoTask extends RemoteTrackInfoTask {
    /**
     * Used for both connecting and reading, so a silent server fails with ERROR_NETWORK after at
     * most 15 s in either phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    // A server that does not know 7.html may answer with the stream itself: read no more.
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public ShoutcastInfoTask(RemoteTrackInfoTask.DownloadListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server gives the status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                fail(uri, ERROR_HTTP);
                return null;
            }
            ShoutcastInfo info = parse(read(connection));
            // A 200 answer whose text does not parse still returns null, now tagged
            // ERROR_NOT_STATUS_PAGE.
            if (info == null) {
                fail(uri, ERROR_NOT_STATUS_PAGE);
            }
            return info;
        } catch (IOException e) {
            fail(uri, ERROR_NETWORK);
            return null;
        } finally {
            // Runs on success and on failure alike once a connection object exists.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        Charset charset = Charset.forName("UTF-8");
        String type = connection.getContentType();
        // For "text/html; charset=ISO-8859-1" the text after "charset=" (8 characters) is
        // "ISO-8859-1". No content type or no charset keeps UTF-8.
        int at = type != null ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
        if (at >= 0) {
            try {
                charset = Charset.forName(type.substring(at + 8).trim());
            } catch (IllegalArgumentException e) {
                // Unknown charset: keep UTF-8.
            }
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so the page can pass the limit by less than
            // one buffer: at most 16383 + 4096 bytes.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return new String(page.toByteArray(), charset);
        } finally {
            in.close();
        }
    }

    /** The status of the page's text, or null when the text is not a status line. */
    private static ShoutcastInfo parse(String page) {
        // fromHtml drops the markup, and the limit of 7 keeps any commas of the title in the last
        // field: "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // A non-numeric field, or one out of int range, marks the whole text as not a
                // status line.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
