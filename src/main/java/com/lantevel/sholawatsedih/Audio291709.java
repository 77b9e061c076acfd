/*
 * Shows one audio playlist as a list with a control bar, and drives playback through a bound
 * AudioService and caching through a bound AudioCacheService. The playlist comes from one of three
 * places. It is loaded from a saved JSON file by Audio291709_PlaylistManager, or expanded from
 * resource arrays by that manager, or, when the tracks are not expandable, built directly from the
 * arrays in onCreate. onStart binds both services and registers four broadcast receivers, and
 * onStop undoes all of that; the receivers and the connection callbacks keep the screen's
 * playlist, seek bar, buttons and row states in step with what the services report. Context and
 * options menus add sharing, downloads, track-info dialogs and setting a track as ringtone,
 * notification or alarm sound after a two-step permission flow. Shuffle and repeat modes are kept
 * in shared preferences.
 */
package com.lantevel.sholawatsedih;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control-bar buttons and its own row-tap and
 * row-menu listener; refreshTrackList passes this three times to the PlaylistAdapter constructor
 * so row events come back to onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio291709 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackActionListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Codes 1 to 3 serve three roles at once: they are the context-menu group ids of the three
     * sound options, the request codes passed to the storage permission request, and the
     * pendingPermissionRequest values that saveWithPermission switches on. Changing one value
     * changes all three uses.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context-menu group ids. Every menu item is added with the track position as its item id, so
     * onContextItemSelected reads the group to pick the action and getItemId to pick the track.
     */
    private static final int AUDIO_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_GROUP_START_PLAYING = 14;
    private static final int AUDIO_GROUP_PAUSE_PLAYING = 16;
    private static final int AUDIO_GROUP_STOP_PLAYING = 17;
    private static final int AUDIO_GROUP_RESET = 18;
    private static final int AUDIO_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_GROUP_DELETE_CACHED = 19;
    private static final int AUDIO_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_GROUP_PLAY = 15;

    private static boolean sAutoStart = true;
    /**
     * One resolver shared by all instances of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy, so it can still
     * hold the last service after onServiceDisconnected; most calls guard on it being non-null
     * rather than on serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which is what stops a second onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Created by AudioCacheServiceReceiver on each cache LOADED broadcast, and cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; saved in the instance bundle and compared with the
     * no_track string to decide whether a Stopped state should blank the title.
     */
    private String statusText;

    /**
     * The inflated body of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog (id 2), kept in fields so onSaveInstanceState can store it
     * and onPrepareDialog can rebuild the dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; saved as a Parcelable so
     * a recreated activity can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URL equal to this value makes onPrepareDialog skip the network fetch and show
     * the track info without stream statistics; volatile makes a write from any thread visible to
     * the UI-thread reads.
     */
    volatile String lastBadHtml;

    /**
     * Taken from Playlist.isExpandable on the track types and files arrays; when true the list
     * goes through the playlist manager, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both a playlist and the service are present,
     * either in the connection callback or in refreshTrackList; both places reset it after acting.
     */
    private boolean pendingPlaylistRefresh;
    private int lastRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;

    /**
     * Set as soon as bindService is called, before the connection callback; onStop unbinds when
     * either this or serviceBound is set, so a bind still in progress is also released.
     */
    private boolean serviceBindRequested;
    private boolean cacheServiceBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set; otherwise null and the
     * refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the options menu existed, so
     * onCreateOptionsMenu can start the spinner later; saved in the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps a refresh item; set for expandable playlists and
     * saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is on screen; cleared by its OK button or by cancelling it, and saved so
     * onCreate can pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The screen's own playlist. It may be swapped for the service's instance when isSameAs
     * reports them the same, so it can be shared with the service and change under the service's
     * control.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;

    /**
     * Views looked up lazily by the setters below; seekBar and trackTitleView are nulled in onStop
     * and found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate resolves the app name id, which the share fallbacks pass to
     * AppInfo.getAppName.
     */
    int appNameId = -1;

    /**
     * -1 means no pending request.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Always set and cleared together with pendingPermissionRequest; -1 means no track is waiting
     * for a permission answer.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Both colours start at the same fixed value and are replaced by applyThemeColor, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the swatch's title colour;
     * controlColor marks active controls and indicatorColor marks inactive shuffle and repeat
     * indicators.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * These flags gate both the context-menu entries and their handlers, and the share action in
     * the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Toggled on every blink tick, so two ticks make one full hide-and-show cycle of the
     * current-time text.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here from background
     * fetch results run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reconciles the screen's playlist with the service's as soon as the service binds, then
     * refreshes the seek bar and the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Assumes the service hands back a ServiceBinder; the service object is taken from its
            // serviceRef.
            Audio291709.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio291709.this.serviceBound = true;
            Audio291709.this.updateSeekBar();
            // A service that is already paused at bind time gets the same blinking time display as
            // a Paused broadcast would start.
            if (Audio291709.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio291709.this.blinkController != null) {
                    Audio291709.this.blinkController.start();
                }
            }
            // If the service has no playlist or an empty one, it gets this screen's. If isSameAs
            // reports the same playlist, the screen adopts the service's instance and gives it to
            // the adapter, so row states and the current index follow the service. In any other
            // case each side keeps its own playlist and isPlayingPlaylist stays false.
            if (!(Audio291709.this.playlist == null || Audio291709.this.audioService == null)) {
                Playlist servicePlaylist = Audio291709.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio291709.this.audioService.setPlaylist(Audio291709.this.playlist);
                    // startPosition 0 and autoplay off accompany every hand-over in this class, so
                    // handing over a playlist does not by itself start playback.
                    Audio291709.this.audioService.startPosition = 0;
                    Audio291709.this.audioService.setAutoPlay(false);
                } else if (Audio291709.this.playlist.isSameAs(servicePlaylist)) {
                    Audio291709.this.playlist = servicePlaylist;
                    Audio291709.this.audioService.startPosition = 0;
                    Audio291709.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio291709.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the service was bound plays the first track now, once
                // only.
                if (Audio291709.this.pendingPlaylistRefresh) {
                    Audio291709.this.playTrack(0);
                    Audio291709.this.pendingPlaylistRefresh = false;
                }
            }
            // Both indicators read the modes from preferences, not from the service.
            Audio291709.this.updateShuffleIndicator(Audio291709.this.getShuffleMode());
            Audio291709.this.updateRepeatIndicator(Audio291709.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Audio291709.this.serviceBound = false;
        }
    };

    /**
     * Binding the cache service triggers a load of this screen's cache records; the LOADED
     * broadcast handled by AudioCacheServiceReceiver then starts CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio291709.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio291709.this.cacheServiceBound = true;
            Audio291709.this.audioCacheService.requestLoad("Audio291709_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio291709.this.cacheServiceBound = false;
            // The loader belongs to the connection and is dropped with it.
            Audio291709.this.cacheLoader = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. The timer is started on
     * Paused and stopped on every other state, and each stop is followed by making the text
     * visible again, so a stop mid-cycle does not leave the time hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio291709.this.currentTimeView != null) {
                if (Audio291709.this.blinkOn) {
                    Audio291709.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio291709.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio291709.this.blinkOn = !Audio291709.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run updates the bar and the time text,
     * then re-posts itself only if isPlaying is still true. Polling therefore ends on its own when
     * playback stops, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio291709.this.audioService != null && Audio291709.this.seekBar != null) {
                int position = Audio291709.this.audioService.getPosition();
                // A position of -1 means none is known, and the text then shows 0:00.
                if (position != -1) {
                    Audio291709.this.seekBar.setProgress(position);
                    Audio291709.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio291709.this.seekBar.setProgress(position);
                    Audio291709.this.setCurrentTimeText("0:00");
                }
                if (Audio291709.this.audioService.isPlaying()) {
                    Audio291709.this.seekBar.postDelayed(Audio291709.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Brings the cache service's per-URL records in line with the files on disk and with playback.
     * A record stays marked done only when caching is enabled and its file exists; otherwise the
     * flag is cleared. Queued items are restarted when queueing is enabled. PLAYING/STREAMING
     * marks are moved to the track the service is really on. The field activity must be set before
     * execute, and every field is read from the background thread. The result tells onPostExecute
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads every activity field through this
         * reference from the worker thread.
         */
        Audio291709 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no row of this playlist is treated as current.
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so the cancel(true) in onStop stops
                    // the loop between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A done flag survives only with caching enabled and the file
                                // present. Example: a record marked done while caching is switched
                                // off is cleared even if its file still exists on disk.
                                if (cacheItem.done && !(cachingEnabled && this.activity.hasCachedFile(url))) {
                                    this.activity.audioCacheService.setItemDone(url, false);
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // With auto-download on, a QUEUED record is restarted, but only
                                // for cacheable items that are not live streams; this restart does
                                // not count as a change for the adapter.
                                if (autoDownloadEnabled && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row then takes its mark from the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, or PAUSED while
                            // paused. A stopped service changes nothing here. This step runs even
                            // when the URL has no cache record.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only stale done flags are cleared; statuses
                    // are left as they are.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url) && this.activity.audioCacheService.getItem(url).done
                                    && !(cachingEnabled && this.activity.hasCachedFile(url))) {
                                this.activity.audioCacheService.setItemDone(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED broadcast starts a fresh sync. Any other broadcast carrying AUTOPLAY true
            // for a URL in this playlist plays that track, which is the path Download-and-play
            // uses once the file is ready. Everything else, such as status changes or downloads
            // for other URLs, only redraws the rows.
            if ("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio291709.this.cacheSyncTask = new CacheSyncTask();
                Audio291709.this.cacheSyncTask.activity = Audio291709.this;
                Audio291709.this.cacheSyncTask.execute();
            } else if (intent.getBooleanExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false) && Audio291709.this.playlist != null
                    && Audio291709.this.playlist.indexOfUrl(intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI")) >= 0) {
                Audio291709.this.playTrack(Audio291709.this.playlist.indexOfUrl(intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI")));
            } else if (Audio291709.this.recyclerView != null && Audio291709.this.recyclerView.getAdapter() != null) {
                Audio291709.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every playback broadcast is ignored unless the service is playing this screen's
            // playlist, so a second audio screen's traffic does not disturb this one.
            if (Audio291709.this.isPlayingPlaylist()) {
                if ("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.STATE");
                    intent.getIntExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a null or unknown state name, so the service must
                    // send an exact PlayerState name.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                    switch (playerState) {
                        case Stopped:
                            // The seek bar can be null after onStop, so it is looked up again
                            // before being reset.
                            if (Audio291709.this.seekBar == null) {
                                Audio291709.this.seekBar = (SeekBar) Audio291709.this.findViewById(R.id.seekbar);
                            }
                            if (Audio291709.this.seekBar != null) {
                                Audio291709.this.seekBar.setProgress(0);
                            }
                            Audio291709.this.setCurrentTimeText("0:00");
                            Audio291709.this.updatePlayPauseButtons(false);
                            if (Audio291709.this.blinkController != null && Audio291709.this.currentTimeView != null) {
                                Audio291709.this.blinkController.stop();
                                Audio291709.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (Audio291709.this.statusText != null && !Audio291709.this.statusText.equals(Audio291709.this.getString(R.string.no_track))) {
                                Audio291709.this.setTrackTitle("");
                            }
                            break;
                        // The pause button is shown as soon as preparation starts, before audio
                        // plays.
                        case Preparing:
                            if (Audio291709.this.audioService != null) {
                                Audio291709.this.setTrackTitle(Audio291709.this.audioService.getNowPlayingText());
                            }
                            Audio291709.this.updatePlayPauseButtons(true);
                            if (Audio291709.this.blinkController != null && Audio291709.this.currentTimeView != null) {
                                Audio291709.this.blinkController.stop();
                                Audio291709.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio291709.this.seekBar != null) {
                                Audio291709.this.seekBar.setProgress(0);
                            }
                            Audio291709.this.setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            Audio291709.this.updatePlayPauseButtons(false);
                            if (Audio291709.this.blinkController != null) {
                                Audio291709.this.blinkController.start();
                            }
                            break;
                        // updateSeekBar sets the bar's maximum to the new duration and restarts
                        // the one-second polling.
                        case Playing:
                            Audio291709.this.updateSeekBar();
                            Audio291709.this.updatePlayPauseButtons(true);
                            if (Audio291709.this.blinkController != null && Audio291709.this.currentTimeView != null) {
                                Audio291709.this.blinkController.stop();
                                Audio291709.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so row markers follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio291709.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lantevel.sholawatsedih.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio291709.this.seekBar != null) {
                        int position = intent.getIntExtra("com.lantevel.sholawatsedih.extra.SEEK_POSITION", 0);
                        Audio291709.this.seekBar.setProgress(position);
                        Audio291709.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.lantevel.sholawatsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.lantevel.sholawatsedih.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty text that arrives
                    // while the service is stopped, and while the title is not already no_track,
                    // is replaced by an empty title, so a stopped player shows a blank title
                    // rather than a stale track name.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio291709.this.getString(R.string.no_track);
                    } else if (Audio291709.this.audioService != null && Audio291709.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio291709.this.statusText != null && !Audio291709.this.statusText.equals(Audio291709.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio291709.this.setTrackTitle(nowPlayingText);
                } else if (!"com.lantevel.sholawatsedih.broadcast.TRACK_CHANGED".equals(action) && "com.lantevel.sholawatsedih.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.lantevel.sholawatsedih.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio291709.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            String action = intent.getAction();
            // serviceTakesPlaylist is computed before this.playlist is replaced, so it compares
            // the service's playlist with the old screen playlist. A service with no playlist, or
            // one playing the old screen playlist, is given the newly loaded one.
            if ("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceTakesPlaylist = Audio291709.this.audioService != null && (Audio291709.this.audioService.getPlaylist() == null || Audio291709.this.audioService.getPlaylist().isSameAs(Audio291709.this.playlist));
                repeatMode = Audio291709.this.getRepeatMode();
                shuffleMode = Audio291709.this.getShuffleMode();
                loadedPlaylist = Audio291709_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio291709.this.playlist = loadedPlaylist;
                    // Repeat and shuffle come from preferences, which override whatever modes were
                    // stored in the loaded file.
                    Audio291709.this.playlist.repeatMode = repeatMode;
                    Audio291709.this.playlist.shuffleMode = shuffleMode;
                    Audio291709.this.syncServicePlaylist(Audio291709.this.playlist);
                    Audio291709.this.refreshTrackList();
                    Audio291709.this.updateShuffleIndicator(Audio291709.this.getShuffleMode());
                    Audio291709.this.updateRepeatIndicator(Audio291709.this.getRepeatMode());
                    // The loaded playlist is saved straight back, so the saved copy carries the
                    // preference modes.
                    Audio291709.this.savePlaylist();
                    if (serviceTakesPlaylist) {
                        Audio291709.this.audioService.setPlaylist(Audio291709.this.playlist);
                        Audio291709.this.audioService.startPosition = 0;
                    }
                    Audio291709.this.updateSeekBar();
                    // A service that is paused on this playlist resumes the blinking time display,
                    // matching the Paused broadcast handling.
                    if (Audio291709.this.audioService != null && Audio291709.this.isPlayingPlaylist() && Audio291709.this.audioService.getState() == AudioService.PlayerState.Paused && Audio291709.this.blinkController != null) {
                        Audio291709.this.blinkController.start();
                    }
                }
            } else if ("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio291709.this.expandPlaylist();
            } else if ("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesPlaylist = Audio291709.this.audioService != null && (Audio291709.this.audioService.getPlaylist() == null || Audio291709.this.audioService.getPlaylist().isSameAs(Audio291709.this.playlist));
                repeatMode = Audio291709.this.getRepeatMode();
                shuffleMode = Audio291709.this.getShuffleMode();
                loadedPlaylist = Audio291709_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio291709.this.playlist = loadedPlaylist;
                    Audio291709.this.playlist.repeatMode = repeatMode;
                    Audio291709.this.playlist.shuffleMode = shuffleMode;
                    Audio291709.this.syncServicePlaylist(Audio291709.this.playlist);
                    Audio291709.this.refreshTrackList();
                    Audio291709.this.updateShuffleIndicator(Audio291709.this.getShuffleMode());
                    Audio291709.this.updateRepeatIndicator(Audio291709.this.getRepeatMode());
                    if (serviceTakesPlaylist) {
                        Audio291709.this.audioService.setPlaylist(Audio291709.this.playlist);
                        Audio291709.this.audioService.startPosition = 0;
                    }
                }
                Audio291709.this.hideRefreshAction();
            } else if (!"com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio291709.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantevel.sholawatsedih.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A null lastBadHtml makes every non-null URL count as different, so the first live-stream
     * fetch is always attempted.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Checks the disk on every call, and needs a bound cache service and a non-empty URL;
     * CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0
                && new File(this.audioCacheService.getItemPath(url)).exists();
    }

    /**
     * Hands newPlaylist to the service, keeping the service's current track when possible. A
     * service with no playlist gets newPlaylist straight away. If the service's playlist isEqualTo
     * this.playlist, only the player state is copied. If it is some other playlist that isSameAs
     * does not match with newPlaylist, the method returns and the service keeps its own. Callers
     * assign this.playlist = newPlaylist before calling.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on when it is found in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service
                    // reports as current. Otherwise the item is searched in newPlaylist, first by
                    // item and then by URL. Example: the service is on index 3 but its list
                    // changed and index 3 now holds another track; the current item is looked up,
                    // say at index 5, and 5 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that stays -1 or falls outside newPlaylist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state so savePlaybackState stores what the service is
                // really doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Builds the share text. For example, title "T" with artist "B" gives "T (B)", album "A" plus
     * artist "B" gives "T (A, B)", and the URL is appended after a space when showsUrl is set. An
     * untitled item falls back to its URL, or to "". A non-empty text is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parts always come in the order album, artist, year. Example: only a year
                // "1999" gives "T (1999)"; album "A", artist "B" and year "1999" give "T (A, B,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The URL is appended only for items whose isRemote() is true; the untitled branch
                // below uses the URI alone whether remote or not.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * requestCode is the request code (1 ringtone, 2 notification, 3 alarm) and trackIndex is the track index. Both
     * are stored first, because the permission dialog and the system request answer later. A
     * result of 0 from the permission check means granted.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // With the permission already granted, the request is served at once and the pending state
        // is cleared at the end.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first; only its
            // OK button issues the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio291709.this.pendingPermissionRequest = -1;
                                Audio291709.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so the answer in
                                // onRequestPermissionsResult maps back to the same sound type.
                                ActivityCompat.requestPermissions(Audio291709.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio291709.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio291709.this.pendingPermissionRequest = -1;
                                Audio291709.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio291709.this.pendingPermissionRequest = -1;
                        Audio291709.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer comes back later in onRequestPermissionsResult with the same request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            // Returning here keeps the pending code and index for the asynchronous answer.
            return;
        }
        // Any other code sets nothing, but the pending state is still cleared.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true; from
     * API 23 on it is whatever Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then explains why the write-settings grant is needed. OK opens the
     * system screen for this app's package, whose result returns in onActivityResult with code 50,
     * where the grant is re-checked and the flow continues into saveWithPermission; cancel, back
     * or any other button drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio291709.this.pendingPermissionRequest = -1;
                        Audio291709.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lantevel.sholawatsedih"));
                        Audio291709.this.startActivityForResult(intent, Audio291709.WRITE_SETTINGS_REQUEST);
                        return;
                    default:
                        Audio291709.this.pendingPermissionRequest = -1;
                        Audio291709.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio291709.this.pendingPermissionRequest = -1;
                Audio291709.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved JSON file no older than maxAgeMillisecs.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter falls
     * back to expandPlaylist. onCreate passes 0 while track info is shown or pending, otherwise
     * 86400000 ms, which is one day.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.action.LOAD", null, this, Audio291709_PlaylistManager.class);
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291709_playlist.json");
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The index is set on this screen's playlist even when nothing can play. The adapter lookup
     * only checks that row index exists before the service is given the playlist and told to play it.
     */
    private void playTrack(int index) {
        AudioItem item;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so it is non-null here; the adapter may still be
        // missing before the first refreshTrackList.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        // Without a bound service the call ends after moving the screen's index; nothing is
        // played.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            // The play intent names the service's own play action and class and carries the chosen
            // track index.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lantevel.sholawatsedih.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the now-playing text from
            // the service again, since it refreshes the title only when this view is null.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updateSeekBar();
            } else {
                this.serviceBindRequested = true;
                // The connection callback updates the seek bar
                // once the service is bound.
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * trackIndex is the track index and soundType the sound type (1, 2 or 4). The write needs mounted external
     * storage. Live streams are refused, and so is the ringtone type on devices without telephony.
     * The work is done by SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An index outside the playlist gives null, which leads to the could-not-get-item
                // toast below.
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent along with the item, next to the chosen
                        // sound type.
                        intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Null or empty text shows nothing. The first call creates the Toast; later calls replace its
     * text and show it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Writes to the activity's private preferences: the first fully visible row, or 0 when none is
     * fully visible, plus the playlist's player state and current index. refreshTrackList reads
     * listIndex back to restore the scroll. commit writes synchronously on the calling thread.
     */
    private void savePlaybackState() {
        if (this.listLayoutManager != null) {
            int firstVisibleRow = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == RecyclerView.NO_POSITION) {
                firstVisibleRow = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleRow);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Fixed type label reported to analytics by the base activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291709_activity_title);
    }

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Finds the seek bar again on every call and disables it unless the service is playing this
     * playlist. For a prepared track it sets max to the duration, fills both time texts and starts
     * polling if playing; for an unprepared track it only resets the progress. The change listener
     * is installed again on each call.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is refreshed only after playTrack or onStop has cleared the cached
                // view.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // The position variable is reused for the duration; -1 shows 0:00 as the total.
                position = this.audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormat.format(position));
                } else {
                    setTotalTimeText("0:00");
                }
                // Polling starts here and re-posts itself through progressUpdater while playback
                // continues.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only touches by the user seek. When the service plays another playlist the
                    // drag just updates the time text and the service is left alone.
                    if (fromUser && Audio291709.this.audioService != null) {
                        if (Audio291709.this.isPlayingPlaylist()) {
                            Audio291709.this.audioService.seekTo(progress);
                        }
                        Audio291709.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons follow the service's isPlaying, and updatePlayPauseButtons checks the
            // playlist match again.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * True only with a service reference, a screen playlist, and isSameAs reporting the service's
     * playlist as the same; receivers, buttons and the seek bar all gate on it.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Saves the scroll position and player state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. Then the sync task is
     * cancelled, the playback service is unbound if bound or still binding, and each registered
     * receiver is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio291709_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cache connection is unbound and its flag cleared, so the next onStart binds it
        // again.
        unbindService(this.cacheServiceConnection); this.cacheServiceBound = false;
        if (this.audioCacheServiceReceiver != null) { unregisterReceiver(this.audioCacheServiceReceiver); this.audioCacheServiceReceiver = null; }
        // Cached views are dropped so they are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * The intent carries only the file name; the playlist itself is placed with setLoadedPlaylist
     * just before the manager service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.lantevel.sholawatsedih.Audio291709.PlaylistManager.action.SAVE",
                null, this,
                Audio291709_PlaylistManager.class
        );
        intent.putExtra(
                "com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME",
                "Audio291709_playlist.json"
        );
        Audio291709_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds a playlist shell with path, automatic expand mode, the current modes and this class
     * as owner, and puts it in the manager's static slot. The intent carries the four resource
     * array ids and the file name and asks for a save once expanded. The answer arrives as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lantevel.sholawatsedih.Audio291709.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio291709_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio291709/playlist_774148_674900_291709";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio291709_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra(
                "com.lantevel.sholawatsedih.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291709_track_files
        );
        intent.putExtra(
                "com.lantevel.sholawatsedih.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291709_track_titles
        );
        intent.putExtra(
                "com.lantevel.sholawatsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291709_track_descriptions
        );
        intent.putExtra(
                "com.lantevel.sholawatsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291709_track_types
        );
        intent.putExtra(
                "com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME",
                "Audio291709_playlist.json"
        );
        intent.putExtra(
                "com.lantevel.sholawatsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        showRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // An item whose info is still being fetched is saved so onCreate can restore it and the
        // fetch can be restarted.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        // Key names must match those read back in onCreate, including this one.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise the last stored offset is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. EXPANDED status re-runs the
        // expansion, SAVED reloads the file with a one-day maximum age, and any other status
        // leaves the list as it is.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio291709_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from a preferences file named for audio activities in general rather
     * than for this screen, defaulting to SEQUENTIAL. An unknown stored name makes valueOf throw.
     * The fallback chain below runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the screen's playlist and reshuffles it for SHUFFLE, then does the same on
     * the service's playlist. The service's list is reshuffled only if hasSameTracks does not
     * match it to the screen's list that was just shuffled, or if there is no screen playlist. The
     * mode is then shown, stored in preferences and, if a message is given, announced in a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.hasSameTracks(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the control colour. Every other mode resets
     * the shuffle icon and uses the dimmer indicator colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Same pattern as getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service is told first, then the screen's playlist, then the indicator and preferences;
     * with no service or playlist only the stored preference and the indicator change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in the indicator colour, ALL_TRACKS the plain icon in the control
     * colour, ONE_TRACK the repeat-one icon in the control colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track-info fetch is cancelled and blinking stopped so neither touches this
        // instance after it is destroyed.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.blinkController.stop();
        this.audioService = null;
    }

    /**
     * Called with a fetch result, possibly off the UI thread, so all work is posted to the
     * handler. It removes progress dialog 3, fills the track-info fields and shows dialog 2. A
     * null result or the very instance ShoutcastInfo.empty() gives just the item title with no
     * stream section. Otherwise a non-empty song title is added after two line separators, e.g.
     * "Radio" and "Song" give "Radio", a blank line, then "Song".
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo downloadResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio291709.this.removeDialog(3);
                    if (downloadResult == null || downloadResult == ShoutcastInfo.empty()) {
                        Audio291709.this.trackInfoTitle = audioItem.title;
                        Audio291709.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String streamName;
                        if (downloadResult.getSongTitle().length() > 0) {
                            streamName = downloadResult.getSongTitle();
                            Audio291709.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamName;
                        } else {
                            Audio291709.this.trackInfoTitle = audioItem.title;
                        }
                        // The stream section lines are: status, where a non-zero status reads
                        // online; current and unique listeners; peak listeners; maximum listeners;
                        // and bitrate, each on its own line.
                        streamName = Audio291709.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        Audio291709.this.trackInfoShoutcast = streamName + lineSeparator + Audio291709.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)}) + lineSeparator + Audio291709.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(downloadResult.peakListeners)}) + lineSeparator + Audio291709.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(downloadResult.maxListeners)}) + lineSeparator + Audio291709.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(downloadResult.bitrate)});
                    }
                    // Artist, album and year are always cleared here, so those sections are hidden
                    // in the dialog.
                    Audio291709.this.trackInfoArtist = "";
                    Audio291709.this.trackInfoAlbum = "";
                    Audio291709.this.trackInfoYear = "";
                    Audio291709.this.trackInfoDescription = audioItem.description;
                    Audio291709.this.trackInfoScrollY = 0;
                    Audio291709.this.showingTrackInfo = true;
                    Audio291709.this.showDialog(2);
                    Audio291709.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    // For the track-info helpers: clear the request, start dialog 2 at the top, rebuild dialog 2.
    void resetTrackInfo() { this.trackInfoTask = null; this.pendingTrackInfoItem = null; }
    void updateTrackInfoViews() { this.trackInfoScrollY = 0; }
    void prepareTrackInfoDialog() { removeDialog(2); }

    /**
     * Dialog 2 inflates the track-info layout into trackInfoView; its OK button or a cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
     * and removes the dialog, so the next showDialog(3) builds it anew. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio291709.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio291709.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio291709.this.trackInfoTask != null) {
                            Audio291709.this.trackInfoTask.cancel(true);
                            Audio291709.this.trackInfoTask = null;
                            Audio291709.this.pendingTrackInfoItem = null;
                            Audio291709.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog. For dialog 2 each section is filled, or
     * hidden with its heading and line when its text is null or empty. For dialog 3 this is where
     * the fetch starts, so a dialog restored after recreation restarts the fetch for the
     * pendingTrackInfoItem read back from the bundle.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only a visible description section restores the saved scroll offset.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio291709.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream fetches stream info unless its URL equals lastBadHtml; an asset reads
            // metadata from the opened asset file; anything else reads metadata by URI. With no
            // pending item an error runnable is posted instead.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        RemoteTrackInfoTask.DownloadListener listener = new TrackDownloadListener(this, item);
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // A repeated bad URL skips the network and shows the title and description
                        // only.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataLoader assetTask = new AssetMetadataLoader(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = this.playlist.folder;
                            // The asset path joins the playlist folder and the item URI. Example:
                            // folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                            // folder uses "a.mp3" as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoShowRunnable(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoLoader remoteTask = new FileTrackInfoLoader(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds the playback service unless it is bound or already binding,
     * binds the cache service, and registers any receiver that onStop removed. It ends with
     * updateSeekBar so the control bar reflects what is known before the connection callbacks
     * arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            // The flag is set before bindService so that an onStop before the callback still
            // unbinds.
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.lantevel.sholawatsedih.audio.action.START",
                    null, this,
                    AudioService.class
            );
            intent.putExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter intentFilter;
        if (this.audioServiceReceiver == null) {
            // The DEFAULT category does not shut out broadcasts sent without categories, because a
            // filter only has to list every category the intent carries.
            intentFilter = new IntentFilter("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lantevel.sholawatsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lantevel.sholawatsedih.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lantevel.sholawatsedih.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lantevel.sholawatsedih.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lantevel.sholawatsedih.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
        // A swatch of -1 leaves the control-bar background unchanged; the title colour is applied
        // in every case.
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(titleTextRgb);
    }

    /**
     * With -1 the control colour comes from the toolbar theme's primary colour, if that theme
     * attribute resolves; otherwise the given colour is used. The indicator colour starts equal to
     * the control colour and is replaced by the theme's secondary text colour when the theme
     * resolves. Play, pause, prev, next and the two time texts get the control colour; shuffle and
     * repeat get the indicator colour until their update methods recolour them by mode.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.controlColor = color;
        }
        this.indicatorColor = this.controlColor;
        int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each entry carries the row position as its item id. Track info needs an item; the
        // ringtone option also needs telephony. Cache entries need a cacheable, non-live item with
        // caching enabled. Pause, stop and restart appear only for the current row of the playlist
        // the service is playing.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(AUDIO_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.source.isLive() && CachePreferences.isCachingEnabled()) {
                contextMenu.add(AUDIO_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(AUDIO_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(AUDIO_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(AUDIO_GROUP_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
            contextMenu.add(AUDIO_GROUP_START_PLAYING, position, 0, R.string.audio_context_menu_play);
            if (isPlayingPlaylist() && this.playlist.isCurrent(position)) {
                contextMenu.add(AUDIO_GROUP_PAUSE_PLAYING, position, 0, R.string.audio_context_menu_pause);
                contextMenu.add(AUDIO_GROUP_STOP_PLAYING, position, 0, R.string.audio_context_menu_stop);
                contextMenu.add(AUDIO_GROUP_RESET, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem audioItem;
        Intent intent;
        boolean handled;
        int itemId = menuItem.getItemId();
        // An item id of -1 has no track position, so it goes to the base class.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Each sound option first makes sure system settings may be written, then
                    // continues into the storage permission step with the same request code and
                    // track.
                    if (this.showRingtoneOption) {
                        if (canWriteSettings()) {
                            saveWithPermission(RINGTONE_REQUEST, itemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (canWriteSettings()) {
                            saveWithPermission(NOTIFICATION_REQUEST, itemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemId);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (canWriteSettings()) {
                            saveWithPermission(ALARM_REQUEST, itemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST, itemId);
                            break;
                        }
                    }
                    break;
                case 4:
                    if (this.showShareOption) {
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                // An item yielding no share text falls back to a listening-to
                                // message naming the app.
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case AUDIO_GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // starts the fetch from this field.
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case AUDIO_GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        // With a bound cache service the download starts directly. Otherwise an
                        // intent with AUTOPLAY true is sent to the cache service, and that flag is
                        // what AudioCacheServiceReceiver checks to play the track once it is
                        // ready.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case AUDIO_GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case AUDIO_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case AUDIO_GROUP_START_PLAYING:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_GROUP_PLAY:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_GROUP_PAUSE_PLAYING:
                    // Pause and stop act only on the current row of the playlist the service is
                    // playing, the same condition under which the menu offered them.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case AUDIO_GROUP_STOP_PLAYING:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case AUDIO_GROUP_RESET:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // For the current row the service seeks to 0 and the cached progress is
                        // reset. Any other row only has its cached progress reset, which needs the
                        // cache service. The list is redrawn only if one of these happened.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case AUDIO_GROUP_DELETE_CACHED:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.lantevel.sholawatsedih.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every known group reports handled, even when its guards skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio291709_activity_title);
        // The control-bar stub is inflated here; NO_ID lets the inflated root keep the id from its
        // own layout, and onToolbarSwatchReady later looks up R.id.music_controls as a
        // LinearLayout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        View button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize the list view
        // itself.
        this.recyclerView.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.listLayoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the track-info dialog state, the title and the refresh flags saved by
        // onSaveInstanceState. A restored pending item marks a fetch in progress, which later
        // forces a zero max age on the playlist load.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingPlaylistRefresh = false;
        // While the manager is still loading, for example after a rotation, no new request is
        // sent. A fresh start only works out the expandable flag; an expansion in progress gets
        // its spinner.
        if (Audio291709_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = 
                        Playlist.isExpandable(
                                this, 
                                R.array.Audio291709_track_types, 
                                R.array.Audio291709_track_files
                        );
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio291709_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // The list the manager already holds shows until its result arrives.
            this.playlist = Audio291709_PlaylistManager.getLoadedPlaylist();
            if (this.playlist != null) {
                refreshTrackList();
            }
        } else {
            // When the manager is idle, an expandable list is requested from it, and a fixed list
            // is built here from the resource arrays with the current modes and shown at once.
            this.playlistExpandable = 
                    Playlist.isExpandable(
                            this, 
                            R.array.Audio291709_track_types, 
                            R.array.Audio291709_track_files
                    );
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A zero max age is passed while track info is shown or being fetched; otherwise
                // the saved file may be up to a day old.
                long maxAgeMillisecs = (this.showingTrackInfo || restoringTrackInfo) ? 0 : 86400000L;
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio291709/playlist_774148_674900_291709";
                Playlist.PlaylistExpander resourceBuilder = builder.loadTracks(
                        this,
                        R.array.Audio291709_track_files,
                        R.array.Audio291709_track_titles,
                        R.array.Audio291709_track_descriptions,
                        R.array.Audio291709_track_types
                );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced into the action bar with its own icon;
        // otherwise it is removed.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries mirror the modes stored in preferences, so they stay right
        // after changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String shareText = "";
                // A prepared service supplies the share text even if it plays another playlist:
                // its now-playing text is used unless it is empty or the no_track string, and the
                // URL of a remote current item is appended. Without a prepared service the
                // screen's current item is used, and with neither the app-name message.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{trackName});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before a refresh so the rebuilt list can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries report not handled, so the base class also receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries change the mode only when a playlist exists; without one they are
                // passed on to the base class.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The base class is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; the grant is checked again with canWriteSettings. If granted
        // and a request is pending, it continues into the storage permission step; if not granted,
        // the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionRequest == -1 || this.pendingTrackIndex == -1)) {
                    saveWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code names the sound type, and pendingTrackIndex holds the track index. An
     * empty grant array (request interrupted) or a denial sets nothing. The pending state is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the pending field rather than the request, so it
                    // must still hold the value stored before the request.
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each time-text setter finds its view on first use and does nothing while the view is absent.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when no title view exists, so the text still survives through
        // the instance bundle.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this screen's
     * playlist. Example: a service playing another screen's playlist leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, or swaps the
     * playlist into the existing one. Then it scrolls to the row saved by savePlaybackState. A
     * pending refresh plays the first track when the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this, this, this, this.playlist,
                                R.layout.audio_list_row_audio291709
                        )
                );
            } else {
                PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.listLayoutManager != null) {
                    this.listLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    playTrack(0);
                }
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu; with one, the spinner replaces the item's view now.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            // Clearing the action view restores the item's normal icon, and any deferred spinner
            // request is dropped.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(
                        new Intent(
                            this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass()
                        )
                );
            }
        } else if (id == R.id.play) {
            // Play hands the screen's playlist to the service and plays its current index, or
            // index 0 when there is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.lantevel.sholawatsedih.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service only when it plays this playlist; otherwise
            // they just move the screen's own cursor and redraw the rows without starting
            // playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
            // state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
            // back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Yields "audio_event" from the activity type label.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
}
