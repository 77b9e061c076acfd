/*
 * Tests AudioService under Robolectric, driven the way the screens drive it. setUp registers 1 s
 * media for the three tracks and collects the service's broadcasts. It creates the service with a
 * START intent, gets the instance through the binder and gives it a playlist of one asset and two
 * URLs. send delivers one action intent and idles the main looper, so the preparation, state
 * changes and broadcasts are finished before the checks. states() returns the state names in order
 * and empties the broadcast list. last() returns the latest broadcast of a kind without removing
 * anything. playToTheEnd moves the looper's clock past one track's length.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven as the screens drive it: bound with START, then play/pause/… intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String TRACK_INDEX = "com.lantevel.sholawatsedih.extra.TRACK_INDEX";
    private static final String BROADCAST = "com.lantevel.sholawatsedih.broadcast.";
    private static final String EXTRA = "com.lantevel.sholawatsedih.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Tracks of 1 s: the asset Audio291395/tone1.ogg and two remote files the shadow player knows.
        Start.addAssetMediaInfo(1000);
        for (String url : new String[]{"http://localhost/two.ogg", "http://localhost/three.ogg"}) {
            // MediaInfo(1000, 0) gives each URL a 1000 ms duration and no preparation delay, so
            // preparing finishes within the same idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        playlist = list("tone1.ogg", "http://localhost/two.ogg", "http://localhost/three.ogg");
        Intent bind = new Intent("com.lantevel.sholawatsedih.audio.action.START", null, app, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(bind);
        service = (AudioService) binder.serviceRef.get();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoPlay(false);
    }

    private static Playlist list(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + (i + 1);
            // The type comes from the prefix: "http..." gives "url" and anything else gives
            // "asset". For example, "tone1.ogg" is "asset".
            types[i] = files[i].startsWith("http") ? "url" : "asset";
        }
        // The titles array is used for both string columns, so the now-playing text equals the
        // title, for example "Track 1".
        return new Playlist.PlaylistExpander("Audio291395/list", "Test").addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // Integer.MIN_VALUE means no index: pause, next and previous are sent without TRACK_INDEX
        // or PLAYER_TYPE.
        if (index != Integer.MIN_VALUE) {
            intent.putExtra(TRACK_INDEX, index).putExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Running the main looper here means the prepared and started callbacks, and their
        // broadcasts, happen before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        // Clears every kind of broadcast, not only states, so the next check sees only what
        // happened after this call.
        broadcasts.clear();
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                found = intent;
            }
        }
        // null when no broadcast of that action has been received since the last states() call.
        return found;
    }

    private void playToTheEnd() {
        // 1100 ms is past the 1000 ms duration, so the completion of the track fires within this
        // idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playBroadcastsPreparingThenPlayingWithTheItemAndPauseGivesPausedWithIt() {
        send(service.getPlayAction(), 0);

        AudioItem playing = last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertEquals("tone1.ogg", playing.uri);
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        // A single play produces exactly two state changes, Preparing and then Playing.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        send(service.getPauseAction(), Integer.MIN_VALUE);
        Intent paused = last("STATE_CHANGED");
        assertEquals("Paused", paused.getStringExtra(EXTRA + "STATE"));
        assertEquals("tone1.ogg", ((AudioItem) paused.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        // Empties the list so the resume check that follows sees only its own states.
        states();

        // Play on the paused track resumes it.
        send(service.getPlayAction(), 0);
        // Resuming a paused track skips Preparing and goes straight to Playing.
        assertEquals("[Playing]", states().toString());
    }

    @Test
    public void nextAndPreviousMoveTheIndex() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("http://localhost/two.ogg", service.getCurrentItem().uri);
        // Index 1 is a URL, so the service reports that it is streaming.
        assertTrue(service.isPlaying() && service.isStreaming());

        send(service.getPreviousAction(), Integer.MIN_VALUE);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("tone1.ogg", service.getCurrentItem().uri);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Starting at index 1, the end of the track moves on to 2 and keeps playing. At the end of
        // track 2, the repeat mode set up in setUp stops playback and stays on 2.
        send(service.getPlayAction(), 1);
        playToTheEnd();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playToTheEnd();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS, the end of the last track (2) wraps round to 0 and playback continues.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToTheEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ONE_TRACK, the end of track 0 stays on 0 and restarts it, so the position is back
        // under 1000 ms.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void aMissingAssetGivesAnErrorWithAMessage() {
        // missing.ogg has no registered media, so the play fails. The message is built from the
        // track's title.
        service.setPlaylist(list("missing.ogg"));
        send(service.getPlayAction(), 0);

        Intent error = last("ERROR");
        assertNotNull(error);
        assertEquals("Unable to play Track 1", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
