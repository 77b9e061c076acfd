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
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Screen Audio291723 opened from the launcher as a user opens it, with the real AudioService and
 * AudioCacheService bound and every service it starts run as the system runs it: one test per job
 * it offers. The host part: media durations and tags (Robolectric's MediaPlayer and retriever play
 * none) and a local HTTP server for remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio291723Test {
    private final CacheLoaded cacheLoaded = CacheLoaded.register(RuntimeEnvironment.getApplication());
    private static final String PM = "com.lantevel.sholawatsedih.Audio291723.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private int startId;
    private AudioService player;
    private AudioCacheService cache;
    private Audio291723 screen;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Host part: the assets play for a minute, storage is there.
        Start.addAssetMediaInfo(60000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player = bound(AudioService.class, new Intent("com.lantevel.sholawatsedih.audio.action.START", null, app, AudioService.class));
        cache = bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[5000]);
                if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
                    body.flush();
                    slowAnswer.await(10, TimeUnit.SECONDS);
                    body.write(new byte[5000]);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        screen = open(Audio291723.class);
    }

    @After
    public void tearDown() {
        slowAnswer.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Taps the screen's launcher row, closes the interstitial and opens the started screen. */
    private <T extends Activity> T open(Class<T> type) {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if ("Sholawat 5".equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio291723.class.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        run();
        return activity;
    }

    /** Runs the started services and the main looper until done says so (real worker threads). */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            run();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** A running service that answers the screen's bind intent with its own binder. */
    private <T extends Service> T bound(Class<T> type, Intent bindIntent) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        binds.add(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, bindIntent.getComponent(),
                controller.get().onBind(bindIntent));
        return controller.get();
    }

    /**
     * Hands each started intent to its service (created on its first one), as the system does, and
     * runs the main looper. Robolectric also lists bind intents as started: those start nothing.
     */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (binds.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** Long-presses a row and picks that item of its context menu; false when the menu lacks it. */
    private boolean contextMenu(int position, String title) {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                run();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    /** The toolbar's options menu as the user sees it (prepared). */
    private Menu optionsMenu() {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        if (menu.size() == 0) {
            screen.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menu(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Hands the screen a list as its playlist manager does: the list, then PLAYLIST_LOADED. */
    private void handPlaylist(String[] files, String[] types) {
        Audio291723_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                "Audio291723/playlist_774148_674900_291723", "Remote")
                .addTracks(files, new String[]{"Song", "Slow"}, new String[]{"First", "Second"}, types).build());
        screen.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        run();
    }

    @Test
    public void opensWithItsTracksAndBannerAndUpReturnsToTheLauncher() {
        assertEquals("Sholawat 5", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < 3; i++) {
            assertEquals("Tone " + (i + 1), rowText(i, android.R.id.text1));
        }
        assertEquals("A second of D5 (587 Hz)", rowText(2, android.R.id.text2));
        assertNull(row(3));
        // Assets only: nothing to expand, no refresh item.
        assertNull(optionsMenu().findItem(R.id.refresh));
        LinearLayout ad = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals(1, ad.getChildCount());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingATrackPlaysItAndTheTitleButtonsAndTimeFollow() {
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));

        row(1).performClick();
        run();

        assertTrue(player.isPlaying());
        assertEquals("Tone 2", player.getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() {
        screen.findViewById(R.id.play).performClick();
        run();
        assertEquals("Tone 1", text(R.id.track_title));
        assertTrue(player.isPlaying());

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Paused: the time label blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        run();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Tone 2", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Tone 1", player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30, player.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        screen.findViewById(R.id.stop).performClick();
        run();
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        screen.findViewById(R.id.play).performClick();
        run();
        menu(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRemembered() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("SHUFFLE", app.getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        // A screen opened later reads them back.
        screen = open(Audio291723.class);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    /** The screen with a list its resources mark expandable (a remote list in the types array). */
    public static class ExpandableScreen extends Audio291723 {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme_Audio);
            super.onCreate(savedInstanceState);
        }

        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Audio291723_track_types
                            ? new String[]{"playlist", "asset", "asset"} : super.getStringArray(id);
                }
            };
        }
    }

    private static boolean saved(Activity screen) {
        return Audio291723_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED;
    }

    @Test
    public void refreshExpandsAndSavesTheList() throws Exception {
        screen = open(ExpandableScreen.class);
        File saved = new File(app.getFilesDir(), "Audio291723_playlist.json");
        // No saved list yet: the manager expands one and saves it.
        await(() -> saved.exists() && saved(screen) && row(2) != null);
        assertTrue(saved.delete());

        // The spinner turns while the manager expands.
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(optionsMenu().findItem(R.id.refresh).getActionView());
        await(() -> saved.exists() && saved(screen) && optionsMenu().findItem(R.id.refresh).getActionView() == null);
        assertEquals("Tone 3", rowText(2, android.R.id.text1));
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio291723/tone1.ogg")) {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        assertTrue(contextMenu(0, "Track info"));
        await(() -> screen.showingTrackInfo);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A second of G4 (392 Hz)", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAStreamWhoseServerDoesNotAnswer() throws Exception {
        String stream = url("/stream");
        server.stop(0);
        handPlaylist(new String[]{stream}, new String[]{"stream"});

        assertTrue(contextMenu(0, "Track info"));
        await(() -> screen.showingTrackInfo);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("First", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAfterThePermissionStepsButNotAStream() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertTrue(contextMenu(0, "Set as ringtone"));
        // Step 1: the write-settings screen, after a confirmation.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.lantevel.sholawatsedih", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Step 2: the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Both granted: notification and alarm go straight through.
        assertTrue(contextMenu(1, "Set as notification sound"));
        assertTrue(contextMenu(2, "Set as alarm sound"));
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        handPlaylist(new String[]{url("/live")}, new String[]{"stream"});
        assertTrue(contextMenu(0, "Set as alarm sound"));
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackAndShareNowPlaying() {
        menu(R.id.share);
        assertEquals("Listening to Sholawat Sedih", sharedText());
        assertTrue(contextMenu(1, "Share"));
        assertEquals("Listening to Tone 2", sharedText());

        row(2).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to Tone 3", sharedText());
    }

    @Test
    public void remoteTrackDownloadDownloadAndPlayCancelAndDeleteFromTheContextMenu() throws Exception {
        String song = url("/song.mp3");
        String slow = url("/slow.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        handPlaylist(new String[]{song, slow}, new String[]{"url", "url"});

        await(cacheLoaded::done);
        assertTrue(contextMenu(0, "Download"));
        await(() -> cache.isCached(song));
        File file = new File(cache.getItemPath(song));
        assertTrue(file.exists());

        assertTrue(contextMenu(0, "Delete downloaded file"));
        await(() -> !cache.isCached(song) && !file.exists());

        assertTrue(contextMenu(0, "Download and play"));
        await(() -> cache.isCached(song) && player.isPlaying());
        assertEquals(song, player.getCurrentItem().uri);
        assertEquals("Song", text(R.id.track_title));

        assertTrue(contextMenu(1, "Download"));
        await(() -> cache.getItemStatus(slow) == CacheItem.Status.DOWNLOADING);
        assertTrue(contextMenu(1, "Cancel download"));
        slowAnswer.countDown();
        await(() -> cache.getItemStatus(slow) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(slow));
        // A stream offers no cache items.
        handPlaylist(new String[]{url("/live")}, new String[]{"stream"});
        assertFalse(contextMenu(0, "Download"));
    }
}
