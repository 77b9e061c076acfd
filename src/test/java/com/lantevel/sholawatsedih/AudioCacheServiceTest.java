/*
 * Tests AudioCacheService under Robolectric against an HttpServer bound to the loopback address on
 * a free port. setUp starts the server, creates the service and gets its instance through the
 * binder, and registers a receiver that collects every AudioCache broadcast. Tests send actions
 * with startService, but Robolectric only queues started services. runStartedServices therefore
 * passes each queued intent to one running controller for each service class. await repeats that,
 * idles the main looper and scans for a broadcast of the wanted kind. The server returns an HTML
 * page for /page.mp3, holds /slow.mp3 half sent until a latch is released, and returns SONG for
 * any other path.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cache as the screens use it: AudioCacheService's intents, binder and broadcasts, with the
 * services it starts run as the system would run them, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for extra names; it is joined to names such as "FROM_URI" or "TO_PATH".
     */
    private static final String EXTRA = "com.lantevel.sholawatsedih.extra.";
    private static final String BROADCAST = "com.lantevel.sholawatsedih.AudioCache.broadcast.";
    /**
     * 20000 bytes, all left at zero. Only the length and an exact byte-for-byte round trip are
     * checked.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    // The running instance of each started service, as the system keeps it.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Keeps the /slow.mp3 answer after its first 20000 bytes until a test or tearDown counts it
     * down.
     */
    private final CountDownLatch resumeSlowAnswer = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private AudioCacheService service;
    /**
     * Increased for each delivered command, so every startCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Makes external storage report as mounted for the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url() reads that port back. A backlog of 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::answer);
        server.start();

        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        // Registering the controller already created here means runStartedServices delivers
        // AudioCacheService intents to this same instance and does not build a second one.
        services.put(AudioCacheService.class.getName(), controller);
        // The instance is taken from the binder's serviceRef, so tests can call its methods
        // directly alongside the intents.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are kept in arrival order. await removes each one it returns, so each
                // broadcast is consumed once.
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any /slow.mp3 answer still waiting, so its handler thread finishes and does not
        // sit out the 10 second wait.
        resumeSlowAnswer.countDown();
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Stored for the download test, which checks what the client asked for.
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        boolean html = path.equals("/page.mp3");
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
        // A length of 0 makes the response chunked with no known end, so the client keeps reading
        // until the second write. Every other path declares exactly 20000 bytes.
        exchange.sendResponseHeaders(200, path.equals("/slow.mp3") ? 0 : SONG.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(SONG);
            if (path.equals("/slow.mp3")) {
                body.flush();
                // Waits for at most 10 s and then sends a second copy, so a completed slow answer
                // is 40000 bytes long.
                resumeSlowAnswer.await(10, TimeUnit.SECONDS);
                body.write(SONG);
            }
        } catch (InterruptedException e) {
            // An interrupted wait is rethrown as an IOException, the only checked exception the
            // handler may throw.
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) {
        // An explicit intent to AudioCacheService with the action built from the given name and a
        // single extra EXTRA+extra set to the value.
        app.startService(new Intent("com.lantevel.sholawatsedih.AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(EXTRA + extra, value));
    }

    /** Hands every started service intent to the running instance of its service. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService takes one intent off the queue each time, so intents started while
        // others are being delivered are also picked up before the loop ends.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // Any other service class, such as one the cache service starts, is built and
                // created on its first intent. It is then kept, so later intents reach the same
                // instance, as the system would do.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The next AudioCache broadcast of that kind, while the services and workers run. */
    private Intent await(String broadcast) throws Exception {
        // 1000 tries, with a 10 ms sleep after each miss, gives roughly 10 s plus the work time
        // before the test fails.
        for (int tries = 0; tries < 1000; tries++) {
            runStartedServices();
            // Idling the main looper runs the work posted there, which includes delivering the
            // broadcasts to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(BROADCAST + broadcast)) {
                    // Returning straight after the removal keeps the for-each loop from continuing
                    // over a list that has just changed. A later await of the same kind then gets
                    // the next broadcast.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + broadcast);
        // fail throws, so this line is never reached. The method still needs a return statement.
        return null;
    }

    @Test
    public void downloadCachesTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception {
        String url = url("/song.mp3");
        // AUTOPLAY is set so the test can check that the flag comes back unchanged on DOWNLOADED.
        app.startService(new Intent("com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true));

        Intent downloaded = await("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The cached file is placed directly in the service's directory.
        assertEquals(service.getDirectory(), file.getParent());
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isCached(url));
        assertTrue(service.getItem(url).done);
        // The STATUS_CHANGE broadcasts arrived during the first await and are still held. Taking
        // the first match three times therefore checks that they came in the order QUEUED,
        // DOWNLOADING, DOWNLOADED.
        for (CacheItem.Status status : new CacheItem.Status[] {CacheItem.Status.QUEUED,
                CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED}) {
            Intent change = await("STATUS_CHANGE");
            assertEquals(status.name(), change.getStringExtra(EXTRA + "STATUS"));
            assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
        }

        start("DOWNLOAD", "FROM_URI", url);
        // A repeat DOWNLOAD of a cached url does not fetch it again. It answers with the same path
        // and leaves the item READY.
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItemStatus(url));

        start("DELETE", "FROM_URI", url);
        assertEquals(url, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));

        // The service is destroyed before a deletion ends: the file still goes, DELETED still comes.
        Files.write(file.toPath(), SONG);
        // The file is rewritten and marked done again so that deleteItem finds a cached item to
        // remove.
        service.setItemDone(url, true);
        assertTrue(service.deleteItem(url));
        // The service is destroyed before await delivers whatever deleteItem started.
        services.get(AudioCacheService.class.getName()).destroy();
        assertEquals(url, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFileLeft() throws Exception {
        String url = url("/page.mp3");
        start("DOWNLOAD", "FROM_URI", url);

        // On an HTML answer the ERROR broadcast's FILE extra holds a message that names the
        // content type.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItemStatus(url));
        assertFalse(service.isCached(url));
        // getItemPath still returns a path for the failed item, but no file exists there.
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void cancellingARunningDownloadEndsInCancelledWithNoFileLeft() throws Exception {
        String url = url("/slow.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        // DOWNLOADING arrives while the server is holding back the second half of the body.
        await("DOWNLOADING");

        service.cancelDownload(url);
        // Delivers any intents that cancelDownload started, before the server is released.
        runStartedServices();
        // Releasing the server lets the worker's blocked read return, so the cancellation can
        // complete.
        resumeSlowAnswer.countDown();

        Intent change;
        // Skips the earlier STATUS_CHANGE broadcasts until CANCELLED arrives. If it never arrives,
        // await fails after about 10 s.
        do {
            change = await("STATUS_CHANGE");
        } while (!change.getStringExtra(EXTRA + "STATUS").equals(CacheItem.Status.CANCELLED.name()));
        assertEquals(CacheItem.Status.CANCELLED, service.getItemStatus(url));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void savedCacheLoadsBackRequestLoadSavesFirstAndABadFileIsAnError() throws Exception {
        String url = url("/a.mp3");
        // Gives the item a path, marks it done and sets progress 5000 with PAUSED, all of which
        // should survive a save and a load.
        service.setItemPath(url, "/music/a.mp3");
        service.setItemDone(url, true);
        service.setItemProgressAndStatus(url, 5000, CacheItem.Status.PAUSED);
        start("SAVE_CACHE", "FILENAME", "a.dat");
        assertEquals("a.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // done is cleared after the save, so isCached being true after the load shows that the
        // loaded file restored it.
        service.setItemDone(url, false);
        start("LOAD_CACHE", "FILENAME", "a.dat");
        assertEquals("a.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(url));
        assertEquals("/music/a.mp3", service.getItemPath(url));
        assertEquals(CacheItem.Status.PAUSED, service.getItemStatus(url));

        // b.dat does not exist yet: it loads as an empty cache.
        service.setItemStatus(url, CacheItem.Status.STOPPED);
        // requestLoad first saves the current file, a.dat, and then loads b.dat. That is why SAVED
        // for a.dat comes before LOADED for b.dat.
        service.requestLoad("b.dat");
        assertEquals("a.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // b.dat has never been written, so it loads as an empty cache and the item is gone.
        assertFalse(service.hasItem(url));

        // The save of a.dat just before loading b.dat stored the item as STOPPED. Loading a.dat
        // again therefore gives STOPPED and not PAUSED.
        service.requestLoad("a.dat");
        assertEquals("b.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("a.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.STOPPED, service.getItemStatus(url));

        // Three bytes written into the app's files directory, which the loader cannot read as a
        // cache.
        Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), new byte[] {1, 2, 3});
        start("LOAD_CACHE", "FILENAME", "bad.dat");
        // A bad file produces ERROR with an empty FILE extra. The items already loaded stay as
        // they were, so the item is still STOPPED.
        assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.STOPPED, service.getItemStatus(url));
    }
}
