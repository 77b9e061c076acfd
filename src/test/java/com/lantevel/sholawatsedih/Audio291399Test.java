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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Screen Audio291399 opened from the launcher as a user opens it, with the services it binds and
 * starts run as the system runs them (the player's media durations are the host's part).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio291399Test {
    private final CacheLoaded cacheLoaded = CacheLoaded.register(RuntimeEnvironment.getApplication());
    private final Application app = RuntimeEnvironment.getApplication();
    // The running instance of each service, as the system keeps it.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private final List<Intent> ringtoneRequests = new ArrayList<>();
    private Audio291399 screen;
    private AudioService player;
    private int startId;

    @Before
    public void setUp() throws Exception {
        Start.addAssetMediaInfo(2000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player = bindable(AudioService.class, "com.lantevel.sholawatsedih.audio.action.START");
        bindable(AudioCacheService.class, null);
    }

    /** A service the screen binds to (with that action): created once, its binder handed to bindService. */
    private <T extends Service> T bindable(Class<T> type, String action) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        Intent intent = new Intent(action, null, app, type);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.get().onBind(intent));
        return service.get();
    }

    private void open() {
        open(null);
    }

    /** Taps the screen's row in the launcher, closes the interstitial and starts what it opens. */
    private void open(Bundle savedState) {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        int row = 0;
        while (!"Sholawat 2".equals(list.getItemAtPosition(row))) {
            row++;
        }
        shadowOf(list).performItemClick(row);
        Dialog ad = ShadowDialog.getLatestDialog();
        if (ad != null && ad.isShowing()) {
            ArrayList<View> close = new ArrayList<>();
            ad.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
            close.get(0).performClick();
            idle();
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Audio291399> controller = Robolectric.buildActivity(Audio291399.class, intent);
        screen = (savedState == null ? controller.setup() : controller.setup(savedState)).get();
        idle();
        runStartedServices();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every started service intent (not the bind intents Robolectric also lists) to the running instance of its service. */
    private void runStartedServices() {
        Intent intent;
        next:
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            for (Intent bind : bindIntents) {
                if (bind.filterEquals(intent)) {
                    continue next;
                }
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(SetRingtoneService.class.getName())) {
                // Kept, not run: what the screen asks for is checked here, the work in SetRingtoneServiceTest.
                ringtoneRequests.add(intent);
                continue;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        idle();
    }

    private RecyclerView list() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Menu optionsMenu() {
        screen.invalidateOptionsMenu();
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndBannerAndUpReturns() {
        open();

        assertEquals("Sholawat 2", screen.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = list();
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Tone C sharp", ((TextView) row(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("A one-second tone at 554 Hz.",
                ((TextView) row(1).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));

        shadowOf(screen).clickMenuItem(android.R.id.home);

        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingATrackPlaysItAndTheTitleButtonsAndTimeFollowThePlayer() throws Exception {
        open();

        row(1).performClick();
        runStartedServices();

        assertTrue(player.isPlaying());
        assertEquals("Tone C sharp", player.getCurrentItem().title);
        assertEquals("Tone C sharp", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextSeekAndStop() throws Exception {
        open();
        row(0).performClick();
        runStartedServices();

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Tone C sharp", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(player.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertEquals(1500, player.getPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreRemembered() throws Exception {
        open();
        SharedPreferences prefs = app.getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // Playing on past the last track starts the list over.
        row(2).performClick();
        runStartedServices();
        click(R.id.next);
        assertEquals(((TextView) row(0).findViewById(android.R.id.text1)).getText().toString(), text(R.id.track_title));
    }

    @Test
    public void refreshShowsWhileExpandableAndExpandsAndSavesTheList() throws Exception {
        // The screen comes back while its manager expands an expandable list.
        app.getSharedPreferences("com.example.sholawatsedih.Audio291399.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        Bundle saved = new Bundle();
        saved.putBoolean("PlaylistIsExpandable", true);
        saved.putBoolean("NeedRefreshAction", true);
        open(saved);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        File file = new File(app.getFilesDir(), "Audio291399_playlist.json");
        for (int i = 0; i < 500 && !(file.exists() && Audio291399_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED); i++) {
            runStartedServices();
            Thread.sleep(10);
        }
        idle();

        assertEquals(PlaylistStatus.SAVED, Audio291399_PlaylistManager.readStatus(app));
        assertEquals(3, list().getAdapter().getItemCount());
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file.getName());
        assertEquals("Tone E", loader.getPlaylist(app).getItem(2).title);
    }

    @Test
    public void trackInfoOfAnAssetTrackAndOfAStreamWhoseServerDoesNotAnswer() throws Exception {
        open();
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String stream = "http://127.0.0.1:" + gone.getLocalPort() + "/;stream.mp3";
        gone.close();
        load("stream", stream);
        View info = trackInfo(0);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("About track 1", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; the asset look-up makes a new one.
        load("asset", "tone1.ogg");
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio291399/tone1.ogg")) {
            DataSource tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }

        info = trackInfo(0);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Test Artist", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("About track 1", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /** Opens the row's track info and waits for its dialog. */
    private View trackInfo(int position) throws InterruptedException {
        contextMenu(position, "Track info");
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        fail("no track info");
        return null;
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAfterThePermissionStepsButNotALiveStream() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();

        contextMenu(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.lantevel.sholawatsedih", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        runStartedServices();
        assertTrue(ringtoneRequests.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertRingtoneRequest("tone1.ogg", RingtoneManager.TYPE_RINGTONE);

        contextMenu(1, "Set as notification sound");
        assertRingtoneRequest("tone2.ogg", RingtoneManager.TYPE_NOTIFICATION);
        contextMenu(2, "Set as alarm sound");
        assertRingtoneRequest("tone3.ogg", RingtoneManager.TYPE_ALARM);

        load("stream", "http://127.0.0.1:9/live");
        contextMenu(0, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(ringtoneRequests.isEmpty());
    }

    private void assertRingtoneRequest(String uri, int type) {
        runStartedServices();
        Intent request = ringtoneRequests.remove(0);
        AudioItem item = request.getParcelableExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_ITEM");
        assertEquals(uri, item.uri);
        assertEquals("Audio291399", request.getStringExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, request.getIntExtra("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareATrackAndShareNowPlaying() throws Exception {
        open();

        contextMenu(2, "Share");
        assertEquals("Listening to Tone E", sharedText());

        row(0).performClick();
        runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", sharedText());
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void remoteTrackDownloadDownloadAndPlayCancelAndDeleteFromTheContextMenu() throws Exception {
        final CountDownLatch finishSlow = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, slow ? 0 : 20000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[20000]);
                if (slow) {
                    body.flush();
                    finishSlow.await(10, TimeUnit.SECONDS);
                    body.write(new byte[20000]);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        try {
            String song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(2000, 0));
            open();
            await(cacheLoaded::done);
            load("url", song, "url", slow);
            final AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class.getName()).get();

            contextMenu(0, "Download");
            await(() -> cache.isCached(song));
            final File file = new File(cache.getItemPath(song));
            assertTrue(file.exists());
            contextMenu(0, "Delete downloaded file");
            await(() -> !cache.isCached(song));
            assertFalse(file.exists());

            contextMenu(0, "Download and play");
            await(() -> player.isPlaying());
            assertEquals(song, player.getCurrentItem().uri);
            assertTrue(cache.isCached(song));
            assertEquals("Track 1", text(R.id.track_title));
            contextMenu(0, "Pause");
            assertTrue(player.isPaused());

            contextMenu(1, "Download");
            await(() -> cache.getItemStatus(slow) == CacheItem.Status.DOWNLOADING);
            contextMenu(1, "Cancel download");
            finishSlow.countDown(); // the downloader sees the cancel at its next read
            await(() -> cache.getItemStatus(slow) == CacheItem.Status.CANCELLED);
            assertFalse(cache.isCached(slow));
        } finally {
            finishSlow.countDown();
            server.stop(0);
        }
    }

    /** Runs the started services, the main looper and the workers until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            runStartedServices();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Hands the screen a playlist of (type, uri) tracks through its manager, as a LOAD answers. */
    private void load(String... typesAndUris) {
        int count = typesAndUris.length / 2;
        String[] types = new String[count];
        String[] uris = new String[count];
        String[] titles = new String[count];
        String[] descriptions = new String[count];
        for (int i = 0; i < count; i++) {
            types[i] = typesAndUris[2 * i];
            uris[i] = typesAndUris[2 * i + 1];
            titles[i] = "Track " + (i + 1);
            descriptions[i] = "About track " + (i + 1);
        }
        Audio291399_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                "Audio291399/playlist_774148_674900_291399", "Remote").addTracks(uris, titles, descriptions, types).build());
        app.sendBroadcast(new Intent("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        runStartedServices();
    }

    /** Long-presses the row and picks that item of its context menu. */
    private void contextMenu(int position, String item) {
        runStartedServices();
        row(position).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                runStartedServices();
                return;
            }
        }
        fail("no " + item);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
