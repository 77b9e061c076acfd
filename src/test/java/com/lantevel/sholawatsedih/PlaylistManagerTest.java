/*
 * Drives each of the five playlist manager services with the LOAD, SAVE, EXPAND and CANCEL intents
 * its screen sends, and checks the broadcasts each one sends back. A receiver registered before
 * each test puts every broadcast of every manager into received. run clears that list, starts a
 * fresh service with one intent, and lets await poll until the expected answer arrives. Each
 * manager's list is set and read through the static setter and getter in its MANAGERS row. EXPAND
 * reads string arrays 1 to 4 from the static arrays field through the overridden getResources. The
 * expand test also serves an M3U and a PLS list from a local HTTP server, which is stopped after
 * each test.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The five playlist managers, driven by the intents the screens start them with and heard through
 * their broadcasts. Each manager runs as a subclass that only swaps in test string-arrays (ids 1-4)
 * for the screen arrays its EXPAND reads with getResources().getStringArray.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key in the intents and broadcasts starts with this prefix; intent() and the
     * assertions add it to short names such as FILENAME, STATUS and PLAYLIST_ID.
     */
    private static final String EXTRA = "com.lantevel.sholawatsedih.PlaylistManager.extra.";
    /**
     * Static, so every manager subclass sees the same four arrays: index 0 holds files, 1 titles,
     * 2 descriptions and 3 track types; the expand test refills it for each manager.
     */
    static String[][] arrays;

    /**
     * Wraps the real resources so that ids 1 to 4 return arrays[id - 1] (id 1 gives the files, id
     * 4 the types), and any other id falls through to the real lookup; these are the ids intent()
     * puts on an EXPAND.
     */
    static Resources withArrays(Resources real) {
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id >= 1 && id <= 4 ? arrays[id - 1] : super.getStringArray(id);
            }
        };
    }

    /**
     * Changes nothing but getResources, so the manager's own EXPAND code reads the test arrays;
     * the four classes below do the same for the other managers.
     */
    public static class M395 extends Audio291395_PlaylistManager {
        @Override public Resources getResources() { return withArrays(super.getResources()); }
    }

    public static class M399 extends Audio291399_PlaylistManager {
        @Override public Resources getResources() { return withArrays(super.getResources()); }
    }

    public static class M405 extends Audio291405_PlaylistManager {
        @Override public Resources getResources() { return withArrays(super.getResources()); }
    }

    public static class M709 extends Audio291709_PlaylistManager {
        @Override public Resources getResources() { return withArrays(super.getResources()); }
    }

    public static class M723 extends Audio291723_PlaylistManager {
        @Override public Resources getResources() { return withArrays(super.getResources()); }
    }

    /**
     * One row per manager: the service class to start, the prefix of its action and broadcast
     * names, and the static setter and getter of the playlist it works on.
     */
    static class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<? extends Service> type, String screen, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            // For "Audio291395" this gives
            // "com.lantevel.sholawatsedih.Audio291395.PlaylistManager.", to which "action.LOAD" or
            // "broadcast.PLAYLIST_LOADED" is appended.
            this.prefix = "com.lantevel.sholawatsedih." + screen + ".PlaylistManager.";
            this.set = set;
            this.get = get;
        }
    }

    // 291399's row uses the com.lantevel names its screen sends and listens for (S1).
    private static final Manager[] MANAGERS = {
        new Manager(M395.class, "Audio291395", Audio291395_PlaylistManager::setCurrentPlaylist, Audio291395_PlaylistManager::getCurrentPlaylist),
        new Manager(M399.class, "Audio291399", Audio291399_PlaylistManager::setCurrentPlaylist, Audio291399_PlaylistManager::getCurrentPlaylist),
        new Manager(M405.class, "Audio291405", Audio291405_PlaylistManager::setCurrentPlaylist, Audio291405_PlaylistManager::getCurrentPlaylist),
        new Manager(M709.class, "Audio291709", Audio291709_PlaylistManager::setLoadedPlaylist, Audio291709_PlaylistManager::getLoadedPlaylist),
        new Manager(M723.class, "Audio291723", Audio291723_PlaylistManager::setCurrentPlaylist, Audio291723_PlaylistManager::getCurrentPlaylist),
    };
    /**
     * The broadcast suffixes the receiver accepts; await can only find an answer whose suffix is
     * in this list.
     */
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper in the order the broadcasts are delivered, and read by await in
     * that order.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void listen() {
        // One filter holds 5 managers × 5 suffixes = 25 actions, so a single receiver hears all of
        // them.
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            for (String b : BROADCASTS) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        // An intent matches only if every category it carries is in the filter, so this keeps
        // broadcasts sent with CATEGORY_DEFAULT from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the manager with the intent, as startService does, and waits for the broadcast. */
    private Intent run(Manager m, String action, String until, String... extras) throws Exception {
        // Without this, an answer left from an earlier run, such as the previous manager's
        // PLAYLIST_NOT_LOADED, could satisfy await.
        received.clear();
        // Each run builds a new service instance, calls onCreate, then onStartCommand with startId
        // 1; the manager may finish its work on another thread, so the result comes only through
        // await.
        Robolectric.buildService(m.type, intent(m, action, extras)).create().startCommand(0, 1);
        return await(m, action, until);
    }

    private Intent intent(Manager m, String action, String... extras) {
        // The intent names the component explicitly, so it reaches m.type, and it carries the
        // action string the manager switches on.
        Intent intent = new Intent(m.prefix + "action." + action, null, app, m.type);
        // Extras are given as name and value pairs: ("FILENAME", "x.json") puts "x.json" under
        // EXTRA + "FILENAME"; an odd count runs past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        // EXPAND also needs the four resource ids that withArrays answers, plus the flag that
        // makes the manager save afterwards; the expand test waits for PLAYLIST_SAVED because of
        // this flag.
        if (action.equals("EXPAND")) {
            intent.putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        return intent;
    }

    private Intent await(Manager m, String action, String until) throws Exception {
        // Polls for up to 10 s, idling the main looper every 5 ms so that broadcasts posted from
        // worker threads reach the receiver; the first broadcast in received with the wanted
        // suffix is returned.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : received) {
                if (b.getAction().equals(m.prefix + "broadcast." + until)) {
                    return b;
                }
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail(m.type.getSimpleName() + " " + action + ": no " + until);
        return null;
    }

    /**
     * One track of each type (asset, url, stream), with shuffle and repeat away from their
     * defaults, so a save and load round trip shows that the modes are stored too.
     */
    private static Playlist threeTracks() {
        Playlist p = new Playlist.PlaylistExpander("AudioTest/list", "Test")
                .addTracks(new String[] {"a.mp3", "http://h.invalid/b.mp3", "http://h.invalid/live"},
                        new String[] {"A", "B", "C"}, new String[] {"da", "db", "dc"},
                        new String[] {"asset", "url", "stream"}).build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return p;
    }

    /**
     * Every manager answers a LOAD of a file that does not exist with PLAYLIST_NOT_LOADED, status
     * NOT_FOUND, and the file name sent back unchanged.
     */
    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        for (Manager m : MANAGERS) {
            Intent b = run(m, "LOAD", "PLAYLIST_NOT_LOADED", "FILENAME", "none.json");
            assertEquals("NOT_FOUND", b.getStringExtra(EXTRA + "STATUS"));
            assertEquals("none.json", b.getStringExtra(EXTRA + "FILENAME"));
        }
    }

    @Test
    public void saveThenLoadRoundTripsAndAnOldOrBrokenFileIsNotLoaded() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist saved = threeTracks();
            // SAVE writes whatever list the manager currently holds, so the list is put in place
            // through the static setter first.
            m.set.accept(saved);
            run(m, "SAVE", "PLAYLIST_SAVED", "FILENAME", "list.json");
            // Cleared so that the list read after LOAD can only have come from the file.
            m.set.accept(null);

            run(m, "LOAD", "PLAYLIST_LOADED", "FILENAME", "list.json");
            Playlist loaded = m.get.get();
            // The loaded list must be a new object that still passes isEqualTo; the third track
            // must keep its STREAM source, and the folder must be the id's part before the slash.
            assertTrue(loaded != saved && loaded.isEqualTo(saved));
            assertEquals("C", loaded.getItem(2).title);
            assertEquals(AudioItem.Source.STREAM, loaded.getItem(2).source);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals("AudioTest", loaded.folder);

            File file = new File(app.getFilesDir(), "list.json");
            // Backdates the file by two days (2 × 86,400,000 ms); the next LOAD must then report
            // STALE instead of loading it.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            Intent stale = run(m, "LOAD", "PLAYLIST_NOT_LOADED", "FILENAME", "list.json");
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

            // Overwrites the file with text that is not a playlist; the write also makes the file
            // recent again, so the answer is ERROR_LOADING rather than STALE.
            OutputStream out = new FileOutputStream(file);
            out.write("<html>".getBytes("UTF-8"));
            out.close();
            Intent broken = run(m, "LOAD", "PLAYLIST_NOT_LOADED", "FILENAME", "list.json");
            assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
        }
    }

    /**
     * Binds to port 0 so the system picks a free port, and returns the base address. In the M3U,
     * the entry with length -1 is the live one, relative paths resolve against the list's address,
     * and the second EXTINF line ends in CRLF. The PLS lists one file.
     */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Live One\nlive\n#EXTINF:215,Song\r\nsongs/song.mp3\n");
        serve("/talks.pls", "[playlist]\nFile1=talk.mp3\nTitle1=Talk\nLength1=60\nNumberOfEntries=1\n");
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Each request to this path gets status 200 and the fixed body; a path with no context, such
     * as /gone.m3u, is answered by the server itself with a 404.
     */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void expandReadsTheScreenArraysFetchesRemoteListsAndSaves() throws Exception {
        // One server serves all five managers in turn.
        String base = serve();
        for (Manager m : MANAGERS) {
            // Refilled for each manager, because the error step below overwrites arrays[0][1].
            arrays = new String[][] {
                {"intro.mp3", base + "/radio.m3u", base + "/talks.pls"},
                {"Intro", "Radio", "Talks"}, {"d1", "d2", "d3"}, {"asset", "playlist", "url"}};
            // An empty list whose id the PLAYLIST_EXPANDED broadcast is expected to report.
            m.set.accept(new Playlist.PlaylistExpander("AudioTest/list", "Test").build());
            // Removes the file the previous manager saved, so the exists check below shows that
            // this manager saved it.
            new File(app.getFilesDir(), "x.json").delete();

            Intent expanded = run(m, "EXPAND", "PLAYLIST_EXPANDED", "FILENAME", "x.json");
            assertEquals("AudioTest/list", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist p = m.get.get();
            // Three entries become four: the asset stays one track, the M3U typed "playlist"
            // yields its two entries, and the .pls typed "url" is expanded into its one entry,
            // which keeps the array's description d3.
            assertEquals(4, p.size());
            assertEquals("Intro", p.getItem(0).title);
            assertTrue(p.getItem(0).isAsset());
            assertEquals(base + "/live", p.getUrl(1));
            assertEquals("Live One", p.getItem(1).title);
            assertTrue(p.getItem(1).source.isLive());
            assertEquals(base + "/songs/song.mp3", p.getUrl(2));
            assertEquals("Song", p.getItem(2).title);
            assertTrue(p.getItem(2).isCacheable());
            assertEquals(base + "/talk.mp3", p.getUrl(3));
            assertEquals("Talk", p.getItem(3).title);
            assertEquals("d3", p.getItem(3).description);
            // Because SAVE_AFTER_EXPANDING is set, the manager also sends PLAYLIST_SAVED after
            // expanding, without a separate SAVE intent.
            await(m, "EXPAND", "PLAYLIST_SAVED");
            assertTrue(new File(app.getFilesDir(), "x.json").exists());

            // A list the server does not have: the expansion fails and nothing is kept.
            arrays[0][1] = base + "/gone.m3u";
            new File(app.getFilesDir(), "x.json").delete();
            Intent error = run(m, "EXPAND", "ERROR", "FILENAME", "x.json");
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            // After the failed expansion the manager still holds the list from the successful one.
            assertEquals(p, m.get.get());
            assertFalse(new File(app.getFilesDir(), "x.json").exists());
            assertNull(new Playlist.PlaylistExpander("AudioTest/list", "Test")
                    .addTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build());

            // A cancel before the expansion starts: one CANCELLED_EXPANDING answer (the save after it ends the queue).
            ServiceController<? extends Service> manager = Robolectric.buildService(m.type).create();
            received.clear();
            String[] actions = {"CANCEL", "EXPAND", "SAVE"};
            for (int i = 0; i < actions.length; i++) {
                manager.withIntent(intent(m, actions[i], "FILENAME", "x.json")).startCommand(0, i + 1);
            }
            // SAVE is last in the queue, so its PLAYLIST_SAVED means the CANCEL and the EXPAND
            // have both been handled.
            await(m, "SAVE", "PLAYLIST_SAVED");
            // Exactly one ERROR was broadcast in this round, and it has to be the cancelled
            // expansion's.
            assertEquals(1, received.stream().filter(b -> b.getAction().endsWith("ERROR")).count());
            assertEquals("CANCELLED_EXPANDING", await(m, "EXPAND", "ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }
}
