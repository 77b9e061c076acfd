/*
 * Runs one MediaPlayer for the current Playlist and reports every change by broadcast. Commands
 * arrive as started-service actions (play, pause, stop, previous, next) handled in onStartCommand,
 * or as direct calls from a client bound through ServiceBinder. Each track goes through startItem,
 * which releases the old player, builds a new one, sets its data source and prepares it
 * asynchronously; onPrepared, onCompletion and onError then move the state on. setState keeps the
 * state here, mirrors it into playlist.playerState and broadcasts only real changes.
 */
package com.lantevel.sholawatsedih;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the current Playlist with one MediaPlayer: asset tracks (playlist folder + item uri, stored
 * uncompressed so openFd works), file paths, http URLs and live streams. Started with the play,
 * pause, stop, previous and next actions, bound for the rest; every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.lantevel.sholawatsedih.audio.action.";
    private static final String EXTRA = "com.lantevel.sholawatsedih.extra.";
    private static final String BROADCAST = "com.lantevel.sholawatsedih.broadcast.";

    /** Offset in ms where the next track starts; used once. */
    public int startPosition;

    private boolean autoPlay;
    /**
     * Echoed in every STATE_CHANGED broadcast; each bind or start replaces it with its PLAYER_TYPE
     * extra, and keeps it when the extra is absent.
     */
    private int playerType;
    private Playlist playlist;
    /**
     * Fallback used while there is no playlist; setRepeatMode also copies it into the playlist
     * when one is set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * The track title, or its uri when the title is empty; also fills the error message in fail.
     */
    private String nowPlayingText = "";

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action changes nothing; an unknown action only updates
        // playerType.
        if (intent != null && intent.getAction() != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String action = intent.getAction();
            if (action.equals(getPlayAction())) {
                // -1 keeps the playlist's current track, or takes the first when none is current.
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPreviousAction())) {
                // Previous and next rebuild the player only when the playlist actually moved;
                // startItem then starts fresh even from Paused.
                if (playlist != null && playlist.previous()) {
                    startItem(playlist.getCurrentItem());
                }
            } else if (action.equals(getNextAction())) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startItem(playlist.getCurrentItem());
                }
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        setState(PlayerState.Stopped);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** With auto play on, a playlist handed over starts at its current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With auto play on, handing over a playlist starts it at once at its current index, or at
        // 0 when it has none.
        if (autoPlay && playlist != null) {
            play(-1);
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The loaded track comes over the network rather than from assets or a file. */
    public boolean isStreaming() {
        // True for any http uri, including cacheable REMOTE tracks, not only live streams.
        return player != null && currentItem != null && currentItem.isRemote();
    }

    /** A track is loaded, so its position and duration are known. */
    public boolean isPrepared() {
        // Preparing is excluded, so position and duration are only read from a prepared player.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A zero or negative duration, as MediaPlayer gives when it has none, is reported as -1,
        // the same as the unprepared case.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the service field counts only when there is no playlist or
        // its mode is null.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at index (-1: the current one); a paused current track resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index out of range is ignored and the current track kept: index 7 on a 5-track list
        // whose current index is 2 plays track 2.
        if (index >= 0 && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        // Same uri as the loaded track: resume from Paused, leave Playing or Preparing alone, and
        // rebuild the player only when Stopped.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            if (state != PlayerState.Stopped) {
                return;
            }
        }
        startItem(item);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            // Only Playing pauses; a pause during Preparing is ignored, so the track still starts
            // once prepared.
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // Ends the started service; bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void startItem(AudioItem item) {
        // The old player is always dropped first, so only one MediaPlayer exists and its callbacks
        // stop with it.
        releasePlayer();
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // TRACK_CHANGED goes out before the player exists, so the screens update even if the track
        // then fails.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback through a partial wake lock held by the player.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Folder "audio" with uri "a.mp3" gives "audio/a.mp3"; a null or empty folder uses
                // the uri alone.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource has
                    // returned.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // State becomes Preparing before prepareAsync, so onPrepared always moves on from
            // Preparing.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks before start so playback begins at the stored offset; resetting it to 0 keeps
        // later tracks from starting there too.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** ONE_TRACK plays the track again; otherwise the playlist moves on, or playing stops at its end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            // Restarts the completed player from the beginning; the state stays Playing, so
            // nothing is broadcast.
            mp.start();
        } else if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            startItem(playlist.getCurrentItem());
        } else {
            // At the end of the list, or with no playlist, stop also ends the started service.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position actually reached, which can differ from the ms asked for in seekTo.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    /** Stopped first, then the message: the screens blank the title on Stopped and show the error in it. */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        if (playlist != null) {
            // The playlist receives every state, even a repeated one, before the no-change check.
            playlist.playerState = newState;
        }
        if (state == newState) {
            return;
        }
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (currentItem != null) {
            // AudioItem is Parcelable, so the whole item travels in the extra.
            intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        }
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
