/*
 * The shared base for the screen tests. It opens a screen the way a user reaches it, from its
 * launcher row, with AudioService and AudioCacheService built and bound. pump hands every service
 * intent the screen starts to an instance kept in services. Tests work the screen through its
 * views, menus and dialogs, and they wait with await, which pumps and polls because services,
 * downloads and tasks finish on other threads. A local HTTP server, started the first time url is
 * called, serves audio that stalls halfway while gate is closed, so a download can be caught and
 * cancelled. The job methods each check one behaviour against the subclass's row and tones.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * What the screen tests share. Each screen as a user meets it: opened from its launcher row, with
 * the real AudioService and AudioCacheService bound and every service it starts run as the system
 * runs it; its views, menus and dialogs worked as a user works them. The host part: media durations
 * and tags of the assets (Start.addAssetMediaInfo) and a local HTTP server for remote tracks.
 * The screens do the same jobs: the checks of a job they share are here, one method each.
 */
@RunWith(RobolectricTestRunner.class)
abstract class ScreenHarness<A extends AndromoActivity> {
    /**
     * Half of each served audio body: every answer sends it twice, so a finished download is
     * 40,000 bytes long.
     */
    private static final byte[] HALF = new byte[20000];

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> type;
    private final int row;
    /**
     * Media length in ms, given to the assets through Start.addAssetMediaInfo and to each served
     * url; the screen's total time and the seek bar's maximum must equal it.
     */
    private final int duration;
    /**
     * The static setter of the screen's playlist manager; handOver puts a list there before
     * broadcasting PLAYLIST_LOADED.
     */
    private final Consumer<Playlist> manager;
    /**
     * Track titles in row order; the shared checks read tones[2], so three are expected.
     */
    private final String[] tones;
    // The running instance of each service, as the system keeps it.
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Robolectric also lists a bind as a started service; the system starts nothing for it.
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Service intents the screen started, bind intents excluded, in start order; setsTheSound
     * counts and then clears them.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Rises with each start, so every startCommand gets a new id, as the system gives one.
     */
    private int startId;
    AudioService player;
    AudioCacheService cache;
    /**
     * The current visit's controller and its activity; every open replaces both.
     */
    ActivityController<? extends A> visit;
    A screen;
    // A stream whose server does not answer: nothing listens on its port.
    private String live;
    // While closed, the server sends half of each answer and waits.
    private volatile CountDownLatch gate = new CountDownLatch(0);
    // The cache's LOADED replaces its map: downloads start only after it, as a user's would.
    private volatile boolean cacheLoaded;
    /**
     * Null until url first needs a remote track.
     */
    private HttpServer server;

    /**
     * The screen of launcher row "Sholawat row", its assets playing for duration ms, the setter its
     * playlist manager keeps a loaded list with, and the titles of its three tracks.
     */
    ScreenHarness(Class<A> type, int row, int duration, Consumer<Playlist> manager, String... tones) {
        this.type = type;
        this.row = row;
        this.duration = duration;
        this.manager = manager;
        this.tones = tones;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // Registered before any screen or service opens, so every asset prepares with this length.
        Start.addAssetMediaInfo(duration);
        // External storage is reported as mounted for everything the screens and services check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The player is built from its START intent and bound, so the screen's bindService
        // receives this instance's binder.
        player = bind(AudioService.class, new Intent("com.lantevel.sholawatsedih.audio.action.START", null, app, AudioService.class));
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        IntentFilter loaded = new IntentFilter("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED");
        // The filter carries the default category, so a LOADED broadcast sent with it still
        // matches.
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheLoaded = true;
            }
        }, loaded);
        // Binds a free port only to learn its number; the socket closes at the end of the try, so
        // a connection to live is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            live = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        }
        // Opened last, because the screen binds to the services once it starts.
        open();
    }

    @After
    public void stopTheServer() {
        // Releases any handler still waiting on a closed gate before the server stops.
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** A running service that answers the screen's bind intent with its own binder. */
    <T extends Service> T bind(Class<T> service, Intent intent) {
        // Created but not started; stored under its class name so that pump sends later start
        // intents to this same instance.
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        services.put(service.getName(), controller);
        // Recorded so that pump can skip the bind intent when Robolectric also lists it as a
        // start.
        binds.add(intent);
        // Whenever the app binds with an intent equal to this one, Robolectric hands back the
        // binder from this instance's onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller.get().onBind(intent));
        return controller.get();
    }

    /** Runs the main looper and hands each started service intent to its service (created on its first). */
    void pump() {
        // Runs work the screen has posted, which may include startService calls.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a start that repeats a bind intent is skipped.
            if (binds.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            started.add(intent);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // The first start of a class that was not bound builds and creates it by name; later
            // starts reuse that instance.
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // After each start the looper is idled, so what the service posts (broadcasts, further
            // starts) runs before the next intent is taken.
            controller.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Pumps until the condition holds (services, tasks and downloads work on their own threads), then
     * once more: what a worker posted before the condition came true (a broadcast) is delivered.
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with 10 ms of sleep each, so at least 10 s before the wait fails.
        for (int i = 0; i < 1000; i++) {
            pump();
            if (condition.getAsBoolean()) {
                pump();
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    void elapse(long ms) {
        // Moves the looper's clock forward by ms and runs the delayed posts that fall due, such as
        // progress updates and blinking; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void open() {
        open(type, null);
    }

    /** Taps the screen's launcher row, closes the interstitial and starts what the row opens (as that class). */
    void open(Class<? extends A> as, Bundle savedState) {
        // The launcher lists its rows as "Sholawat n", so row n is at list position n - 1.
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView rows = (ListView) launcher.findViewById(R.id.list);
        assertEquals("Sholawat " + row, rows.getItemAtPosition(row - 1));
        shadowOf(rows).performItemClick(row - 1);
        ArrayList<View> close = new ArrayList<>();
        // The row tap shows a dialog with a Close button; the first view with that text is
        // clicked, and the test fails if there is none.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        pump();
        // The launcher must have started the subclass's screen type, but the activity is built as
        // as, which may be a subclass of that type.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        visit = Robolectric.buildActivity(as, intent);
        // setup runs the screen through create, start, resume and visible; with a bundle, it is
        // restored from that saved state.
        screen = (savedState == null ? visit.setup() : visit.setup(savedState)).get();
        pump();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String text(int id) {
        return text(screen.findViewById(id));
    }

    int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** The time as the screen shows it. */
    private static String clock(long ms) {
        // Minutes, then seconds with two digits: 215,000 ms gives "3:35" and 600 ms gives "0:00".
        return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private String mode(String key) {
        // The preferences where the screen stores shuffle and repeat by enum name; 0 is
        // MODE_PRIVATE.
        return app.getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", 0).getString(key, null);
    }

    /** The track list, laid out on a phone-sized screen. */
    RecyclerView list() {
        // Measured and laid out at exactly 480 × 800 so the layout manager creates row views;
        // findViewByPosition returns null for a row that was not laid out.
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    View row(int position) {
        return list().getLayoutManager().findViewByPosition(position);
    }

    private String rowText(int position, int id) {
        return text(row(position).findViewById(id));
    }

    void tap(int position) {
        row(position).performClick();
        pump();
    }

    /** The toolbar's options menu as the user opens it: built once, prepared each time. */
    Menu options() {
        // The toolbar's menu stays empty until the screen builds it, so the first call asks for it
        // through invalidateOptionsMenu and a pump; every call then prepares it, setting checks
        // and visibility as a real open would.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        if (menu.size() == 0) {
            screen.invalidateOptionsMenu();
            pump();
        }
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void menu(int id) {
        options().performIdentifierAction(id, 0);
        pump();
    }

    /** The row's context menu as a long press shows it (closed again). */
    private List<MenuItem> contextMenu(int position) {
        // The long press must be handled. Robolectric shows the context menu as a platform
        // AlertDialog whose list items are the MenuItems themselves.
        assertTrue(row(position).performLongClick());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            items.add((MenuItem) dialog.getListView().getItemAtPosition(i));
        }
        // Dismissed, so the next dialog a test looks for is a newer one.
        dialog.dismiss();
        return items;
    }

    List<String> titles(int position) {
        List<String> titles = new ArrayList<>();
        contextMenu(position).forEach(item -> titles.add(item.getTitle().toString()));
        return titles;
    }

    /** Long-presses the row and picks the entry with that title: the screen handles it. */
    void pick(int position, String title) {
        for (MenuItem item : contextMenu(position)) {
            if (title.contentEquals(item.getTitle())) {
                // The item is given to the screen as a context-menu selection, and the screen must
                // report it handled.
                assertTrue(screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item));
                pump();
                return;
            }
        }
        fail("no " + title);
    }

    /**
     * Presses the positive button of the latest dialog, which must be a support-library
     * AlertDialog, then pumps whatever the press starts.
     */
    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    /**
     * The row's track info once its dialog shows, closed with OK:
     * "title|artist|album|year|shoutcast heading|shoutcast|description", "-" for a field that is gone.
     */
    String trackInfo(int position) throws InterruptedException {
        pick(position, "Track info");
        // The context menu just dismissed was a platform AlertDialog, so only the info dialog can
        // satisfy this; await pumps until that dialog shows.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringJoiner fields = new StringJoiner("|");
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_text, R.id.description_text}) {
            View field = dialog.findViewById(id);
            // A VISIBLE field gives its text, a GONE field gives "-", and an INVISIBLE field gives
            // "hidden".
            fields.add(field.getVisibility() == View.VISIBLE ? text(field) : field.getVisibility() == View.GONE ? "-" : "hidden");
        }
        ok();
        assertFalse(dialog.isShowing());
        return fields.toString();
    }

    private String sharedText() {
        // Takes the next started activity, so each call reads the next share in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Hands the screen a list as its manager does after a LOAD: tracks as type, uri, title (described "About title"). */
    private void handOver(String... tracks) {
        // Three strings per track: ("stream", live, "Live", "asset", "tone1.ogg", "Tone") gives
        // two tracks; one or two leftover strings are dropped.
        int count = tracks.length / 3;
        String[] types = new String[count];
        String[] uris = new String[count];
        String[] titles = new String[count];
        String[] descriptions = new String[count];
        for (int i = 0; i < count; i++) {
            types[i] = tracks[3 * i];
            uris[i] = tracks[3 * i + 1];
            titles[i] = tracks[3 * i + 2];
            descriptions[i] = "About " + titles[i];
        }
        // The list id is "<screen class>/handed", and the same simple name forms the manager
        // broadcast the screen listens for.
        String folder = type.getSimpleName();
        manager.accept(new Playlist.PlaylistExpander(folder + "/handed", "Handed").addTracks(uris, titles, descriptions, types).build());
        // The screen reacts to PLAYLIST_LOADED by taking the list the manager holds, so the setter
        // above must run first.
        app.sendBroadcast(new Intent("com.lantevel.sholawatsedih." + folder + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        pump();
    }

    /** A remote track on the local server (started on first use), playing for duration ms. */
    private String url(String path) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Each answer reads gate when it starts, so a later gate does not affect it. It
                // sends HALF and flushes so the client sees progress, waits up to 10 s (and
                // carries on when the wait times out), then sends the rest of the declared 40,000
                // bytes.
                CountDownLatch wait = gate;
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 2 * HALF.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(HALF);
                    body.flush();
                    wait.await(10, TimeUnit.SECONDS);
                    body.write(HALF);
                } catch (InterruptedException e) {
                    // Wrapped, because a handler may throw only IOException.
                    throw new IOException(e);
                }
            });
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Gives the shadow media player a length for this address; without it the shadow has no
        // information for this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return url;
    }

    /** The file the playlist manager saves an expanded list to. */
    File savedList() {
        // Named "<screen class>_playlist.json", in the app's files directory.
        return new File(app.getFilesDir(), type.getSimpleName() + "_playlist.json");
    }

    /**
     * Waits for the manager (its status, its list) to save the list a refresh expanded: the screen
     * shows it (no spinner), the player has it, the saved file holds it.
     */
    void savesTheExpandedList(Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> expanded) throws Exception {
        File file = savedList();
        // Waits until the file exists and the status function, applied to the screen as its
        // context, returns SAVED.
        await(() -> file.exists() && status.apply(screen) == PlaylistStatus.SAVED);
        Playlist list = expanded.get();
        assertEquals(tones.length, list.size());
        assertEquals(type.getSimpleName(), list.folder);
        assertEquals(tones[2], list.getItem(2).title);
        // The player must hold this very object, not a copy.
        assertSame(list, player.getPlaylist());
        assertEquals(tones.length, list().getAdapter().getItemCount());
        assertEquals(tones[2], rowText(2, android.R.id.text1));
        MenuItem refresh = options().findItem(R.id.refresh);
        // The refresh item is either absent or has no action view, so the progress spinner is
        // gone.
        assertTrue(refresh == null || MenuItemCompat.getActionView(refresh) == null);
        // Reads the saved file again with a new loader, to show that the file itself holds the
        // expanded list.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file.getName());
        assertEquals(tones[2], loader.getPlaylist(app).getItem(2).title);
    }

    // The jobs the screens share.

    /** Opened from the launcher: its title, its tracks (row described with description), the banner; Up goes back. */
    void showsItsTracksAndBannerAndUpReturns(int described, String description) {
        assertEquals("Sholawat " + row, screen.getSupportActionBar().getTitle());
        assertEquals("Sholawat " + row, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(tones.length, list().getAdapter().getItemCount());
        // All rows are laid out at once, and row(tones.length) confirms that no row follows the
        // last one.
        assertEquals(tones.length, list().getChildCount());
        for (int i = 0; i < tones.length; i++) {
            assertEquals(tones[i], rowText(i, android.R.id.text1));
        }
        assertNull(row(tones.length));
        assertEquals(description, rowText(described, android.R.id.text2));
        // Assets only: nothing to expand, no refresh item.
        Menu menu = options();
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));
        // The banner layout holds exactly one child, whose text is "Ad".
        LinearLayout ads = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals(1, ads.getChildCount());
        assertEquals("Ad", text(ads.getChildAt(0)));

        // Up starts the launcher and finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Tapping the second row plays its track; the title, the buttons, the time and the seek bar follow (ms later). */
    void tappingATrackPlaysIt(long ms) {
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        tap(1);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertTrue(player.isPlaying());
        assertEquals(tones[1], player.getCurrentItem().title);
        assertEquals(tones[1], text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The total time is shown in clock form, and the seek bar's maximum is the media length in
        // ms.
        assertEquals(clock(duration), text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(duration, seekBar.getMax());
        assertTrue(row(1).isActivated());
        // Moving the looper clock runs the screen's progress updates; the time and the seek bar
        // are compared only to the whole second.
        elapse(ms);
        assertEquals(clock(ms), text(R.id.time_current));
        assertEquals(ms / 1000, seekBar.getProgress() / 1000);
    }

    /** The seek bar moved by the user moves the player and the time. */
    void seeks(int ms) {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener with fromUser true, as a drag does; the player must then
        // be within 100 ms of ms and in the same second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
        pump();
        assertEquals(ms / 1000, player.getPosition() / 1000);
        assertEquals(ms, player.getPosition(), 100);
        assertEquals(clock(ms), text(R.id.time_current));
    }

    private void assertStopped() {
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    /** The control buttons: play, pause (the time blinks), previous, next, a seek, stop (menu and button). */
    void controlButtons(int seekMs) {
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(tones[0], player.getCurrentItem().title);
        assertEquals(tones[0], text(R.id.track_title));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // After 600 ms on the looper clock, the paused time is in the hidden phase of its blink,
        // and it shows again once play resumes.
        elapse(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        assertEquals(tones[1], player.getCurrentItem().title);
        assertEquals(tones[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(tones[0], player.getCurrentItem().title);
        assertEquals(tones[0], text(R.id.track_title));
        assertTrue(player.isPlaying());

        seeks(seekMs);
        // Stopped once from the menu and once from the button; both must clear the title and the
        // time and bring back the play button.
        menu(R.id.stop);
        assertStopped();
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.stop);
        assertStopped();
    }

    private void assertModes(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, int shuffleItem, int repeatItem) {
        assertEquals(shuffle.name(), mode("PLAYLIST_MODE"));
        assertEquals(repeat.name(), mode("REPEAT_MODE"));
        assertEquals(shuffle, player.getShuffleMode());
        assertEquals(repeat, player.getRepeatMode());
        Menu menu = options();
        assertTrue(menu.findItem(shuffleItem).isChecked());
        assertTrue(menu.findItem(repeatItem).isChecked());
    }

    /**
     * Shuffle and repeat from the indicators (with a message each) and from the menu: stored, handed
     * to the player, checked in the menu, and so again on a later visit.
     */
    void shuffleAndRepeatAreRemembered() {
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Each click on the repeat indicator moves one step, from one track to all tracks to off,
        // with its toast, its stored name, the player's mode and the checked menu item.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), mode("REPEAT_MODE"));
            assertEquals(modes[i], player.getRepeatMode());
            assertTrue(options().findItem(items[i]).isChecked());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF, R.id.shuffle_mode_on, R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, R.id.shuffle_mode_off, R.id.repeat_mode_off);
        menu(R.id.repeat_mode_all);
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, R.id.shuffle_mode_off, R.id.repeat_mode_all);
        // Playing on past the last track starts the list over.
        tap(2);
        click(R.id.next);
        assertEquals(rowText(0, android.R.id.text1), text(R.id.track_title));

        menu(R.id.shuffle_mode_on);
        // The visit is closed completely and a new one opened, so the modes must come back from
        // the preferences.
        visit.pause().stop().destroy();
        open();
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, R.id.shuffle_mode_on, R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, R.id.shuffle_mode_off, R.id.repeat_mode_single);
        visit.pause().stop().destroy();
        open();
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, R.id.shuffle_mode_off, R.id.repeat_mode_single);
        menu(R.id.repeat_mode_off);
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, R.id.shuffle_mode_off, R.id.repeat_mode_off);
    }

    /**
     * Track info of a live stream whose server does not answer (first: Robolectric's showDialog
     * prepares a managed dialog only when it creates it, and only the asset path rebuilds dialog 2),
     * then of an asset with its tags.
     */
    void trackInfoOfAStreamAndOfAnAsset() throws InterruptedException {
        // Puts in a two-track list in place of the screen's own, with the stream first.
        handOver("stream", live, "Live", "asset", "tone1.ogg", "Tone");
        assertEquals("Live|-|-|-|-|-|About Live", trackInfo(0));
        assertEquals("Tone|Placeholder|" + type.getSimpleName() + "|2024|-|-|About Tone", trackInfo(1));
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid: MODE_ERRORED refuses it and
        // MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The one service start since started was cleared: SetRingtoneService with the row's asset; then the sound is set. */
    private void setsTheSound(int position, int soundType) throws InterruptedException {
        // Delivers any pending starts; exactly one service must have started since started was
        // last cleared.
        pump();
        assertEquals(1, started.size());
        Intent request = started.get(0);
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        AudioItem item = request.getParcelableExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_ITEM");
        assertEquals("tone" + (position + 1) + ".ogg", item.uri);
        assertEquals(type.getSimpleName(), request.getStringExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(soundType, request.getIntExtra("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_TYPE", 0));
        // SetRingtoneService sets the sound off the main thread, so this waits until the default
        // uri of that type is set.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, soundType) != null);
        started.clear();
    }

    /**
     * Set as ringtone after the permission steps (a confirmation, the write-settings screen where the
     * user allows it, then the storage permission); with both held, notification and alarm sound go
     * straight to SetRingtoneService; a live stream cannot be the alarm sound.
     */
    void setsSoundsAfterThePermissionSteps() throws InterruptedException {
        // Without write-settings access, "Set as ringtone" first shows a confirmation with the
        // permission request message.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(0, "Set as ringtone");
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        ok();
        // OK opens the write-settings screen for this package, expecting a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.lantevel.sholawatsedih", settings.getDataString());
        // Access is allowed before the result comes back, as if the user had switched it on; the
        // screen then asks for storage with request code 1.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing may start before the storage request is answered.
        started.clear();
        pump();
        assertTrue(started.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the shadow and the result is delivered; only then does the
        // ringtone of row 0 get set.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        setsTheSound(0, RingtoneManager.TYPE_RINGTONE);

        // With both permissions held, these entries start the service with no prompts.
        pick(1, "Set as notification sound");
        setsTheSound(1, RingtoneManager.TYPE_NOTIFICATION);
        pick(2, "Set as alarm sound");
        setsTheSound(2, RingtoneManager.TYPE_ALARM);

        // A list holding only the live stream: "Set as alarm sound" is refused with a toast and
        // starts no service.
        handOver("stream", live, "Live");
        started.clear();
        pick(0, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(started.isEmpty());
    }

    /** Share from a row's context menu and from the menu (what plays, else the app), for a remote track with its address. */
    void sharesTracksAndNowPlaying() throws IOException {
        // With nothing playing, the menu's share names the app.
        menu(R.id.share);
        assertEquals("Listening to Sholawat Sedih", sharedText());
        for (int i = 0; i < tones.length; i++) {
            pick(i, "Share");
            assertEquals("Listening to " + tones[i], sharedText());
        }
        // While each track plays, the menu's share names that track.
        for (int i = 0; i < tones.length; i++) {
            tap(i);
            menu(R.id.share);
            assertEquals("Listening to " + tones[i], sharedText());
        }
        // Sharing a remote track adds its address after the title.
        String song = url("/song.mp3");
        handOver("url", song, "Song");
        pick(0, "Share");
        assertEquals("Listening to Song " + song, sharedText());
    }

    private void cancelsADownload(int position, String uri, String entry) throws InterruptedException {
        // A new closed gate: the server stalls after the first half, so the download stays in
        // DOWNLOADING long enough to be cancelled.
        gate = new CountDownLatch(1);
        pick(position, entry);
        await(() -> cache.getItemStatus(uri) == CacheItem.Status.DOWNLOADING);
        pick(position, "Cancel download");
        // The downloader sees the cancel at its next read: the server goes on sending.
        gate.countDown();
        await(() -> cache.getItemStatus(uri) == CacheItem.Status.CANCELLED);
        // After the cancel the track is not cached, its partial file is removed, and nothing
        // plays, even after "Download and play".
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(player.isPlaying());
    }

    /**
     * The cache entries of a remote track's context menu (none for an asset or a stream): download,
     * delete the file, cancel a download and a download-and-play, download and play, pause.
     */
    void downloadsFromTheContextMenu() throws Exception {
        String song = url("/song.mp3");
        String slow = url("/slow.mp3");
        // Waits for the cache's LOADED first.
        await(() -> cacheLoaded);
        // Four rows: an asset, two remote files and a live stream.
        handOver("asset", "tone1.ogg", "Tone", "url", song, "Song", "url", slow, "Slow", "stream", live, "Live");
        assertFalse(titles(0).contains("Download"));
        assertFalse(titles(3).contains("Download"));
        // Only a remote file row gets the cache entries.
        assertTrue(titles(1).containsAll(Arrays.asList("Download and play", "Download", "Cancel download", "Delete downloaded file", "Play")));

        // The gate is open (count 0) here, so the server sends the whole body, and a plain
        // Download must not start playback.
        pick(1, "Download");
        await(() -> cache.isCached(song));
        File file = new File(cache.getItemPath(song));
        assertEquals(2 * HALF.length, file.length());
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertFalse(player.isPlaying());
        pick(1, "Delete downloaded file");
        await(() -> !cache.isCached(song) && !file.exists());

        // Both entries are cancelled in turn, on the same slow track.
        cancelsADownload(2, slow, "Download");
        cancelsADownload(2, slow, "Download and play");

        // Plays the song once it is cached, and its title appears on the screen.
        pick(1, "Download and play");
        await(() -> cache.isCached(song) && player.isPlaying());
        assertEquals(song, player.getCurrentItem().uri);
        assertEquals("Song", player.getCurrentItem().title);
        assertEquals("Song", text(R.id.track_title));
        assertEquals(2 * HALF.length, file.length());
        assertTrue(cache.getItem(song).done);
        // While the song plays, its context menu offers Pause.
        assertTrue(titles(1).contains("Pause"));
        pick(1, "Pause");
        assertTrue(player.isPaused());

        // Deleting the file also clears the item's done flag.
        pick(1, "Delete downloaded file");
        await(() -> !file.exists() && !cache.getItem(song).done);
    }
}
