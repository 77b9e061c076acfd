package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppOpsManager;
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
 * Screen Audio291395 as a user meets it: opened from the launcher's row, with the real AudioService
 * and AudioCacheService bound and every service it starts run as the system would run it. The host
 * part: media durations and tags of the assets (Robolectric's MediaPlayer and retriever play none).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio291395Test {
    private final CacheLoaded cacheLoaded = CacheLoaded.register(RuntimeEnvironment.getApplication());
    private static final String PREFS = "com.lantevel.sholawatsedih.AudioActivity";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private AudioService player;
    private AudioCacheService cache;
    private Audio291395 screen;
    private HttpServer server;
    private int startId;

    @Before
    public void openFromTheLauncher() throws Exception {
        Start.addAssetMediaInfo(60000);
        for (int i = 1; i <= 3; i++) {
            try (AssetFileDescriptor fd = app.getAssets().openFd("Audio291395/tone" + i + ".ogg")) {
                DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Audio291395");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player = bound(AudioService.class, new Intent("com.lantevel.sholawatsedih.audio.action.START", null, app, AudioService.class));
        cache = bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));

        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView rows = (ListView) launcher.findViewById(R.id.list);
        assertEquals("Sholawat 1", rows.getItemAtPosition(0));
        shadowOf(rows).performItemClick(0);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio291395.class, intent).setup().get();
        pump();
    }

    @After
    public void stopServer() {
        slowAnswer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** A running service that answers the screen's bind intent with its own binder. */
    private <T extends Service> T bound(Class<T> type, Intent bindIntent) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        binds.add(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, type),
                controller.get().onBind(bindIntent));
        return controller.get();
    }

    /**
     * Hands each started service intent to its service, as the system does, and runs the main
     * looper. Robolectric lists bind intents among the started ones: those start nothing.
     */
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (binds.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds (services and tasks work on their own threads). */
    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private MenuItem item(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int position, int group) throws Exception {
        assertTrue(screen.onContextItemSelected(item(contextMenu(position), group)));
        pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    private String prefs(String key) {
        return app.getSharedPreferences(PREFS, 0).getString(key, null);
    }

    /** Hands the screen a playlist as its manager does after a LOAD (PLAYLIST_LOADED). */
    private void handOver(String[] files, String[] titles, String[] types) throws Exception {
        Audio291395_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio291395/handed", "Handed")
                .addTracks(files, titles, titles, types).build());
        app.sendBroadcast(new Intent("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        pump();
    }

    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, slow ? 0 : 4000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[4000]);
                body.flush();
                if (slow) {
                    slowAnswer.await(10, TimeUnit.SECONDS);
                    body.write(new byte[4000]);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void listShowsTheTracksWithTheBannerAndUpReturnsToTheLauncher() {
        assertEquals("Sholawat 1", screen.getSupportActionBar().getTitle());
        for (int i = 0; i < 3; i++) {
            assertEquals("Tone " + (i + 1), rowText(i, android.R.id.text1));
        }
        assertEquals("A second of A4 (440 Hz)", rowText(0, android.R.id.text2));
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowThePlayerAndTheSeekBar() throws Exception {
        row(1).performClick();
        pump();
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals("Tone 2", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(row(1).isActivated());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30, player.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndStop() throws Exception {
        screen.findViewById(R.id.play).performClick();
        pump();
        assertEquals("Tone 1", text(R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        pump();
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertTrue(visible(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(visible(R.id.time_current));
        screen.findViewById(R.id.play).performClick();
        pump();
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertTrue(visible(R.id.time_current));

        screen.findViewById(R.id.next).performClick();
        pump();
        assertEquals("Tone 2", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        pump();
        assertEquals("Tone 1", text(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRemembered() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs("REPEAT_MODE"));
        }
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        menu(R.id.shuffle_mode_on);

        // A screen opened later shows the stored modes in its menu.
        Audio291395 again = Robolectric.buildActivity(Audio291395.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Menu options = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() throws Exception {
        // The tracks are assets: the list is not expandable, so the menu offers no refresh.
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNull(options.findItem(R.id.refresh));
        assertNotNull(options.findItem(R.id.share));
        File saved = new File(app.getFilesDir(), "Audio291395_playlist.json");
        assertFalse(saved.exists());

        menu(R.id.refresh);
        until(() -> saved.exists() && Audio291395_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone 3", rowText(2, android.R.id.text1));
    }

    @Test
    public void trackInfoForAStreamWhoseServerDoesNotAnswerAndForAnAssetTrack() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        handOver(new String[]{"http://127.0.0.1:" + closed.getLocalPort() + "/live", "tone1.ogg"},
                new String[]{"Live", "Tone 1"}, new String[]{"stream", "asset"});
        // Stream first: Robolectric's showDialog calls onPrepareDialog only for a new dialog, and
        // only the asset path rebuilds dialog 2 (Android prepares it on every show).
        choose(0, 6);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertFalse(info.isShowing());

        choose(1, 6);
        until(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog asset = ShadowDialog.getLatestDialog();
        String[] expected = {"Tone 1", "Placeholder", "Audio291395", "2024", "Tone 1"};
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) asset.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAfterThePermissionStepsButNotALiveStream() throws Exception {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        choose(1, 2);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        choose(2, 3);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        handOver(new String[]{"http://127.0.0.1:1/live"}, new String[]{"Live"}, new String[]{"stream"});
        choose(0, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void shareATrackAndShareNowPlaying() throws Exception {
        choose(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 3", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.share);
        assertEquals("Listening to Sholawat Sedih", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        pump();
        menu(R.id.share);
        assertEquals("Listening to Tone 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void remoteTrackDownloadDownloadAndPlayCancelAndDeleteFromTheContextMenu() throws Exception {
        String base = serve();
        String song = base + "/song.mp3";
        String slow = base + "/slow.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        handOver(new String[]{song, slow}, new String[]{"Song", "Slow"}, new String[]{"url", "url"});
        ContextMenu menu = contextMenu(0);
        for (int group : new int[]{11, 12, 13, 19, 14}) {
            assertNotNull(item(menu, group));
        }

        until(cacheLoaded::done);
        choose(0, 12);
        until(() -> cache.isCached(song));
        assertTrue(new File(cache.getItemPath(song)).exists());
        assertEquals(AudioService.PlayerState.Stopped, player.getState());

        choose(1, 12);
        until(() -> cache.getItemStatus(slow) == CacheItem.Status.DOWNLOADING);
        choose(1, 13);
        slowAnswer.countDown();
        until(() -> cache.getItemStatus(slow) == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getItemPath(slow)).exists());

        choose(0, 19);
        until(() -> !cache.isCached(song));
        assertFalse(new File(cache.getItemPath(song)).exists());

        choose(0, 11);
        until(() -> cache.isCached(song) && player.isPlaying());
        assertEquals(song, player.getCurrentItem().uri);
        assertEquals("Song", text(R.id.track_title));
        assertNotNull(item(contextMenu(0), 16));
    }
}
