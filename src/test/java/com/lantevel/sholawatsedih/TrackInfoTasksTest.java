/*
 * Exercises the background tasks that fetch track information and deliver it on the main thread. A
 * local HttpServer acts like a Shoutcast v1 server and returns the status page only for /7.html
 * requested with a Mozilla user agent, so the parsed result shows that ShoutcastInfoTask builds
 * that path from the stream Uri and sends such an agent. The loader test registers tags with the
 * MediaMetadataRetriever shadow for an asset descriptor, a URL and a failing path. Every callback
 * passes through record, which asserts the main looper, and awaitResults pumps that looper until
 * the expected count has arrived.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * JUnit makes a new instance for each test, so the list starts empty; record is its only
     * writer and runs on the main thread.
     */
    private final List<Object> results = new ArrayList<>();

    /** Runs the main looper until count results arrived (the tasks work on real threads). */
    private void awaitResults(int count) throws InterruptedException {
        // At most 1000 rounds of 5 ms, about five seconds. Idling comes first, so results already
        // posted arrive without a wait, and the final assert fails on too few or too many.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(count, results.size());
    }

    private void record(Object result) {
        // Fails when a callback runs on a worker thread instead of being posted to the main
        // looper.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        results.add(result);
    }

    @Test
    public void shoutcastStatusLineIsReadAndAnotherPageIsAnErrorThenEmpty() throws Exception {
        // A one-element array lets the handler lambda see the page swapped later. The status line
        // holds six comma-separated numbers, and the rest is the title: 12,1,50,100,10,128 fill
        // current, status, peak, max, unique and bitrate, and the title keeps its comma and
        // decodes &amp; to &.
        final String[] page = {"<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,50,100,10,128,Artist &amp; Band - Song, Live</body></html>"};
        // Port 0 lets the system pick a free port, which is read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Like a Shoutcast v1 server: the status page for browsers, the stream for others.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            boolean status = "/7.html".equals(exchange.getRequestURI().getPath())
                    && agent != null && agent.contains("Mozilla");
            // Any other request gets stream bytes, so a task that misses either the path or the
            // agent parses the wrong body.
            byte[] body = (status ? page[0] : "ICY stream bytes").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream Uri ends in ;stream.mp3, so the task must reach /7.html on the same host and
        // port.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        RemoteTrackInfoTask.DownloadListener listener = new RemoteTrackInfoTask.DownloadListener() {
            @Override
            public void onDownloaded(ShoutcastInfo info) {
                record(info);
            }

            @Override
            public void onDownloadError(String url, int errorCode) {
                record(url + " " + errorCode);
            }
        };
        try {
            new ShoutcastInfoTask(listener).execute(uri);
            awaitResults(1);
            ShoutcastInfo info = (ShoutcastInfo) results.get(0);
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(50, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(10, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Artist & Band - Song, Live", info.getSongTitle());

            results.clear();
            // A page with no status line must give the error callback with the stream Uri and code
            // -1 first, then onDownloaded with the empty info, in that order.
            page[0] = "<html><body><h1>Welcome</h1></body></html>";
            new ShoutcastInfoTask(listener).execute(uri);
            awaitResults(2);
            assertEquals(uri + " -1", results.get(0));
            // assertSame checks that empty() returns one shared instance, not an equal copy.
            assertSame(ShoutcastInfo.empty(), results.get(1));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void loadersDeliverTheTagsOrNullOnTheMainThread() throws Exception {
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                record(info);
            }
        };
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String url = "http://127.0.0.1:1/track.mp3";
        // A URL data source is keyed by the string itself, so only the artist is registered for
        // it.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
        // The shadow throws when this path is set as the data source; the loader must catch it and
        // deliver null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"),
                new IllegalArgumentException("unreadable"));

        // Each task is awaited before the next starts, so the order of results matches the order
        // of the calls.
        new AssetMetadataLoader(callback).execute(asset);
        awaitResults(1);
        new FileTrackInfoLoader(callback).execute(url);
        awaitResults(2);
        new FileTrackInfoLoader(callback).execute("/no/such.mp3");
        awaitResults(3);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2001", info.year);
        assertEquals("Remote", ((TrackInfo) results.get(1)).artist);
        assertNull(results.get(2));
    }
}
