package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Screen Audio291405 as a user meets it: opened from its launcher row, with AudioService and
 * AudioCacheService bound and every started service run as the system runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio291405Test {
    private final CacheLoaded cacheLoaded = CacheLoaded.register(RuntimeEnvironment.getApplication());
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    // The running instance of each service, as the system keeps it.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Robolectric also lists a bound intent as started; the system does not start a service for it.
    private final List<Intent> binds = new ArrayList<>();
    private int startId;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio291405> visit;
    private Audio291405 screen;
    private HttpServer server;
    // While closed, the server sends half of /song.mp3 and waits.
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private String song;
    private String live;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Start.addAssetMediaInfo(60000);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            CountDownLatch wait = gate;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SONG);
                body.flush();
                wait.await(10, TimeUnit.SECONDS);
                body.write(SONG);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A stream whose server does not answer: nothing listens on its port.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            live = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        }
        player = bind(AudioService.class, new Intent("com.lantevel.sholawatsedih.audio.action.START", null, app, AudioService.class));
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    private <T extends Service> T bind(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), controller);
        binds.add(intent);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        return type.cast(((ServiceBinder) binder).serviceRef.get());
    }

    /** Taps the screen's launcher row, closes the interstitial and starts the screen it opens. */
    private void open() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView rows = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if ("Sholawat 3".equals(rows.getItemAtPosition(i))) {
                shadowOf(rows).performItemClick(i);
            }
        }
        ArrayList<View> close = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        idle();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        visit = Robolectric.buildActivity(Audio291405.class, intent).setup();
        screen = visit.get();
        idle();
    }

    /** Runs the started services and the main looper until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private void idle() throws Exception {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (bound(intent)) {
                    continue;
                }
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Hands the screen a list as its manager does after a LOAD: an asset, a remote file and a live stream. */
    private void handPlaylist() throws Exception {
        Audio291405_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio291405/playlist_774148_674900_291405", "Sholawat 3")
                .addTracks(new String[]{"tone1.ogg", song, live}, new String[]{"Tone A", "Song", "Live"},
                        new String[]{"A tone", "A song", "A stream"}, new String[]{"asset", "url", "stream"}).build());
        app.sendBroadcast(new Intent("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    private boolean bound(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherWithItsTracksTheBannerAndUpBack() throws Exception {
        open();

        assertEquals("Sholawat 3", screen.getSupportActionBar().getTitle());
        RecyclerView list = list();
        assertEquals(3, list.getChildCount());
        assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText());
        assertEquals("A 659 Hz tone, one second", ((TextView) list.getChildAt(2).findViewById(android.R.id.text2)).getText());
        LinearLayout ads = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void tappingATrackPlaysItAndTheTitleButtonsAndTimeFollowThePlayer() throws Exception {
        open();
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));

        list().getChildAt(1).performClick();
        idle();

        assertTrue(player.isPlaying());
        assertEquals("Tone C sharp", player.getCurrentItem().title);
        assertEquals("Tone C sharp", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("1:00", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void playPausePreviousNextStopAndSeek() throws Exception {
        open();
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Tone A", player.getCurrentItem().title);

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(player.isPlaying());

        click(R.id.next);
        assertEquals("Tone C sharp", player.getCurrentItem().title);
        assertEquals("Tone C sharp", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, player.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        choose(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aRowsContextMenuPlaysThenPausesRestartsAndStopsTheCurrentRow() throws Exception {
        open();
        pick(2, "Play");
        assertEquals("Tone E", player.getCurrentItem().title);
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play", titles(1));
        assertEquals("Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Play, Pause, Stop, Play from the start", titles(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        pick(2, "Play from the start");
        assertEquals(0, player.getPosition() / 1000);
        pick(2, "Pause");
        assertTrue(player.isPaused());
        // The paused time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        pick(2, "Stop");
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    /** The options menu as the toolbar shows it, prepared as when the user opens it. */
    private Menu menu() throws Exception {
        screen.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    // The shuffle items report false (the screen passes them on to its base class).
    private void choose(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRememberedInPreferences() throws Exception {
        open();
        SharedPreferences modes = app.getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

        choose(R.id.shuffle_mode_off);
        choose(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        // The next visit starts with the stored modes.
        visit.pause().stop().destroy();
        open();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() throws Exception {
        open();
        // Its tracks are assets: the list is built at once and cannot be expanded, so no refresh item.
        assertNull(menu().findItem(R.id.refresh));
        File saved = new File(app.getFilesDir(), "Audio291405_playlist.json");
        assertFalse(saved.exists());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> saved.exists() && Audio291405_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);

        Playlist expanded = Audio291405_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Audio291405", expanded.folder);
        assertEquals("Tone E", expanded.getItem(2).title);
        assertEquals(3, list().getAdapter().getItemCount());
        assertSame(expanded, player.getPlaylist());
    }

    /** The row's context menu, built as a long press builds it. */
    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private String titles(int row) {
        ContextMenuBuilder menu = contextMenu(row);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    /** Picks the entry with that title from the row's context menu. */
    private void pick(int row, String title) throws Exception {
        ContextMenuBuilder menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                idle();
                return;
            }
        }
        fail("no " + title);
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAfterThePermissionStepsButNotALiveStream() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        pick(0, "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.lantevel.sholawatsedih", settings.intent.getDataString());
        // The user allows it; then the storage permission is asked for and granted.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions held, the other two go straight to SetRingtoneService.
        pick(1, "Set as notification sound");
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        pick(2, "Set as alarm sound");
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        handPlaylist();
        pick(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** Dialog 2 once it shows: "title|artist|album|year|shoutcast|description", "-" for a hidden field. */
    private String trackInfo() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder fields = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView field = (TextView) dialog.findViewById(id);
            fields.append('|').append(field.getVisibility() == View.VISIBLE ? field.getText() : "-");
        }
        return fields.toString();
    }

    @Test
    public void trackInfoOfAStreamWhoseServerDoesNotAnswerAndOfAnAssetTrack() throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio291405/tone1.ogg")) {
            DataSource tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Tones");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Audio291405 Samples");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        open();
        handPlaylist();
        pick(2, "Track info");
        assertEquals("Live|-|-|-|-|A stream", trackInfo());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Asset second: Robolectric's showDialog prepares a dialog only when it creates it, and the
        // asset path rebuilds dialog 2 (the stream path reuses it).
        pick(0, "Track info");
        assertEquals("Tone A|Placeholder Tones|Audio291405 Samples|2024|-|A tone", trackInfo());
    }

    @Test
    public void theProgressDialogWithNoLookupPendingClosesWithAMessage() throws Exception {
        open();
        // As after a recreation that lost the lookup (the posted runnable used to be empty).
        screen.showDialog(3);
        idle();
        // Removed (Robolectric's removeDialog forgets a dialog without dismissing it).
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareATrackAndShareNowPlaying() throws Exception {
        open();
        pick(2, "Share");
        assertEquals("Listening to Tone E", shared());
        choose(R.id.share);
        assertEquals("Listening to Sholawat Sedih", shared());

        list().getChildAt(1).performClick();
        idle();
        choose(R.id.share);
        assertEquals("Listening to Tone C sharp", shared());

        handPlaylist();
        pick(1, "Share");
        assertEquals("Listening to Song " + song, shared());
    }

    @Test
    public void downloadDeleteCancelAndDownloadAndPlayARemoteTrackFromItsContextMenu() throws Exception {
        open();
        await(cacheLoaded::done);
        handPlaylist();
        pick(1, "Download");
        await(() -> cache.isCached(song));
        File copy = new File(cache.getItemPath(song));
        assertEquals(2 * SONG.length, copy.length());
        assertFalse(player.isPlaying());

        pick(1, "Delete downloaded file");
        await(() -> !copy.exists() && !cache.isCached(song));

        gate = new CountDownLatch(1);
        pick(1, "Download and play");
        await(() -> cache.getItemStatus(song) == CacheItem.Status.DOWNLOADING);
        pick(1, "Cancel download");
        // The downloader sees the cancel at its next read: the server goes on sending.
        gate.countDown();
        await(() -> cache.getItemStatus(song) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(song));
        assertFalse(player.isPlaying());

        pick(1, "Download and play");
        await(() -> player.isPlaying());
        assertTrue(cache.isCached(song));
        assertEquals("Song", player.getCurrentItem().title);
        assertEquals("Song", text(R.id.track_title));
    }

    @Test
    public void whenTheCacheLoadsOnAReturnVisitTheTrackStillPlayingIsMarkedPlaying() throws Exception {
        open();
        list().getChildAt(0).performClick();
        idle();
        visit.pause().stop().destroy();
        // Its last client gone, the system destroys the cache service (which saves the cache).
        services.remove(AudioCacheService.class.getName()).destroy();
        idle();
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));

        open();
        await(() -> cache.getItemStatus("tone1.ogg") == CacheItem.Status.PLAYING);
    }
}
