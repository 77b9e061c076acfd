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
import android.support.v4.content.ContextCompat;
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
 * Implements the click listener for the control bar and both PlaylistAdapter callbacks, so the
 * adapter created in refreshList reports row taps and context-menu builds straight back to this
 * activity.
 */
public class Audio291395 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackActionListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable delegates to it with the key "material".
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    /**
     * Holds -1 until onCreate looks it up through AppInfo; the share actions pass it to
     * AppInfo.getAppName to build the fallback text.
     */
    int appNameId = -1;
    /**
     * Set by onToolbarSwatchReady only when a swatch colour arrives (rgb other than -1), and
     * painted behind the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Request code of a set-as-sound request that is waiting on a dialog, the write-settings
     * screen or the permission prompt: 1 is ringtone, 2 notification sound and 3 alarm sound,
     * matching the context-menu group ids, and -1 means nothing is pending. Every dialog exit,
     * settings result and permission result puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that the pending set-as-sound request refers to, -1 together with
     * pendingRequestCode when nothing waits. onRequestPermissionsResult reads it before clearing
     * it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in each onStart from PodcastPreferences; STREAM is only the value before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Copy of the last text given to setTrackTitle, kept even when the title view is missing.
     * onSaveInstanceState stores it, and the Stopped and NOW_PLAYING_TEXT_CHANGED handling compare
     * it with the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder in playlistServiceConnection and dropped in onDestroy; it is null before
     * the first connection, so each use is guarded.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and onStop
     * unregisters it and nulls it, which keeps one registration per started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from the binder in cacheServiceConnection. The download and delete actions check it and,
     * when it is null, start the service with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The pass started by AudioCacheServiceReceiver when the cache reports LOADED; onStop cancels
     * it and clears the field.
     */
    private CacheStateUpdateTask cacheStateUpdateTask;
    /**
     * Created on first use by showToast and then reused, so later messages go through the same
     * toast with new text.
     */
    private Toast toast = null;
    /**
     * Start value only; applyToolbarColors replaces it with the toolbar text colour. normalColor
     * paints the transport buttons, the time and title texts, and any indicator whose mode is
     * switched on.
     */
    private int normalColor = -536870913;
    /**
     * Colour for indicators whose mode is off (sequential shuffle, repeat OFF). applyToolbarColors
     * derives it from the toolbar theme's secondary text colour and falls back to normalColor.
     */
    private int accentColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set on connect and cleared on disconnect and in onStop; onStart binds the cache service
     * again only while it is false.
     */
    private boolean cacheServiceBound = false;
    /**
     * Set as soon as bindService is called for the audio service and cleared only in onStop, so
     * onStart does not issue a second bind while the first is still connecting. onStop unbinds
     * when either this field or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * The sharing and sound flags start true and are not assigned anywhere else in this class.
     * onCreateTrackContextMenu and onContextItemSelected check them before offering or running
     * each action, and shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink: false means the next tick hides the time, true means it
     * shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the thread that constructs the activity, the main thread, so work posted from
     * background loader callbacks runs where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Texts shown by dialog 2. showTrackInfo fills them, onPrepareDialog copies them into the
     * views and hides any empty section, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState reads it, and
     * onPrepareDialog applies it again after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose info dialog 3 is fetching. The context menu sets it before showDialog(3), it is
     * stored as "GettingTrackInfo" so a recreated activity resumes the fetch, and it is cleared
     * when the result arrives or the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running loader, kept so that cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so more than one thread sees the same value. It is restored from the
     * "LastBad7Html" key, and a live item whose uri equals it skips the network fetch and gets
     * empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays need expanding by the playlist manager, as Playlist.isExpandable
     * reports. It picks the load path in onCreate and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean playlistRefreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, set in onCreateOptionsMenu only while needRefreshAction is true;
     * showRefreshAction puts a spinner in it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once refreshMenuItem is available. It is also saved in instance state.
     */
    private boolean progressActionPending;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing, and cleared by its OK and cancel handlers. A restored true
     * makes onCreate load the playlist with an age limit of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After the service connects it can be the very object the service
     * plays from, so changes to its current index or modes then apply to the service's list as
     * well.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingCacheRequest;
    /**
     * Views looked up lazily and cached. onStop nulls the seek bar and the title view so the next
     * use looks them up again, and a null trackTitleView also tells updateSeekBar to rewrite the
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Reconciles the two playlists once the audio service connects. If the service already holds a
     * non-empty list that isSameAs this one, the activity adopts the service's object and points
     * the adapter at it; if the service holds none or an empty one, it receives this list. A
     * non-empty but different service list is left alone. In both handled cases autoplay is
     * switched off and the start position set to 0.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio291395.this.audioService = (AudioService) binder.serviceRef.get();
            Audio291395.this.serviceBound = true;
            Audio291395.this.updateSeekBar();
            // The service can already be paused when the screen comes back, so the time display
            // starts blinking here rather than waiting for a Paused broadcast.
            if (Audio291395.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio291395.this.blinkHandler != null) {
                    Audio291395.this.blinkHandler.start();
                }
            }
            Playlist servicePlaylist;
            if (Audio291395.this.playlist != null && Audio291395.this.audioService != null) {
                servicePlaylist = Audio291395.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and player state on
                    // screen.
                    if (Audio291395.this.playlist.isSameAs(servicePlaylist)) {
                        Audio291395.this.playlist = servicePlaylist;
                        Audio291395.this.audioService.startPosition = 0;
                        Audio291395.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio291395.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio291395.this.audioService.setPlaylist(Audio291395.this.playlist);
                    Audio291395.this.audioService.startPosition = 0;
                    Audio291395.this.audioService.setAutoPlay(false);
                }
                // A refresh that asked for playback before the service was ready is carried out
                // now.
                if (Audio291395.this.playlistRefreshPending) {
                    Audio291395.this.playTrackAt(0);
                    Audio291395.this.playlistRefreshPending = false;
                }
            }
            // The indicators use the stored modes, because loadShuffleMode and loadRepeatMode read
            // preferences first.
            Audio291395.this.updateShuffleIndicator(Audio291395.this.loadShuffleMode());
            Audio291395.this.updateRepeatIndicator(Audio291395.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio291395.this.serviceBound = false;
        }
    };
    /**
     * Once the cache service connects it is asked to load "Audio291395_cache.dat"; its LOADED
     * broadcast then starts a CacheStateUpdateTask through AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio291395.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio291395.this.cacheServiceBound = true;
            Audio291395.this.audioCacheService.requestLoad("Audio291395_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio291395.this.cacheServiceBound = false;
            Audio291395.this.pendingCacheRequest = null;
        }
    };
    /**
     * Flashes the current-time text while paused: each tick shows or hides it according to blinkOn
     * and then flips blinkOn. Starting from false, the ticks go hidden, shown, hidden, and so on.
     * It is started by a Paused state or by a paused service found on connect, and stopped on
     * Preparing, Playing and Stopped, which also make the view visible again.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // nextBlinkOn ends up as the negation of blinkOn.
            boolean nextBlinkOn = false;
            // Nothing toggles before the time view has been looked up, so the phase waits for it.
            if (Audio291395.this.currentTimeView != null) {
                if (Audio291395.this.blinkOn) {
                    Audio291395.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio291395.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                if (!Audio291395.this.blinkOn) {
                    nextBlinkOn = true;
                }
                Audio291395.this.blinkOn = nextBlinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and time text once every 1000 ms while playing. It reschedules itself
     * only while the service still reports isPlaying, so a pause or stop ends the loop, and
     * updateSeekBar posts it again when playback resumes. A position of -1 from the service shows
     * as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio291395.this.audioService != null) {
                if (Audio291395.this.seekBar != null) {
                    int currentPosition = Audio291395.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Audio291395.this.seekBar.setProgress(currentPosition);
                        Audio291395.this.setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        Audio291395.this.seekBar.setProgress(currentPosition);
                        Audio291395.this.setCurrentTimeText("0:00");
                    }
                    if (Audio291395.this.audioService.isPlaying()) {
                        Audio291395.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Intro"
     * and artist "X" give "Intro (X)", and title "Intro" with album "Y" gives "Intro (Y)". Remote
     * items add a space and the uri. An item with no title uses its uri; with neither, "" is
     * returned unwrapped.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying;
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With all three parts missing the title gets no brackets. The chain below joins
                // the parts present with ", ", so album "Y" and year "2001" without an artist give
                // "Intro (Y, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = nowPlaying + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    nowPlaying = text + ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                nowPlaying = (uri == null || uri.length() <= 0) ? "" : audioItem.uri;
            }
        } else {
            nowPlaying = "";
        }
        // An empty result stays empty instead of being wrapped in listening_to, which lets the
        // share callers detect it and substitute the app name.
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    /**
     * Second step of setting a sound, entered directly when write-settings access is already
     * there, or after the settings screen returns. Without WRITE_EXTERNAL_STORAGE it asks for it,
     * first through a confirmation dialog when the platform says a rationale should be shown, and
     * leaves the pending fields for onRequestPermissionsResult. With the permission already
     * granted it calls setItemAsSound at once and clears the pending fields.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio291395.this.pendingRequestCode = -1;
                                Audio291395.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code, not a constant, is the permission request
                                // code, so onRequestPermissionsResult can tell which sound type
                                // was asked for.
                                ActivityCompat.requestPermissions(Audio291395.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio291395.this.pendingRequestCode);
                                return;
                            default:
                                Audio291395.this.pendingRequestCode = -1;
                                Audio291395.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio291395.this.pendingRequestCode = -1;
                        Audio291395.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code does
        // nothing but still clears the pending fields.
        switch (requestCode) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved "Audio291395_playlist.json", passing
     * maxAgeMillis as the oldest copy to accept. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED triggers
     * expandPlaylist. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.action.LOAD", null,
                this, Audio291395_PlaylistManager.class);
        loadIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291395_playlist.json");
        loadIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the dialog-2 fields for a live item and shows the dialog. The task fields are cleared
     * at once on the calling thread, while the view work is posted to handler, so callbacks from
     * background loaders reach the views on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String sep;
                    // The progress dialog 3 is removed, not just dismissed, so the next request
                    // builds it anew.
                    Audio291395.this.removeDialog(3);
                    // Null or the shared empty instance means no stream data: the section is left
                    // blank, and onPrepareDialog will hide it.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Audio291395.this.trackInfoTitle = item.title;
                        Audio291395.this.trackInfoShoutcast = "";
                    } else {
                        sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The stream's current song goes under the item title after a blank
                            // line: title "Radio" and song "Song" become "Radio", two separators,
                            // then "Song".
                            Audio291395.this.trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            Audio291395.this.trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // according to a non-zero status, current and unique listeners, peak,
                        // maximum, and bitrate.
                        Audio291395.this.trackInfoShoutcast = (info.status != 0 ? Audio291395.this.getString(R.string.metadata_status_online) : Audio291395.this.getString(R.string.metadata_status_offline)) + sep + Audio291395.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + sep + Audio291395.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + sep + Audio291395.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + sep + Audio291395.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    }
                    // Live items carry no tag data here, so these sections are emptied and
                    // onPrepareDialog hides them.
                    Audio291395.this.trackInfoArtist = "";
                    Audio291395.this.trackInfoAlbum = "";
                    Audio291395.this.trackInfoYear = "";
                    Audio291395.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    Audio291395.this.trackInfoScrollY = 0;
                    Audio291395.this.showingTrackInfo = true;
                    Audio291395.this.showDialog(2);
                    Audio291395.this.isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // For the track-info helpers: clear the request, start dialog 2 at the top, rebuild dialog 2.
    void resetTrackInfo() { this.trackInfoTask = null; this.pendingTrackInfoItem = null; }
    void updateTrackInfoViews() { this.trackInfoScrollY = 0; }
    void prepareTrackInfoDialog() { removeDialog(2); }

    /**
     * Shows whether shuffle is on. SHUFFLE tints the button with normalColor and keeps whatever
     * drawable it has; every other mode sets the shuffle drawable and tints it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the indicator,
     * stores the mode name under "PLAYLIST_MODE", and shows text as a toast when it is non-empty.
     * Turning shuffle on reshuffles the local list each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local list or hasSameTracks
            // reports a difference; otherwise the shuffle of the local list above stands for both.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so loadShuffleMode can turn it back with valueOf; commit
                // writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Repeat OFF gets the plain repeat icon in accentColor, ALL_TRACKS the same icon in
     * normalColor, and ONE_TRACK the repeat-one icon in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Does for repeat what setShuffleMode does for shuffle: it tells the service directly, sets
     * the local list, redraws the indicator and stores the name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when playing is true and the service is playing this screen's
     * list; in every other case the play button shows. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (!playing || !isPlayingCurrentPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }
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
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * cache service's path for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier releases get true without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Returns false for a null value or one equal to lastBadHtml, and true for anything else.
     * onPrepareDialog uses it to decide whether a live item's info is fetched.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        if (html == null || html.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * First step of setting a sound when write-settings access is missing. After confirmation it
     * opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
     * onActivityResult continues from there. The pending fields outlast this call and are cleared
     * on the negative button, any other button, or cancel.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio291395.this.pendingRequestCode = -1;
                        Audio291395.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package name in the data uri selects which app's setting the screen
                        // shows.
                        intent.setData(Uri.parse("package:com.lantevel.sholawatsedih"));
                        Audio291395.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio291395.this.pendingRequestCode = -1;
                        Audio291395.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio291395.this.pendingRequestCode = -1;
                Audio291395.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track
     * that the service is currently on.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service object or a new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // At both call sites this.playlist already holds newPlaylist, so this compares the
                // service's list with the new one; when they are equal the index repair is
                // skipped.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A different list on the service is left playing untouched, and the new list
                    // is not handed to it.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The index is trusted only when the service list's entry there matches the
                    // track the service reports. Otherwise the current track is searched for in
                    // the new list, first as an item and then by its uri. For example, if the
                    // service plays "b" and "b" sits at index 3 of the new list, 3 becomes the new
                    // list's current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentSong = this.audioService.getCurrentItem();
                        if (currentSong != null) {
                            index = newPlaylist.indexOf(currentSong);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentSong.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1, or any index outside the new list, leaves the new list's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state onto the new list, where saveListState later
                // stores it.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Every path that reaches this point gives the service the new list with startPosition
            // reset to 0, whether or not the index was repaired.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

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
     * Sets normalColor and accentColor and paints the control bar with them. An argument of -1
     * (from onCreate) takes the primary colour of the toolbar_theme attribute; any other value is
     * the text colour from the toolbar swatch. accentColor starts equal to normalColor and becomes
     * the theme's secondary text colour when the theme attribute resolves. If the attribute
     * resolves to 0 while the argument is -1, normalColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            color = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (color != 0) {
                this.normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, color));
            }
        } else {
            this.normalColor = color;
        }
        this.accentColor = this.normalColor;
        color = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (color != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, color), this.normalColor);
        }
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get accentColor here whatever their mode; updateShuffleIndicator and
        // updateRepeatIndicator recolour them when the service connects or a mode changes.
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones, that the device has
     * telephony; each failure shows a long toast. When all checks pass, SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setItemAsSound(int listIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem;
                Intent intent;
                if (this.playlist.isValidIndex(listIndex)) {
                    selectedItem = this.playlist.getItem(listIndex);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    // A live stream is refused, and the message names the sound type it was meant
                    // for.
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Makes listIndex current, hands the whole list to the service with autoplay off and start
     * position 0, and sends the play action with the index. Nothing is sent when the adapter has
     * no item at that index or no service object exists, though the local current index has
     * already moved.
     */
    private void playTrackAt(int listIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(listIndex);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(listIndex);
        }
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lantevel.sholawatsedih.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar write the service's now-playing
            // text.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updateSeekBar();
            } else {
                this.serviceBindRequested = true;
                bindService(intent, this.playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Builds "audio_event" from the lower-cased activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by the context menu have names; any other value
     * throws IllegalArgumentException.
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
     * statusText is updated even when no title view exists, so the text still reaches saved state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291395_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True only when the service and the local list both exist and the service's list isSameAs
     * this one. Most handlers use it to decide whether service broadcasts and seeking apply to
     * this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE makes this
     * false, which hides and refuses the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts an indeterminate progress view into the refresh item; if the menu is not built yet, it
     * sets progressActionPending so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressActionPending = false;
            return;
        }
        this.progressActionPending = true;
    }

    /**
     * Removes the progress view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressActionPending = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is looked up
     * again on every call and is disabled unless the service is playing this list. For a prepared
     * track the maximum is the duration, and position or duration values of -1 show as 0:00; an
     * unprepared track gets progress 0. The change listener is attached again on every call.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                currentPosition = this.audioService.getDuration();
                if (currentPosition != -1) {
                    setTotalTimeText(TimeFormat.format(currentPosition));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Restarts the once-a-second progress loop, which stopped itself when playback
                    // last ended.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act, because progress set from code also fires this
                    // callback.
                    if (fromUser && Audio291395.this.audioService != null) {
                        // Seeking applies only to the list the service is playing, but the time
                        // text follows the thumb regardless.
                        if (Audio291395.this.isPlayingCurrentPlaylist()) {
                            Audio291395.this.audioService.seekTo(progress);
                        }
                        Audio291395.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The intent names only the file; the list itself goes through
     * Audio291395_PlaylistManager.setCurrentPlaylist, which therefore runs before startService.
     * PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.action.SAVE", null, this, Audio291395_PlaylistManager.class);
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291395_playlist.json");
        Audio291395_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Row taps with a negative index are ignored.
     */
    @Override
    public final void onTrackSelected(int listIndex) {
        if (listIndex >= 0) {
            playTrackAt(listIndex);
            Audio291395.getEventName();
            Audio291395.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for the row at itemID. Each entry's group id selects the action
     * in onContextItemSelected, and its item id carries the row index. Track info appears only
     * when the item exists, ringtone only with telephony, the four cache entries only for a
     * cacheable non-live item with caching enabled, and pause, stop and restart only for the
     * current track of the list the service is playing. Play is always offered.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemID) {
        if (this.playlist != null && this.playlist.isValidIndex(itemID)) {
            AudioItem selectedItem = this.playlist.getItem(itemID);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, itemID, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item the menu gets a generic header and no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemID, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, itemID, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, itemID, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemID, 0, R.string.audio_context_menu_share);
            }
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive() && CachePreferences.isCachingEnabled()) {
                menu.add(11, itemID, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemID, 0, R.string.audio_context_menu_download);
                menu.add(13, itemID, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, itemID, 0, R.string.audio_context_menu_delete_cached_file);
            }
            menu.add(14, itemID, 0, R.string.audio_context_menu_play);
            if (isPlayingCurrentPlaylist() && playlist.isCurrent(itemID)) {
                menu.add(16, itemID, 0, R.string.audio_context_menu_pause);
                menu.add(17, itemID, 0, R.string.audio_context_menu_stop);
                menu.add(18, itemID, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * An rgb of -1 means no swatch colour, and the bar background then stays as laid out. textRgb
     * goes to applyToolbarColors, where -1 likewise falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textRgb) {
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textRgb);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the MANAGE_WRITE_SETTINGS screen opened by
        // requestWriteSettingsPermission. Access is checked again through canWriteSettings rather
        // than read from resultCode. When access was granted and a request is pending, the storage
        // step follows; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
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
     * Dispatches the control bar. Play hands this list to the service and starts its current track
     * (index 0 without a list), replacing whatever list the service had. Previous and next go to
     * the service when it is playing this list; otherwise they only move the local current index
     * and redraw the rows. The shuffle button toggles the stored mode, and the repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.lantevel.sholawatsedih.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    // Player type 0 matches the START intent built in onStart.
                    intent.putExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio291395.getEventName();
                    Audio291395.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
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
                if (isPlayingCurrentPlaylist()) {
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
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs a context-menu action chosen by group id, with the row index as item id. An item id of
     * -1 and any unknown group go to the superclass. Known groups return true even when their
     * checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int itemID = item.getItemId();
        if (itemID != -1) {
            switch (item.getGroupId()) {
                // The three sound groups first make sure of write-settings access, then of storage
                // permission, before setItemAsSound runs.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemID);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemID);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemID);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemID);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemID);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemID);
                        break;
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemID);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                // An item that yields no text still shares a listening_to message
                                // built from the app's name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemID);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            // Dialog 3's onPrepareDialog reads this item and starts the loader
                            // whose result fills dialog 2.
                            this.pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                // Group 11 downloads and then plays; group 12 only downloads. With the cache
                // service bound the call goes straight to it; otherwise the service is started
                // with a DOWNLOAD intent whose AUTOPLAY extra is true for group 11 and false for
                // group 12, the flag AudioCacheServiceReceiver checks before starting playback.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemID);
                        if (!(selectedItem == null || !selectedItem.isCacheable() || selectedItem.source.isLive())) {
                            Intent cacheIntent;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selectedItem.uri, false, true);
                            } else {
                                cacheIntent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            Audio291395.getEventName();
                            Audio291395.this.getActivityTitleForAnalytics();
                            break;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemID);
                        if (!(selectedItem == null || !selectedItem.isCacheable() || selectedItem.source.isLive())) {
                            Intent cacheIntent;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selectedItem.uri, false, false);
                                break;
                            }
                            cacheIntent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            break;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemID);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemID);
                    Audio291395.getEventName();
                    Audio291395.this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemID);
                    Audio291395.getEventName();
                    Audio291395.this.getActivityTitleForAnalytics();
                    break;
                // Pause, stop and restart act only on the current track of the list the service is
                // playing, and they first switch autoplay off with start position 0.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemID)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemID)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                // Restart seeks the current track to 0 and resets its cached progress. For any
                // other row only the cached progress is reset, which needs the cache service. The
                // rows are redrawn whenever something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemID)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUrl(itemID), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUrl(itemID), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service or, when it is not bound, by
                // starting the service with a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemID);
                        if (selectedItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(selectedItem.uri);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the screen, restores the saved dialog and status fields, then picks one of three ways
     * to get the list: reuse the one the playlist manager is still loading, load the saved
     * expanded list, or build it here from the resource arrays. The services are not bound here;
     * onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio291395_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means appNameId is not set yet.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending = false;
        // These keys must match the ones written by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title at once, before any service broadcast arrives.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Creation never starts track 0 by itself.
        this.playlistRefreshPending = false;
        if (Audio291395_PlaylistManager.isLoading(this)) {
            // Without saved state the expandable flag is worked out again; with saved state the
            // restored flags stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291395_track_types, R.array.Audio291395_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion still in progress shows the spinner, or queues it until the menu
            // exists.
            if (Audio291395_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // The list the manager already holds shows until its result arrives.
            this.playlist = Audio291395_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null) {
                refreshList();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291395_track_types, R.array.Audio291395_track_files);
            Playlist.PlaylistExpander playlistExpander;
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While the info dialog is showing or being fetched the age limit is 0; otherwise
                // it is 86400000 ms, one day.
                if (this.showingTrackInfo || trackInfoPending) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                // A non-expandable list is built at once from the files, titles, descriptions and
                // types arrays with the stored modes, and shown immediately.
                playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio291395/playlist_774148_674900_291395";
                playlistExpander = playlistExpander.loadTracks(this, R.array.Audio291395_track_files, R.array.Audio291395_track_titles, R.array.Audio291395_track_descriptions, R.array.Audio291395_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshList();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * Gets the repeat mode from preferences if it exists there, or from the
     * current playlist if the playlist has been loaded, or from the active
     * audio service.  Returns Repeat.OFF if nothing else worked.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // With OFF passed as the getString default, repeatMode is non-null whenever the
            // preferences object exists, so the fallbacks below run only without it. A stored name
            // that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Gets the shuffle mode from preferences if it exists there, or from the
     * current playlist if the playlist has been loaded, or from the active
     * audio service.  Returns Mode.SEQUENTIAL if nothing else worked.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // As in loadRepeatMode, the SEQUENTIAL default makes the value non-null whenever
            // preferences exist, and an unknown stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Binds the audio service with a START intent unless it is bound or already requested, binds
     * the cache service unless it is bound, registers each of the four receivers not yet
     * registered, and refreshes the seek bar. onStop undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.lantevel.sholawatsedih.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound stays false until the connection callback runs.
        if (!this.cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED");
            filter.addAction("com.lantevel.sholawatsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantevel.sholawatsedih.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantevel.sholawatsedih.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantevel.sholawatsedih.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantevel.sholawatsedih.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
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

    /**
     * Only expandable lists are refreshed on return: an EXPANDED status from the manager triggers
     * another expansion, and a SAVED status triggers a load of the saved file accepting a copy up
     * to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio291395_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * The scroll offset is read from the live dialog view only while dialog 2 shows; otherwise no
     * scroll key is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View dialogContent = this.trackInfoView.findViewById(R.id.scrollview);
            if (dialogContent != null) {
                this.trackInfoScrollY = dialogContent.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.progressActionPending);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving the first visible row here lets refreshList scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache pass, unbinds
     * both services, unregisters every receiver, and drops the cached seek bar and title view so
     * the next start looks them up again. The spinner is removed and its deferred request cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio291395_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheStateUpdateTask != null) {
            this.cacheStateUpdateTask.cancel(true);
            this.cacheStateUpdateTask = null;
        }
        unbindService(this.cacheServiceConnection); this.cacheServiceBound = false;
        if (this.audioCacheServiceReceiver != null) { unregisterReceiver(this.audioCacheServiceReceiver); this.audioCacheServiceReceiver = null; }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playlistServiceConnection);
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
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is forced into the toolbar with its icon when sharing is on, and removed
     * otherwise. The refresh item exists only for expandable lists, and a spinner requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActionPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before each display the shuffle and repeat submenus check the entries that match the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuID;
                MenuItem checkedItem;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                    default:
                        menuID = R.id.repeat_mode_off;
                        break;
                }
                checkedItem = subMenu.findItem(menuID);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow actions. Refresh saves the list scroll and starts a new
     * expansion, and the repeat entries act only once a list exists. Share prefers the service's
     * now-playing text when its track is prepared, leaving out the no_track placeholder and adding
     * the uri of a remote item; without a prepared track it describes the local current item, and
     * with no text at all it uses the app's name. The shuffle entries apply the mode and report
     * not handled, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemID = item.getItemId();
        switch (itemID) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Audio291395.getEventName();
                Audio291395.this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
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
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                shareText = shareText.length() == 0 ? getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)}) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any info loader, stops the blink timer and drops the service reference; the
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.blinkHandler.stop();
        this.audioService = null;
    }

    /**
     * Builds the two managed dialogs. Dialog 2 keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill, and both OK and cancel mark it as closed. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the loader and removes the dialog, so
     * the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        Audio291395.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio291395.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio291395.this.trackInfoTask != null) {
                            Audio291395.this.trackInfoTask.cancel(true);
                            Audio291395.this.trackInfoTask = null;
                            Audio291395.this.pendingTrackInfoItem = null;
                            Audio291395.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Starts a full rebuild of the list in the playlist manager. An expander with the path and the
     * stored modes, but with no loadTracks call, goes into the manager's shared slot; the array
     * resource ids travel in the intent, and SAVE_AFTER_EXPANDING asks for the result to be saved
     * to the same JSON file. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291395_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio291395/playlist_774148_674900_291395";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio291395_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291395_track_files);
        expandIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291395_track_titles);
        expandIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291395_track_descriptions);
        expandIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291395_track_types);
        expandIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291395_playlist.json");
        expandIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Puts this.playlist into the list view, creating the adapter on first use with this activity
     * as context and as both listeners, then scrolls to the row saved by saveListState. Once the
     * service exists, a pending refresh starts track 0 only when the service is stopped or paused
     * on a different list, and is cleared either way.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio291395));
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            int listIndex = 0;
            // getPreferences is the activity's own preference file, separate from the shared file
            // that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlistRefreshPending && this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                this.playlistRefreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * list's player state and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Dialog 3 starts the info fetch for pendingTrackInfoItem, and dialog 2 copies the info fields
     * into its views. With no item an error runnable is posted. A live item whose uri differs from
     * lastBadHtml is fetched with ShoutcastInfoTask, and an equal one is shown at once with empty
     * stream info. A file among the app's assets is read through an asset file descriptor, and any
     * other item through FileTrackInfoLoader on its uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }
            AudioItem item = this.pendingTrackInfoItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Audio291395_TrackInfoErrorRunnable(this));
                }
            } else if (item.source.isLive()) {
                if (isDifferentFromLastBadHtml(item.uri)) {
                    this.pendingTrackInfoItem = item;
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio291395_TrackDownloadListener(this, item));
                    this.trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, ShoutcastInfo.empty());
            } else {
                this.pendingTrackInfoItem = item;
                TrackInfoCallback listener = new Audio291395_TrackInfoReadyCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataLoader task = new AssetMetadataLoader(listener);
                    this.trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist.folder;
                        // The playlist folder prefixes the asset path: folder "music" and uri
                        // "a.mp3" give "music/a.mp3", and a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio291395_TrackInfoShowRunnable(this, item));
                            return;
                        }
                        return;
                    }
                }
                FileTrackInfoLoader task = new FileTrackInfoLoader(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
        } else if (!(!this.showingTrackInfo || this.trackInfoView == null || this.trackInfoView == null)) {
            TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // A missing title shows the track_has_no_title text. Each section below has a
                // heading, a divider line and a text, and all three are hidden together when the
                // section's text is empty.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    title.setText(getString(R.string.track_has_no_title));
                } else {
                    title.setText(this.trackInfoTitle);
                }
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView field = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (field != null) {
                    field.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (field != null) {
                    field.setText(this.trackInfoArtist);
                    field.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            field = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (field != null) {
                    field.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (field != null) {
                    field.setText(this.trackInfoAlbum);
                    field.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            field = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (field != null) {
                    field.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (field != null) {
                    field.setText(this.trackInfoYear);
                    field.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            field = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (field != null) {
                    field.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (field != null) {
                    field.setText(this.trackInfoShoutcast);
                    field.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            field = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (field != null) {
                    field.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (field != null) {
                field.setText(this.trackInfoDescription);
                field.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after the new description has been laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio291395.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with playback, then redraws the list if anything changed. Whoever creates it must set
     * activity before execute, and onStop cancels it. It reads the activity's fields from the
     * worker thread.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Audio291395 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With an audio service each track is checked for a stale done flag, a queued
                // download and its play status; without one only done flags are checked.
                if (this.activity.audioService != null) {
                    boolean playingThisList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playingThisList) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        // isCurrent is acted on only together with playingThisList, so for another
                        // list no track takes a playing status.
                        currentTrack = AudioItem.empty();
                    }
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass through the loop, so a cancel from
                    // onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentTrack);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(uri);
                                // A done flag stays only while caching is enabled and the file
                                // still exists; for example, a done item whose file has been
                                // deleted is set back to not done.
                                if (item.done && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.audioCacheService.setItemDone(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = item.status;
                                // With auto download on, a queued cacheable non-live track is
                                // started. Otherwise a PLAYING or STREAMING status left on a track
                                // that is not the service's current one becomes STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        this.activity.audioCacheService.startDownload(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisList || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track on this list takes STREAMING or PLAYING
                            // while it plays and PAUSED while paused, and otherwise keeps its
                            // status.
                            if (playingThisList && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).done
                                    && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setItemDone(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass was not cancelled and reported a change.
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
     * LOADED starts a fresh cache pass. For any other cache broadcast, an AUTOPLAY extra together
     * with a uri found in this list plays that track; everything else just redraws the rows with
     * the new cache status.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio291395.this.cacheStateUpdateTask = new CacheStateUpdateTask();
                Audio291395.this.cacheStateUpdateTask.activity = Audio291395.this;
                Audio291395.this.cacheStateUpdateTask.execute();
            } else if (intent.getBooleanExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false) && Audio291395.this.playlist != null
                    && Audio291395.this.playlist.indexOfUrl(intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI")) >= 0) {
                Audio291395.this.playTrackAt(Audio291395.this.playlist.indexOfUrl(intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI")));
            } else if (Audio291395.this.recyclerView != null && Audio291395.this.recyclerView.getAdapter() != null) {
                Audio291395.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED take the manager's list as
     * this.playlist with the stored modes, sync it with the service, show it and redraw the
     * indicators; LOADED also saves it and updates the seek bar and the blink. NOT_LOADED starts
     * an expansion, and an ERROR whose status is ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingCurrentPlaylist = true;
                // Decided before this.playlist is replaced: true when a service exists and either
                // holds no list or holds one that isSameAs the old list; false without a service
                // or when the service plays a different list.
                if (Audio291395.this.audioService == null
                        || Audio291395.this.audioService.getPlaylist() != null && !Audio291395.this.audioService.getPlaylist().isSameAs(Audio291395.this.playlist)) {
                    playingCurrentPlaylist = false;
                }
                repeatMode = Audio291395.this.loadRepeatMode();
                shuffleMode = Audio291395.this.loadShuffleMode();
                Playlist currentPlaylist = Audio291395_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio291395.this.playlist = currentPlaylist;
                    Audio291395.this.playlist.repeatMode = repeatMode;
                    Audio291395.this.playlist.shuffleMode = shuffleMode;
                    Audio291395.this.syncWithServicePlaylist(Audio291395.this.playlist);
                    Audio291395.this.refreshList();
                    Audio291395.this.updateShuffleIndicator(Audio291395.this.loadShuffleMode());
                    Audio291395.this.updateRepeatIndicator(Audio291395.this.loadRepeatMode());
                    Audio291395.this.savePlaylist();
                    // A service that was on the old list gets the new one outright, even when
                    // syncWithServicePlaylist returned early.
                    if (playingCurrentPlaylist) {
                        Audio291395.this.audioService.setPlaylist(Audio291395.this.playlist);
                        Audio291395.this.audioService.startPosition = 0;
                    }
                    Audio291395.this.updateSeekBar();
                    if (Audio291395.this.audioService != null && Audio291395.this.isPlayingCurrentPlaylist()
                            && Audio291395.this.audioService.getState() == AudioService.PlayerState.Paused
                            && Audio291395.this.blinkHandler != null) {
                        Audio291395.this.blinkHandler.start();
                    }
                }
            } else if ("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio291395.this.expandPlaylist();
            } else if ("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = true;
                if (Audio291395.this.audioService == null
                        || Audio291395.this.audioService.getPlaylist() != null && !Audio291395.this.audioService.getPlaylist().isSameAs(Audio291395.this.playlist)) {
                    playingCurrentPlaylist = false;
                }
                repeatMode = Audio291395.this.loadRepeatMode();
                shuffleMode = Audio291395.this.loadShuffleMode();
                Playlist currentPlaylist = Audio291395_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio291395.this.playlist = currentPlaylist;
                    Audio291395.this.playlist.repeatMode = repeatMode;
                    Audio291395.this.playlist.shuffleMode = shuffleMode;
                    Audio291395.this.syncWithServicePlaylist(Audio291395.this.playlist);
                    Audio291395.this.refreshList();
                    Audio291395.this.updateShuffleIndicator(Audio291395.this.loadShuffleMode());
                    Audio291395.this.updateRepeatIndicator(Audio291395.this.loadRepeatMode());
                    if (playingCurrentPlaylist) {
                        Audio291395.this.audioService.setPlaylist(Audio291395.this.playlist);
                        Audio291395.this.audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no list to give.
                Audio291395.this.hideRefreshAction();
            } else if (!"com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String extra = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS");
                    if (extra != null) {
                        // valueOf turns the status name back into the enum and throws for a name
                        // it does not know.
                        PlaylistStatus status = PlaylistStatus.valueOf(extra);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio291395.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the control bar, but only while the service is playing
     * this screen's list. State changes set the title, buttons, bar and blink and then redraw the
     * rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio291395.this.isPlayingCurrentPlaylist()) {
                String extra;
                if ("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED".equals(action)) {
                    extra = intent.getStringExtra("com.lantevel.sholawatsedih.extra.STATE");
                    intent.getIntExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(extra)) {
                        // Preparing resets the time to 0:00 and already shows the pause button.
                        case Preparing:
                            if (Audio291395.this.audioService != null) {
                                Audio291395.this.setTrackTitle(Audio291395.this.audioService.getNowPlayingText());
                            }
                            Audio291395.this.updatePlayPauseButtons(true);
                            if (Audio291395.this.blinkHandler != null && Audio291395.this.currentTimeView != null) {
                                Audio291395.this.blinkHandler.stop();
                                Audio291395.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio291395.this.seekBar != null) {
                                Audio291395.this.seekBar.setProgress(0);
                            }
                            Audio291395.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            Audio291395.this.updateSeekBar();
                            Audio291395.this.updatePlayPauseButtons(true);
                            if (Audio291395.this.blinkHandler != null && Audio291395.this.currentTimeView != null) {
                                Audio291395.this.blinkHandler.stop();
                                Audio291395.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio291395.this.updatePlayPauseButtons(false);
                            if (Audio291395.this.blinkHandler != null) {
                                Audio291395.this.blinkHandler.start();
                            }
                            break;
                        case Stopped:
                            if (Audio291395.this.seekBar == null) {
                                Audio291395.this.seekBar = (SeekBar) Audio291395.this.findViewById(R.id.seekbar);
                            }
                            if (Audio291395.this.seekBar != null) {
                                Audio291395.this.seekBar.setProgress(0);
                            }
                            Audio291395.this.setCurrentTimeText("0:00");
                            Audio291395.this.updatePlayPauseButtons(false);
                            if (Audio291395.this.blinkHandler != null && Audio291395.this.currentTimeView != null) {
                                Audio291395.this.blinkHandler.stop();
                                Audio291395.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is cleared unless it already shows the
                            // no_track text.
                            if (Audio291395.this.statusText != null && !Audio291395.this.statusText.equals(Audio291395.this.getString(R.string.no_track))) {
                                Audio291395.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio291395.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lantevel.sholawatsedih.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio291395.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.lantevel.sholawatsedih.extra.SEEK_POSITION", 0);
                        Audio291395.this.seekBar.setProgress(seekPosition);
                        Audio291395.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.lantevel.sholawatsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    extra = intent.getStringExtra("com.lantevel.sholawatsedih.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; a non-empty text arriving while stopped is
                    // blanked unless the title already reads no_track.
                    if (extra == null || extra.length() == 0) {
                        extra = Audio291395.this.getString(R.string.no_track);
                    } else if (Audio291395.this.audioService != null && Audio291395.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio291395.this.statusText != null && !Audio291395.this.statusText.equals(Audio291395.this.getString(R.string.no_track))) {
                        extra = "";
                    }
                    Audio291395.this.setTrackTitle(extra);
                } else if (!"com.lantevel.sholawatsedih.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lantevel.sholawatsedih.broadcast.ERROR".equals(action)) {
                    extra = intent.getStringExtra("com.lantevel.sholawatsedih.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        Audio291395.this.setTrackTitle(extra);
                    }
                }
            }
        }
    }
}
