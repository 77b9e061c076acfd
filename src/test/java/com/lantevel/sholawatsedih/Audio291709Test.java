package com.lantevel.sholawatsedih;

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
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
 * Screen Audio291709 as a user meets it: opened from its launcher row, AudioService and
 * AudioCacheService bound, every started service run as the system runs it, remote tracks on a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio291709Test {
    private final CacheLoaded cacheLoaded = CacheLoaded.register(RuntimeEnvironment.getApplication());
    private static final String TITLE = "Sholawat 4";
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    // The running instance of each service, as the system keeps it.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Robolectric also lists a bind as a started service; the system starts nothing for it.
    private final List<Intent> binds = new ArrayList<>();
    private int startId;
    private AudioService player;
    private AudioCacheService cache;
    private Audio291709 screen;
    private HttpServer server;
    // While closed, /song.mp3 sends half of its bytes and waits.
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private String song;
    private String live;

    @Before
    public void setUp() throws Exception {
        // The host's part: media durations (one minute) and the tags of tone1.ogg.
        Start.addAssetMediaInfo(60000);
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio291709/tone1.ogg")) {
            DataSource tone1 = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder tones");
            ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Audio291709");
            ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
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

    /** Taps the launcher row, closes the interstitial and starts the screen the row opens. */
    private void open(Bundle savedState) throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView rows = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (TITLE.equals(rows.getItemAtPosition(i))) {
                shadowOf(rows).performItemClick(i);
            }
        }
        ArrayList<View> close = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        idle();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        screen = (savedState == null ? Robolectric.buildActivity(Audio291709.class, intent).setup()
                : Robolectric.buildActivity(Audio291709.class, intent).setup(savedState)).get();
        idle();
    }

    private void open() throws Exception {
        open(null);
    }

    /** Runs the main looper and hands every started service intent to its running service. */
    private void idle() throws Exception {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isBind(intent)) {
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

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Idles until the condition holds, while background workers (manager, tasks, downloads) run. */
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

    /** Hands the screen a list as its manager does after a LOAD: an asset, a remote file, a live stream. */
    private void handPlaylist() throws Exception {
        Audio291709_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio291709/playlist_774148_674900_291709", TITLE)
                .addTracks(new String[]{"tone1.ogg", song, live}, new String[]{"Tone G", "Song", "Live"},
                        new String[]{"A tone", "A song", "A stream"}, new String[]{"asset", "url", "stream"}).build());
        app.sendBroadcast(new Intent("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The options menu as the toolbar shows it, prepared as when the user opens it. */
    private Menu menu() throws Exception {
        screen.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        idle();
    }

    /** The row's context menu as a long press builds it: the titles of its entries. */
    private List<String> contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses the row and picks the entry with that title. */
    private void pick(int row, String title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                idle();
                return;
            }
        }
        fail("no " + title);
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndTheBannerAndUpGoesBack() throws Exception {
        open();

        assertEquals(TITLE, screen.getSupportActionBar().getTitle());
        RecyclerView list = list();
        assertEquals(3, list.getChildCount());
        assertEquals("Tone B", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText());
        assertEquals("A one-second tone at 587 Hz.", ((TextView) list.getChildAt(2).findViewById(android.R.id.text2)).getText());
        LinearLayout ads = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingATrackPlaysItAndTheTitleButtonsAndTimeFollowThePlayer() throws Exception {
        open();
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));

        list().getChildAt(1).performClick();
        idle();

        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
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
        assertEquals("Tone G", player.getCurrentItem().title);

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        click(R.id.next);
        assertEquals("Tone B", player.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone G", player.getCurrentItem().title);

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
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRemembered() throws Exception {
        open();
        SharedPreferences modes = app.getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", 0);
        click(R.id.play);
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
        screen.finish();
        open();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWithItsSpinnerWhileExpandable() throws Exception {
        open();
        // Its tracks are assets: the list is built at once, cannot be expanded, so no refresh item.
        assertNull(menu().findItem(R.id.refresh));

        // An instance restored while its list was expandable keeps the item.
        screen.finish();
        Bundle restored = new Bundle();
        restored.putBoolean("NeedRefreshAction", true);
        open(restored);
        Menu menu = menu();
        assertNotNull(menu.findItem(R.id.refresh));
        File saved = new File(app.getFilesDir(), "Audio291709_playlist.json");
        assertFalse(saved.exists());

        menu.performIdentifierAction(R.id.refresh, 0);
        View spinner = MenuItemCompat.getActionView(menu.findItem(R.id.refresh));
        assertTrue(((ViewGroup) spinner).getChildAt(0) instanceof ProgressBar);
        await(() -> saved.exists() && Audio291709_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);

        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        Playlist expanded = Audio291709_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Audio291709", expanded.folder);
        assertEquals("Tone D", expanded.getItem(2).title);
        assertEquals(3, list().getAdapter().getItemCount());
        assertSame(expanded, player.getPlaylist());
    }

    private Dialog trackInfo(int row) throws Exception {
        pick(row, "Track info");
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAStreamWhoseServerDoesNotAnswerAndAnAssetsTags() throws Exception {
        open();
        handPlaylist();
        // The stream first: Robolectric prepares a managed dialog only when it creates it, and
        // only the asset's answer has dialog 2 rebuilt.
        Dialog info = trackInfo(2);
        assertEquals("Live", field(info, R.id.title_text));
        assertEquals("A stream", field(info, R.id.description_text));
        assertNull(field(info, R.id.artist_text));
        assertNull(field(info, R.id.shoutcast_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        info = trackInfo(0);
        assertEquals("Tone G", field(info, R.id.title_text));
        assertEquals("Placeholder tones", field(info, R.id.artist_text));
        assertEquals("Audio291709", field(info, R.id.album_text));
        assertEquals("2024", field(info, R.id.year_text));
        assertEquals("A tone", field(info, R.id.description_text));
        assertNull(field(info, R.id.shoutcast_text));
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAfterThePermissionStepsButNotALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        list().getChildAt(2).performClick();
        idle();
        choose(R.id.share);
        assertEquals("Listening to Tone D", sharedText());

        handPlaylist();
        pick(1, "Share");
        assertEquals("Listening to Song " + song, sharedText());
    }

    @Test
    public void downloadCancelDownloadAndPlayAndDeleteARemoteTrackFromItsContextMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        await(cacheLoaded::done);
        handPlaylist();
        // The cache entries are offered for the remote file only.
        assertFalse(contextMenu(0).contains("Download"));
        assertFalse(contextMenu(2).contains("Download"));

        gate = new CountDownLatch(1);
        pick(1, "Download");
        await(() -> cache.getItemStatus(song) == CacheItem.Status.DOWNLOADING);
        pick(1, "Cancel download");
        // The downloader sees the cancel at its next read: the server goes on sending.
        gate.countDown();
        await(() -> cache.getItemStatus(song) == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getItemPath(song)).exists());

        gate = new CountDownLatch(0);
        pick(1, "Download and play");
        await(() -> player.isPlaying());
        assertEquals("Song", player.getCurrentItem().title);
        File file = new File(cache.getItemPath(song));
        assertEquals(2 * SONG.length, file.length());
        assertTrue(cache.getItem(song).done);

        pick(1, "Delete downloaded file");
        await(() -> !file.exists() && !cache.getItem(song).done);
    }
}
