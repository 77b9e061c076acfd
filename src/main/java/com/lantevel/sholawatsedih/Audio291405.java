/*
 * Drives an audio player screen. It binds to AudioService for playback and to AudioCacheService
 * for cached downloads, shows the tracks of a Playlist in a RecyclerView, and mirrors the service
 * state into the seek bar, time labels, play/pause buttons and shuffle/repeat indicators. The
 * playlist is built directly from resource arrays or, when it is expandable, obtained through
 * Audio291405_PlaylistManager. That manager loads, expands and saves the list and answers through
 * broadcasts that PlaylistManagerReceiver handles. Service bindings and the four receivers are set
 * up in onStart and undone in onStop, so most handlers must cope with audioService or cacheService
 * still being null. Per-track context actions set sounds after permission checks, share text,
 * manage cache downloads and open a track-info dialog filled by background loaders.
 */
package com.lantevel.sholawatsedih;

import android.Manifest;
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
 * Serves as click listener for the control buttons and as track-action and context-menu listener
 * for the PlaylistAdapter rows, so taps on rows and on controls all arrive in this activity.
 */
public class Audio291405 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackActionListener, PlaylistAdapter.TrackMenuListener
{
    // region Fields

    private static boolean sDebug = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentResolver sHelper = new AndromoActivity.ParentResolver();

    /**
     * 0xFFFFFFFF is -1 as an int, the marker onCreate tests before looking up the real app name id
     * through AppInfo; both share actions pass the resolved id to AppInfo.getAppName.
     */
    int appNameId = 0xFFFFFFFF;
    /**
     * Sound request kept across the permission dialogs and the write-settings screen: type 1, 2 or
     * 3 for ringtone, notification or alarm, and the playlist row index; -1 in both means nothing
     * is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the text on screen
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance bundle and compared with
     * R.string.no_track to decide whether a stop or a new now-playing text clears the title.
     */
    private String statusText;
    /**
     * Both values are overwritten by applyThemeColors: themeColor tints the main controls and
     * marks an active shuffle or repeat mode, controlColor tints the indicators while their mode
     * is off.
     */
    private int themeColor = 0xDFFFFFFF;
    private int controlColor = 0xDFFFFFFF;

    /**
     * The list this screen shows, which may differ from the list the service plays;
     * isPlaylistActive compares the two with isSameAs, and most playback commands reach the
     * service only when they match.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested is set as soon as
     * bindService is called so onStart and playTrackAt do not bind twice before the connection
     * arrives; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheHandle;
    /**
     * Feature switches for the row context menu; each is checked both when the menu is built and
     * again when its item is handled. shareMenuEnabled controls the share action of the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables that
     * showTrackInfo and the track-info error path post to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // Views that might need to be updated frequently, so find them once and store them here.
    private SeekBar seekBar;
    /**
     * Cached lazily by the set...Text helpers and updatePlayPauseButtons. trackTitleView is set to
     * null in playTrackAt and onStop, so the next update looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions fall
     * back to sending intents straight to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started when the cache reports LOADED, cancelled in onStop.
     */
    private Audio291405.CacheCleanupTask cacheCleanupTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // possible async references stored here
    private View trackInfoView;
    /**
     * Text and scroll offset for the track-info dialog. They are saved and restored through the
     * instance bundle so dialog 2 can be refilled after a configuration change, and an empty or
     * null value hides the matching row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is still being fetched while progress dialog 3 shows. Non-null means a fetch
     * is outstanding; it is saved as GettingTrackInfo, and onCreate then passes a load age limit
     * of 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's URI in isNewHtml; a match skips the network fetch. Declared
     * volatile so a value written on another thread is seen on the next read.
     */
    volatile String lastBadHtml;

    // properties related to playlist management
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList call plays track 0 and then clears the
     * flag.
     */
    private boolean restoringPlaylist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null until onCreateOptionsMenu runs, or when the
     * action is removed. refreshAnimating records a spinner that was requested before the item
     * existed; needRefreshAction decides whether the item is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is open. It is saved in the bundle, cleared by the dialog's
     * OK and cancel handlers, and set by showTrackInfo.
     */
    boolean showingTrackInfo;

    /**
     * Runs when AudioService binds. It takes the service from the binder, syncs the seek bar and
     * blink state, then reconciles this screen's playlist with the service's list, and refreshes
     * the shuffle and repeat indicators last.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef holds the service. The result is cast
            // to AudioService, so this connection must only be used for binding AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // A paused player starts the blink at once, so the paused state shows without waiting
            // for a state broadcast.
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // grab the playlist from the service, and if it exists, update our playlist
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service list receives this screen's list with autoplay off.
                // A non-empty list with other tracks is left in the service unchanged.
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Matching tracks: the service's own object is adopted so its order, such as a
                    // shuffle it already played, is kept. startPosition 0 and autoplay off keep
                    // the connection itself from starting playback.
                    if (playlist.isSameAs(serviceList))
                    {
                        // if they are the same tracks, take the order from the service list
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // the list was empty.  Populate it...
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending restore plays the first track once the service is available; clearing
                // the flag keeps a later refreshList from starting it a second time.
                if (restoringPlaylist)
                {
                    playTrackAt(0);
                    restoringPlaylist = false;
                }
            }

            // getShuffleMode and getRepeatMode fall back to the service's values when no
            // preferences are available, which is only possible once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared here; onDestroy nulls audioService.
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the AudioCacheService and asks it to load the file named below.
     * AudioCacheServiceReceiver starts CacheCleanupTask when a LOADED broadcast arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            String rawPath = "Audio291405_cache.dat";
            cacheService.requestLoad(rawPath);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The bound flag is cleared so onStart binds again next time.
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    // toggles the visibility of the current time while the player is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows the label if blinkOn is set and hides it otherwise, then flips
            // blinkOn, so the time alternates between visible and invisible for as long as the
            // timer runs.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // endregion

    // region Methods

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "title (artist, album, year)" and leaves out the empty parts. For example, title
        // "Song", artist "A" and year "2001" give "Song (A, 2001)". A remote item also gets its
        // URL appended after a space. An item without a title uses its URL alone, and a null item
        // an empty string. A non-empty result goes through the R.string.listening_to format.
        String nowPlaying = "";

        if (item != null)
        {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // The URL is added only for remote items that have a title; the untitled branch
                // below already uses the URL alone.
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
                else
                {
                    nowPlaying = "";
                }
            }
        }

        // A non-empty text goes through the R.string.listening_to format. An empty result stays
        // empty so the share action can fall back to the app name instead.
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). On older releases the write-settings
     * permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row index, a source
     * that is not live and, for a ringtone, a device with telephony. Each failure shows its own
     * toast. When all checks pass, it hands the item, the playlist folder and the RingtoneManager
     * type to SetRingtoneService as intent extras.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        // MEDIA_MOUNTED means mounted with write access; read-only storage reports a different
        // state and is refused.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted)
        {
            if (playlist != null)
            {
                // find the selected item
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null)
                {
                    // Live sources are refused with a message that names the sound type through
                    // getSoundTypeLabel.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // no phone (e.g a tablet) doesn't make sense to set a phone ringtone
                        boolean phone = hasPhone();
                        if (!phone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument.
     * onCancelListener covers dismissal with back or an outside touch, so every way out of the
     * dialog reaches one handler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        // show rationale dialog
        new android.support.v7.app.AlertDialog.Builder(Audio291405.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist without calling loadTracks, carrying the current shuffle and repeat modes
     * and this activity's class name, and sets it as the manager's current playlist. It then
     * starts the manager's EXPAND action with the four track resource ids, the JSON file name and
     * save-after-expanding on. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
     * and either one stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291405_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Audio291405.this);
        pe.path = "Audio291405/playlist_774148_674900_291405";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio291405_PlaylistManager.setCurrentPlaylist(pe.build());

        int filesResId = R.array.Audio291405_track_files;
        int titlesResId = R.array.Audio291405_track_titles;
        int descriptionsResId = R.array.Audio291405_track_descriptions;
        int typesResId = R.array.Audio291405_track_types;

        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291405_playlist.json");
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu is not built yet, this only sets refreshAnimating, and
        // onCreateOptionsMenu starts the spinner later.
        startRefreshAnimation();
    }

    /**
     * Marks index as current in the local list. If the adapter has an item there and the service
     * is known, it installs this list in the service with autoplay off and sends the play action
     * carrying the index. Without a service or an adapter item, only the current index changes.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item is looked up through the adapter rather than the playlist; without an adapter
        // or an item there, no play request is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            // update the playlist in the audio service.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio291405.this, audioService.getClass());
            intent.putExtra("com.lantevel.sholawatsedih.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes updateSeekBar fetch the view again and set the title
            // from the service's now-playing text, because it sets the title only while this field
            // is null.
            trackTitleView = null;
            // startService delivers the play command. Binding as well covers a connection not yet
            // requested, and serviceBindRequested stops onStart from binding a second time.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Applies mode to this screen's list and to the service's list, then updates the indicator,
     * stores the mode under PLAYLIST_MODE and shows toastMessage if it is non-empty. The options
     * menu passes null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local list at once; SEQUENTIAL only changes the
            // flag on both lists here.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            // if the mode is shuffle, and if the service list doesn't match our list, then shuffle it.  Otherwise,
            // it represents the order that it previously played, so leave it alone.
            boolean reShuffle = false;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    reShuffle = !serviceList.hasSameTracks(playlist);
                }
                else
                {
                    reShuffle = true;
                }
            }

            if (reShuffle)
            {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save settings to remember next time this player is used.
        SharedPreferences preferences = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service directly and then on the local list. It updates the indicator
     * and stores the mode under REPEAT_MODE in the same preferences file as the shuffle mode. A
     * null or empty toastMessage shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // save settings to remember next time this player is used
        SharedPreferences preferences = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the PlaylistAdapter on first use, or gives the existing one the current playlist,
     * then scrolls to the saved listIndex. While restoringPlaylist is set it may start track 0.
     * Nothing happens while there is no recycler view.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(Audio291405.this, this, Audio291405.this, playlist, R.layout.audio_list_row_audio291405);
                recyclerView.setAdapter(playlistAdapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // now see if we have a saved index in the UI
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                // listIndex lives in the activity's own preferences, separate from the shared
                // AudioActivity file holding the modes; 0, the top of the list, is used when
                // nothing was saved.
                int list_index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(list_index);
                }
            }

            if (restoringPlaylist && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a stopped service gets track 0. A paused service gets it only when it
                // holds a different list, so a paused track of this list keeps its place.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    // request the service to play the requested track
                    playTrackAt(0);
                }

                restoringPlaylist = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio291405_playlist.json, passing timeLimit as the
     * MAX_AGE_MILLISECS extra. PLAYLIST_LOADED delivers the list; PLAYLIST_NOT_LOADED makes the
     * receiver expand it instead.
     */
    private void loadPlaylistFromFile(long timeLimit)
    {
        Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.action.LOAD", null, Audio291405.this, Audio291405_PlaylistManager.class);
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291405_playlist.json");
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
        startService(intent);
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playlist's player-state name
     * and current track index, in the activity's own preferences. It runs in onPause and before a
     * manual refresh; refreshList reads listIndex back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // update the position of the list
            int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView.NO_POSITION (-1) comes back when no row is fully visible, for example
            // with an empty list, and is stored as 0 instead.
            if (list_index == RecyclerView.NO_POSITION)
            {
                list_index = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", list_index);

                    // save the playlist state
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Publishes this screen's list as the manager's current playlist and sends the SAVE action to
     * write it to Audio291405_playlist.json; the receiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        // save the playlist
        Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.action.SAVE", null, Audio291405.this, Audio291405_PlaylistManager.class);
        intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291405_playlist.json");
        Audio291405_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands the given playlist to the audio service, keeping the current track where the lists match
    private void updateServicePlaylist(Playlist target)
    {
        // Cases: a service with no list simply receives target. A service list equal to this
        // screen's list is replaced as it is. A list that isSameAs target has its current track
        // located in target, which becomes target's current index. Any other service list makes
        // the method return without touching the service.
        if (audioService != null && target != null)
        {
            Playlist source = audioService.getPlaylist();
            if (source != null)
            {
                Playlist.checkConsistency();
                if (!source.isEqualTo(playlist))
                {
                    if (!source.isSameAs(target))
                    {
                        return;
                    }

                    int index = source.getCurrentIndex();
                    // Example: the service list says index 4, but item 4 is not what the service
                    // is playing, or the index is -1. The current item is then searched in target
                    // with indexOf, then by URL with indexOfUrl. A final -1 leaves target's
                    // current index as it was.
                    if (index == -1 || !AudioItem.areSame(source.getItem(index), audioService.getCurrentItem()))
                    {
                        // indices don't match.  Try to find by matching items and urls
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = target.indexOf(item);
                            if (index == -1)
                            {
                                index = target.indexOfUrl(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // set the current item if we can
                    if (target.isValidIndex(index))
                    {
                        target.setCurrentIndex(index);
                    }
                }
                // target takes the service's player state, which saveListPosition later stores
                // with the current track.
                target.playerState = audioService.getState();
            }

            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }

    /**
     * Puts the indeterminate progress layout into the refresh action. Without a menu item yet, it
     * only records the request in refreshAnimating, which onCreateOptionsMenu and the instance
     * bundle carry forward.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Removes the spinner view if the item exists, and in every case drops a recorded request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * The label is forced visible because the timer may stop during the hidden phase. The whole
     * step is skipped while the time view has not been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels. Any
     * other value throws IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio291405_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Null or empty messages are ignored. Otherwise the single toast is created once with
     * LENGTH_SHORT and its text replaced, so a new message takes over one still on screen.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound on API 23 and later. It records the pending request and
     * explains the need; OK opens the system write-settings screen for this package with request
     * code 50, and onActivityResult rechecks the grant and continues with
     * requestStoragePermission. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int pendingType, int pendingItem)
    {
        pendingPermissionType = pendingType;
        pendingPermissionItem = pendingItem;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings entry for this app alone
                                // rather than the list of all apps.
                                intent.setData(Uri.parse("package:com.lantevel.sholawatsedih"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a sound. If WRITE_EXTERNAL_STORAGE is already granted, it calls
     * setAsSound at once and clears the pending pair. Otherwise it requests the permission, first
     * through a rationale dialog when the system says one should be shown. The type (1, 2 or 3) is
     * used as the request code, so onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermission(int type, int item)
    {
        pendingPermissionType = type;
        pendingPermissionItem = item;
        // access to the external storage is required
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio291405.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show rationale dialog
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType still holds the type when OK is
                                    // pressed, because only the cancel paths reset it.
                                    ActivityCompat.requestPermissions(Audio291405.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            }
            else
            {
                // no explanation needed, so request the permission
                ActivityCompat.requestPermissions(Audio291405.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // we already have access to the external storage
            switch (type)
            {
                // Type codes: 1 ringtone, 2 notification, 3 alarm. Another value sets nothing, but
                // the pending pair is still cleared below.
                case 1:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Looks the view up on first use and caches it; while the layout has no time_current, the call
     * does nothing.
     */
    private void setCurrentTimeText(String message)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(message);
        }
    }

    private void setTotalTimeText(String message)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(message);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState and the no-track comparisons in AudioServiceReceiver.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop go straight to the service.
     * Previous and next go to the service only when it is playing this list; otherwise they move
     * the local list's current index and redraw the rows. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles through its three modes, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // update the playlist in the audio service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio291405.this, audioService.getClass());
                    // Without a playlist the track index is 0. PLAYER_TYPE 0 is the same value
                    // onStart sends when binding.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lantevel.sholawatsedih.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio291405.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                // stop sounds
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio291405.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    // isPlaylistActive has already proved audioService non-null, so the action
                    // getters are reached safely on this path.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio291405.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // just update the overview when we are not the playlist being played by the service
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio291405.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio291405.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // just update the overview when we are not the playlist being played by the service
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio291405.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // just set the shuffle state
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // The cycle is OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF; every step saves the new mode and toasts its message.
                switch (currentMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A windowThemeColor of -1 means no color was supplied. themeColor then becomes the primary
     * color of the toolbar theme if that attribute resolves, and otherwise keeps its previous
     * value. controlColor is the toolbar theme's secondary text color derived from themeColor, or
     * themeColor itself. Play, pause, previous, next, the title and both time labels get
     * themeColor; the shuffle and repeat indicators get controlColor until a mode is active.
     */
    private void applyThemeColors(int windowThemeColor)
    {
        // Get the selected theme color, or apply a default color if that fails
        if (windowThemeColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            themeColor = windowThemeColor;
        }

        controlColor = themeColor;
        int themeId = ThemeUtils.resolveThemeAttribute(Audio291405.this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio291405.this, themeId), themeColor);
        }

        // access the buttons and apply colors to things to match the titlebar theme color
        int color;

        // Play button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            color = themeColor;
            // SRC_IN keeps the icon's shape and paints every opaque pixel in the given color.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            color = themeColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            color = themeColor;
            tv.setTextColor(color);
        }

        // current time
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            color = themeColor;
            tv.setTextColor(color);
        }

        // prev button
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            color = themeColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // next button
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            color = themeColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // shuffle indicator
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            color = controlColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // repeat indicator
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            color = controlColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // total time
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            color = themeColor;
            tv.setTextColor(color);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // intentionally does nothing
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A swatchRgb of -1 means no swatch, and the music controls keep their background.
     * titleTextColor goes to applyThemeColors, where -1 likewise falls back to the toolbar theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor)
    {
        // set music control background color
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    /**
     * Cancels any track-info loader with interruption, drops the pending item, stops the blink
     * timer and releases the service reference; the service binding itself is undone in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. The
     * grant is rechecked with canWriteSettings rather than read from resultCode. If it was granted
     * and a request is still pending, the storage check runs next; otherwise the pending pair is
     * cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                {
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On return to a stopped screen with an expandable list, the manager's status decides.
     * EXPANDED triggers a fresh expansion; SAVED reloads the file with a limit of 86400000 ms,
     * which is 24 hours, the same limit onCreate uses. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            // now check if the playlist manager has already expanded or saved it.
            PlaylistStatus status = Audio291405_PlaylistManager.getStatus(Audio291405.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(86400000);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // remember list position and play state
        saveListPosition();

        // retainingConfig is reset on every pause and set again only by
        // onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only marks the retain; the value returned is the superclass's.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Background pass that brings the cache service's records in line with the files and the
     * player. Done marks are cleared when caching is off or the file is gone. Queued items restart
     * when auto-download is on. PLAYING, STREAMING and PAUSED follow the player's real current
     * item. It returns whether anything changed, and onPostExecute then redraws the rows. The
     * activity field must be set before execute is called.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        Audio291405 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false; // true if something that affects the UI has changed
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean keepQueuedItems = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // samePlaylist is false, so the samePlaylist && current test below fails for
                    // every track.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every item, so the cancel in onStop ends the loop
                    // early instead of finishing the list.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean current = item.matches(currentItem);

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.done)
                                {
                                    // then verify that it still makes sense to call it done.
                                    boolean validPath = cachingEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getItemPath(url)).exists();
                                    // An item keeps its done mark only while cachingEnabled is on and
                                    // the cached file for its URL exists; otherwise the mark is
                                    // cleared.
                                    if (!validPath)
                                    {
                                        activity.cacheService.setItemDone(url, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.Status status = ci.status;
                                // QUEUED items restart as background downloads, with the same two
                                // false flags as the context menu's background download, when
                                // auto-download is on and the item is cacheable and not live.
                                if (keepQueuedItems && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                {
                                    // if this is not the active item, then we are not playing it
                                    if (!samePlaylist || !current)
                                    {
                                        // A PLAYING or STREAMING mark on anything other than the
                                        // service's current item of this list is out of date and
                                        // becomes STOPPED.
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // it is either playing or about to play
                            if (samePlaylist && current)
                            {
                                // The current item of the played list is marked from the player
                                // whether or not the cache had a record for it: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // leaves the mark as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }

                        }
                    }
                }
                else
                {
                    // no player connected: only verify the items marked as done
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).done)
                            {
                                // then verify that it still makes sense to call it done.
                                boolean validPath = cachingEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getItemPath(url)).exists();
                                if (!validPath)
                                {
                                    activity.cacheService.setItemDone(url, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask type passes its result as Object; onPostExecute
            // casts it back to Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reads getPhoneType, and PHONE_TYPE_NONE means no telephony; a missing TelephonyManager
     * counts as having a phone. The result hides the ringtone menu entry and refuses ringtones in
     * setAsSound.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true; // the most common case
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Enables the seek bar only when the service is playing this screen's list. With a prepared
     * track it sets the maximum to the duration, fills the title if the view was dropped, shows
     * position and duration (0:00 for -1), and, while playing, schedules seekBarUpdater one second
     * later. It then installs the drag listener and syncs the play and pause buttons.
     */
    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                // initialize the seekbar
                if (audioService.isPrepared())
                {
                    // setMax comes before setProgress so the new position is not clamped to the
                    // previous track's maximum.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        setTotalTimeText(TimeFormat.format(total));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Each seekBarUpdater run reschedules itself only while playing, so the
                        // chain ends on pause; updateSeekBar, which the Playing broadcast calls,
                        // starts it again.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser filters out the setProgress calls this activity makes itself,
                        // so only drags by the user lead to a seek.
                        if (fromUser && audioService != null)
                        {
                            // The seek reaches the service only when it is playing this list;
                            // otherwise only the time label follows the thumb.
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }

                            // show the time even when the track is not active, so that seeking is reflected
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // update play/pause button state
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause shows and play hides only when playing is true and the service holds this list; in
     * every other case play is visible and pause is GONE.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean active = playing && isPlaylistActive();

        // switch play / pause button
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (active)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (active)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Central test for the playback UI: a known service whose playlist isSameAs this screen's
     * list. Broadcasts, seeking, previous, next and the buttons all depend on it.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor. SEQUENTIAL and any other
     * value reset the shuffle icon and tint it with controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any other value show the plain repeat icon in controlColor. ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS uses the plain icon, both tinted themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, with OFF when nothing was
     * stored. The fallbacks to the playlist, then the service, then OFF apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the stored default and as
     * the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // check the saved preference first, otherwise look at the existing playlist and audio service
        SharedPreferences preferences = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Handles the player's broadcasts, but only while the service is playing this screen's list;
     * broadcasts for another list are dropped before they reach the controls. STATE_CHANGED
     * updates the buttons, time, title and blink and then redraws the rows. POSITION_CHANGED moves
     * the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlaylistActive())
            {
                if ("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED".equals(action))
                {
                    // refresh playing state
                    String state = intent.getStringExtra("com.lantevel.sholawatsedih.extra.STATE");
                    intent.getIntExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
                    // Preparing resets the time to 0:00 and shows pause. Stopped resets the time,
                    // shows play and may clear the title. Playing restarts the seek-bar updates.
                    // Paused shows play and starts the blink. Every state except Paused and the
                    // default stops the blink.
                    switch (AudioService.PlayerState.valueOf(state))
                    {
                        case Preparing:

                            // preparation of a new file: reset position data

                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:

                            // onStop drops the seekBar field, so it is looked up again before
                            // being reset.
                            if (seekBar == null)
                            {
                                // initialize the seekbar
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // The title is cleared only when it holds something other than the
                            // no-track message, so that message stays visible after a stop.
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:

                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;
                        case Paused:

                            updatePlayPauseButtons(false);

                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ("com.lantevel.sholawatsedih.broadcast.POSITION_CHANGED".equals(action))
                {
                    // refresh seek bar position
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.lantevel.sholawatsedih.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.lantevel.sholawatsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // refresh status message with now playing text
                    String message = intent.getStringExtra("com.lantevel.sholawatsedih.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track message. Real text arriving while the player
                    // is stopped is blanked when the current title is anything other than the
                    // no-track message, in line with the Stopped handling above.
                    if (message == null || message.length() == 0)
                    {
                        message = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                    setTrackTitle(message);
                }
                else if ("com.lantevel.sholawatsedih.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.lantevel.sholawatsedih.broadcast.ERROR".equals(action))
                {
                    // display an error in the status text
                    String message = intent.getStringExtra("com.lantevel.sholawatsedih.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * LOADED starts a new CacheCleanupTask bound to this activity. Any other cache broadcast that
     * carries AUTOPLAY true and a FROM_URI found in this list plays that track. Everything else
     * just redraws the rows so download status stays current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio291405.this.cacheCleanupTask = new CacheCleanupTask();
                Audio291405.this.cacheCleanupTask.activity = Audio291405.this;
                Audio291405.this.cacheCleanupTask.execute();
            } else if (intent.getBooleanExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false) && Audio291405.this.playlist != null
                    && Audio291405.this.playlist.indexOfUrl(intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI")) >= 0) {
                Audio291405.this.playTrackAt(Audio291405.this.playlist.indexOfUrl(intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI")));
            } else if (Audio291405.this.recyclerView != null && Audio291405.this.recyclerView.getAdapter() != null) {
                Audio291405.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lantevel.sholawatsedih.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * list, reapply the stored shuffle and repeat modes, sync the service, rebuild the rows and
     * indicators, and give the list to the service when it held none or the same tracks. LOADED
     * also saves the list and resumes the seek bar and blink; EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding. An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean restart = false;
                // restart is decided before playlist is replaced, so it compares the service with
                // the list the screen showed until now.
                if (audioService != null)
                {
                    restart = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                // note the repeat and shuffle mode and replace them after loading the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio291405_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    // The new list replaces the old one only when the manager has one; a null
                    // result keeps the current screen as it is.
                    playlist = list;

                    // apply repeat and shuffle modes...
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update the audio service before refreshing the list
                    updateServicePlaylist(playlist);

                    refreshList();

                    // update shuffle state
                    updateShuffleIndicator(getShuffleMode());

                    // update repeat state
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // restart can be true only inside the null check above, so audioService is
                    // non-null here.
                    if (restart)
                    {
                        // set the playlist on the service, but leave playing to the user
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file could not be loaded, the list is expanded afresh, and that
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean restart = false;
                if (audioService != null)
                {
                    restart = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                // note the repeat and shuffle mode and replace them after loading the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio291405_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;

                    // apply repeat and shuffle modes...
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update the audio service before refreshing the list
                    updateServicePlaylist(playlist);

                    refreshList();

                    // update shuffle state
                    updateShuffleIndicator(getShuffleMode());

                    // update repeat state
                    updateRepeatIndicator(getRepeatMode());

                    if (restart)
                    {
                        // set the playlist on the service, but leave playing to the user
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when getCurrentPlaylist returns null, so the refresh icon does not keep
                // spinning after an expansion has ended.
                stopRefreshAnimation();
            }
            else if ("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion error stops the spinner; other error statuses leave
                        // the screen unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // updates the seek bar every second while playing
    private Runnable seekBarUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00 rather than formatted.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    // endregion

    // region Callbacks

    // handle list item actions

    @Override
    public void onTrackSelected(int index)
    {
        // Called by the adapter when a row is chosen; negative indices are ignored.
        if (index >= 0)
        {
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action, and its item
     * id is the row index that onContextItemSelected reads back. Cache entries 11, 12, 13 and 19
     * appear only for cacheable, non-live items while caching is enabled. Pause, stop and restart
     * (16 to 18) appear only for the current track of the list the service is playing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int contextMenuIndex)
    {
        if (playlist != null && playlist.isValidIndex(contextMenuIndex))
        {
            AudioItem item = playlist.getItem(contextMenuIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info and is offered only when the row has an item.
                menu.add(6, contextMenuIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is hidden on devices without telephony, the same rule setAsSound applies.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, contextMenuIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, contextMenuIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, contextMenuIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, contextMenuIndex, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.source.isLive() && CachePreferences.isCachingEnabled()) {
                menu.add(11, contextMenuIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, contextMenuIndex, 0, R.string.audio_context_menu_download);
                menu.add(13, contextMenuIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, contextMenuIndex, 0, R.string.audio_context_menu_delete_cached_file);
            }
            menu.add(14, contextMenuIndex, 0, R.string.audio_context_menu_play);
            // isPlaylistActive has proved playlist non-null, so isCurrent is reached only for the
            // list the service holds.
            if (isPlaylistActive() && playlist.isCurrent(contextMenuIndex)) {
                menu.add(16, contextMenuIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, contextMenuIndex, 0, R.string.audio_context_menu_stop);
                menu.add(18, contextMenuIndex, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id carrying the row index, so -1 skips all
     * handling. Every listed group returns true even when its action did nothing, for example
     * without a playlist; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean used = false;

        int itemIndex = item.getItemId();
        // The row index from getItemId is used below without a range check, so each case relies on
        // getItem or the service to handle a bad index.
        if (itemIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // ringtone
                    if (ringtoneEnabled)
                    {
                        // Setting a sound needs two grants in turn, write-settings first and then
                        // external storage; every path ends in setAsSound with the same type code.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    used = true;
                    break;

                case 2: // notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    used = true;
                    break;

                case 3: // alarm
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    used = true;
                    break;

                case 4: // share
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(itemIndex);
                            if (currentItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(currentItem);
                                // An item that yields no text, for example one with neither title
                                // nor URI, falls back to the listening-to text with the app name.
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Audio291405.this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(Audio291405.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio291405.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    used = true;
                    break;

                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null)
                        {
                            selectedItem.source.isLive();

                            // now start the dialog and finish the operation in onPrepareDialog
                            pendingTrackInfoItem = selectedItem;
                            // Dialog 3 is the progress dialog; onPrepareDialog sees
                            // pendingTrackInfoItem and starts the matching loader.
                            showDialog(3);
                        }
                    }
                    used = true;
                    break;
                }
                case 11: // download
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isCacheable())
                        {
                            boolean live = selectedItem.source.isLive();
                            if (!live)
                            {
                                // Download and play: with a bound cache service the third
                                // startDownload flag is true. Otherwise the DOWNLOAD intent
                                // carries AUTOPLAY true, and AudioCacheServiceReceiver plays the
                                // track when a cache broadcast returns that flag with its URI.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(selectedItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    used = true;
                    break;
                case 12: // background download
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isCacheable())
                        {
                            boolean live = selectedItem.source.isLive();
                            if (!live)
                            {
                                // Same as download and play, with autoplay off on both the bound
                                // and the intent path.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(selectedItem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    used = true;
                    break;
                case 13: // cancel download
                    // Cancelling goes only through a bound cache service.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    used = true;
                    break;
                case 14: // play
                {
                    playTrackAt(itemIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    used = true;
                    break;
                }
                // Group 15 plays the row exactly as group 14 does.
                case 15:
                {
                    playTrackAt(itemIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    used = true;
                    break;
                }
                case 16: // pause
                {
                    // Pause and stop act only on the row that is current in the list the service
                    // is playing; other rows are left alone, but the item still counts as handled.
                    used = true;
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrent(itemIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio291405.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: // stop
                {
                    used = true;
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrent(itemIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio291405.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: // reset progress
                {
                    // Restart: for the playing row it seeks to 0 and, with a cache service, zeroes
                    // the cached progress. For any other row only the cached progress is reset.
                    // Rows are redrawn only when something changed.
                    boolean updated = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrent(itemIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
                            updated = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
                            updated = true;
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    used = true;
                    break;
                }
                case 19: // delete
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null)
                        {
                            // Delete goes to the bound cache service or, without one, as a DELETE
                            // intent carrying the item's URI.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    used = true;
                    break;
                }
            }
        }

        boolean retVal = used;
        if (!retVal)
        {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Activity-managed dialogs. Id 2 is the track-info dialog built around trackInfoView; id 3 is
     * an indeterminate progress dialog shown while info loads. onPrepareDialog fills or starts
     * them, and removeDialog makes the next showDialog build them afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // register the fact that the dialog is no longer showing
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // register the fact that the dialog is no longer showing
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio291405.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the loader and removes dialog 3 so a
                // later request builds it anew; with no task running, nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // need to cancel the trackInfoTask
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected boolean isParentReachable()
    {
        return sHelper.isReachable(this, "material");
    }

    /**
     * Inflates the control bar, wires the buttons to onClick and sets up the recycler. It then
     * restores track-info and refresh state from a saved bundle and obtains the playlist. An idle
     * manager leads either to a load of the saved expandable list or to a list built straight from
     * the track resource arrays. A busy manager means its current list is shown, with the spinner
     * if it is expanding. Volume keys, banner, rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio291405_activity_title);

        // access the dedicated region for audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(NO_ID) lets the inflated layout keep its own root id instead of taking
            // the stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // access the play button so that we can wire everything up
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // access the pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // previous button
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // next button
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // shuffle mode button
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // repeat mode button
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout on each change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the 0xFFFFFFFF start value, so the app name id is resolved once per instance.
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way when the screen was torn down;
            // below, it makes the playlist load use an age limit of 0.
            gettingTrackInfo = pendingTrackInfoItem != null;

            // restore the track info that was last showing
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText"); // status message or now playing text
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A spinner that was running is remembered here and restarted once onCreateOptionsMenu
            // creates the refresh item.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            restoringPlaylist = false;
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringPlaylist = false;
        }

        // The playlist is loaded or built here only when the manager does not already manage it;
        // otherwise the refresh flags, the spinner and the manager's list are restored.
        if (!Audio291405_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291405_track_types, R.array.Audio291405_track_files);
            if (playlistExpandable)
            {
                // make sure the refresh icon is visible for user feedback
                needRefreshAction = true;

                long timeLimit = 86400000; // 1 day
                // 86400000 ms is 24 hours. With the track-info dialog open or being fetched, 0 is
                // passed instead.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    timeLimit = 0;
                }
                loadPlaylistFromFile(timeLimit);
            }
            else
            {
                // the playlist is complete, so build it directly
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Audio291405.this);
                pe.path = "Audio291405/playlist_774148_674900_291405";
                // loadTracks returns the expander to continue with, so its result replaces pe
                // before the modes are set.
                pe = pe.loadTracks(this, R.array.Audio291405_track_files, R.array.Audio291405_track_titles, R.array.Audio291405_track_descriptions, R.array.Audio291405_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();

                // refresh
                refreshList();
            }
        }
        else
        {
            // With a bundle, playlistExpandable and needRefreshAction were already restored above,
            // so they are computed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio291405_track_types, R.array.Audio291405_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only while the manager is expanding, not while it merely loads
            // or saves.
            if (Audio291405_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }

            // The list the manager already holds shows until its result arrives.
            playlist = Audio291405_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                refreshList();
            }
        }

        // volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // determine rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the color from the toolbar theme; onToolbarSwatchReady
        // may recolor the controls later.
        applyThemeColors(-1);
    }

    /**
     * For dialog 2, copies the saved track-info strings into trackInfoView, hiding each heading,
     * divider and text whose value is null or empty, and restores the description's scroll offset.
     * For dialog 3, starts the loader that fits the pending item: ShoutcastInfoTask for a live
     * source with a new URL, AssetMetadataLoader for an asset, FileTrackInfoLoader otherwise. With
     * no pending item it posts the error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = null;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // now set fields or hide them, depending upon the metadata values provided
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // set the scroll offset
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // scrollTo is posted so it runs after the dialog has laid out the new
                            // text; an immediate call could be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // if there is a pending item, the track info still needs to be acquired
            if (pendingTrackInfoItem != null)
            {
                final AudioItem selectedItem = pendingTrackInfoItem;
                boolean live = selectedItem.source.isLive();

                if (live)
                {
                    // check if it is the same html
                    boolean isNewHtml = isNewHtml(selectedItem.uri);
                    // A live URL equal to lastBadHtml skips the network fetch and shows the item
                    // with ShoutcastInfo.empty().
                    if (isNewHtml)
                    {
                        pendingTrackInfoItem = selectedItem;
                        RemoteTrackInfoTask.DownloadListener listener = new Audio291405_TrackDownloadListener(this, selectedItem);

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(selectedItem.uri);
                    }
                    else
                    {
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = selectedItem;
                    TrackInfoCallback listener = new Audio291405_TrackInfoReadyCallback(this, selectedItem);

                    boolean asset = selectedItem.isAsset();
                    if (asset)
                    {
                        AssetMetadataLoader task = new AssetMetadataLoader(listener);
                        trackInfoTask = task;

                        // now launch the task to read the metadata on a background thread.
                        try
                        {
                            String assetFile = selectedItem.uri;
                            String folder = playlist.folder;

                            // Assets are read from inside the playlist folder when one is set; for
                            // example, folder "music" and file "a.mp3" open "music/a.mp3".
                            String path = assetFile;
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + assetFile;
                            }
                            // openFd throws IOException for a missing or compressed asset. The
                            // catch clears the request and posts Audio291405_TrackInfoShowRunnable
                            // for the item to the UI handler.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // handle errors
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio291405_TrackInfoShowRunnable(this, selectedItem));
                            }
                        }
                    }
                    else
                    {
                        FileTrackInfoLoader task = new FileTrackInfoLoader(listener);
                        trackInfoTask = task;
                        task.execute(selectedItem.uri);
                    }
                }
            }
            else
            {
                // A progress dialog prepared without a pending item posts
                // Audio291405_TrackInfoErrorRunnable instead of starting a loader.
                if (handler != null)
                {
                    handler.post(new Audio291405_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // For the track-info helpers: clear the request, start dialog 2 at the top, rebuild dialog 2.
    void resetTrackInfo() { trackInfoTask = null; pendingTrackInfoItem = null; }
    void updateTrackInfoViews() { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog() { removeDialog(2); }
    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
     * track-info fields and shows dialog 2. Info other than ShoutcastInfo.empty() adds the song
     * title under the item title after a blank line, and builds five status lines: online state,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are set
     * empty, so those rows hide.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String lineSep = System.getProperty("line.separator");

                    // The comparison with ShoutcastInfo.empty() uses != (identity), not equals.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline; any other value reads as online.
                        String onlineStatus = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = onlineStatus +
                                lineSep + currentListenersText +
                                lineSep + peakListenersText +
                                lineSep + maxListenersText +
                                lineSep + bitrateText;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // onPrepareDialog fills the data fields

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL counts as not new, so no
     * fetch starts for it.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml) ? true : false;
    }

    /**
     * Request codes 1 to 3 are the sound types that requestStoragePermission passed. On a grant,
     * the stored row index is set as that sound. Denied, cancelled (empty arrays) and other
     * requests all clear the pending pair at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Inflates the options menu, pins share as an always-visible icon or removes it, and keeps the
     * refresh item only when needRefreshAction is set. The result comes from a three-argument
     * overload in the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // refreshAnimating was set before the item existed or restored from the bundle;
            // calling startRefreshAnimation now, with the item present, installs the spinner and
            // clears the flag.
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so changes
     * made with the indicator buttons show in the menu too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // shuffle mode
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null)
        {
            SubMenu sub = mi.getSubMenu();
            if (sub != null)
            {
                MenuItem mode = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null)
                {
                    mode.setChecked(true);
                }
            }
        }

        // repeat mode
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null)
        {
            SubMenu sub = mi.getSubMenu();
            if (sub != null)
            {
                int id;
                switch (getRepeatMode())
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }

                MenuItem mode = sub.findItem(id);
                if (mode != null)
                {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items set doSuper to false and return true. The shuffle entries, and the repeat
     * entries when there is no playlist, leave doSuper true, so the superclass also receives them
     * after any mode change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean doSuper = true;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // save the list position and expand the playlist again
                saveListPosition();
                expandPlaylist();
                {
                    buildEventName();
                    getActivityTitleForAnalytics();
                    doSuper = false;
                }
                break;

            case R.id.share:
            {
                // Share the current item if there is one...
                String nowPlaying = "";
                // A prepared service supplies the text: its now-playing text unless it is the
                // no-track message, plus the URL of a remote item. Otherwise the local list's
                // current item is described. An empty result falls back to the listening-to text
                // with the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    // append the url of a remote item
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // just display the active track
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Audio291405.this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                doSuper = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // stop sounds
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio291405.this, audioService.getClass());
                    startService(intent);
                }
                doSuper = false;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doSuper = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doSuper = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doSuper = false;
                }
                break;

            // Shows the no-current-track message for this entry.
            case R.id.goto_current_track:
                doSuper = false;
                Toast.makeText(Audio291405.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        boolean retVal = !doSuper;
        if (!retVal)
        {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Binds AudioService once, guarded by both flags, and binds AudioCacheService. It registers
     * the player, ringtone, playlist-manager and cache receivers if they are not yet registered,
     * then refreshes the seek bar. onStop undoes each step, so the screen receives these
     * broadcasts only while started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind the service with an explicit intent
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.lantevel.sholawatsedih.audio.action.START", null, Audio291405.this, AudioService.class);
            intent.putExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Binding the cache service makes cacheConnection request the cache load, and the LOADED
        // broadcast that follows starts the cleanup pass.
        if (!cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            final IntentFilter audioServiceFilter = new IntentFilter("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.lantevel.sholawatsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.lantevel.sholawatsedih.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.lantevel.sholawatsedih.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.lantevel.sholawatsedih.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry the default category match too;
            // intents without categories match either way.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter ringtoneFilter = new IntentFilter("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lantevel.sholawatsedih.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter playlistFilter = new IntentFilter("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Start seekbar updating if the player is playing this playlist.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cleanup task and
     * unbinds both services. It unregisters the receivers and drops cached views so the next start
     * looks them up again. stopRefreshAnimation also clears refreshAnimating.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio291405_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // serviceBindRequested alone is enough to unbind, because bindService was already called
        // even if the connection never arrived.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // cacheServiceBound is cleared so onStart binds the cache service again.
        unbindService(cacheConnection); cacheServiceBound = false;
        if (audioCacheServiceReceiver != null) { unregisterReceiver(audioCacheServiceReceiver); audioCacheServiceReceiver = null; }

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves what onCreate reads back: the pending track-info item, lastBadHtml, dialog visibility
     * and scroll offset, the dialog's field strings, refresh state, expandability and the title
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle)
    {
        super.onSaveInstanceState(icicle);

        if (pendingTrackInfoItem != null)
        {
            icicle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        icicle.putString("LastBad7Html", lastBadHtml);

        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            // store the scroll offset in the instance bundle
            if (trackInfoView != null)
            {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null)
                {
                    trackInfoScrollY = v.getScrollY();
                    // The scroll offset is read from the live view only while the dialog shows.
                    // Otherwise the key is left out, and onCreate reads the default 0.
                    icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);

        icicle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        icicle.putString("StatusText", statusText);
    }

    // endregion
}
