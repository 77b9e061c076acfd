/*
 * Runs the audio screen: a track list with play, pause, previous, next, shuffle and repeat
 * controls, backed by a bound AudioService for playback and a bound AudioCacheService for
 * downloads. onCreate either builds the playlist from resource arrays or asks
 * Audio291399_PlaylistManager to load or expand it, and the result arrives later as a broadcast.
 * onStart binds both services and registers four receivers, and onStop undoes all of it. When the
 * player connects, its playlist is reconciled with the local one, and user actions reach it as
 * Intents. State, position and cache broadcasts then update the seek bar, buttons, title and list
 * rows. Track-info dialogs and a permission chain for setting ringtones share the activity's
 * fields.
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
 * The activity is its own click listener for the control buttons, and also the PlaylistAdapter's
 * track action and menu listener. Row taps arrive in onTrackSelected and long presses in
 * onCreateTrackContextMenu.
 */
public class Audio291399
	extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.TrackActionListener, PlaylistAdapter.TrackMenuListener
{
	// Dialog IDs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * These ids go to showDialog and removeDialog. Preparing DIALOG_GETTING_TRACK_INFO starts a
	 * loader, and a finished load swaps it for DIALOG_TRACK_INFO through showTrackInfo.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes (also used as context menu groups)
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * Values 1 to 3 each play three roles: context-menu group, requestPermissions code and
	 * pendingPermissionType. onRequestPermissionsResult and requestStoragePermissionThenSave map
	 * each one back to a RingtoneManager type. Changing one value means changing all three uses,
	 * and it must not collide with the MENU_ groups below.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	// Context menu groups
	private static final int MENU_SHARE = 4;
	/**
	 * In context menus the group id names the action and the item id carries the track index.
	 * onContextItemSelected switches on the group and reads the index back from the item id. These
	 * values must stay distinct from 1 to 3.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_CACHE_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD_CACHE = 12;
	private static final int MENU_CANCEL_CACHE_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_FROM_BEGINNING = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE_CACHE_ITEM = 19;

	// Fields
	private static boolean sFirstLaunch = true;
	/**
	 * -1 means not yet resolved. onCreate fills it once from AppInfo, and the share paths use it
	 * as the fallback text "listening to <app name>".
	 */
	int appNameId = -1;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null only while it is registered. onStart creates and registers
	 * it only when the field is null, and onStop unregisters it and sets it back to null, so a
	 * repeated onStart never registers twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Set in onCreate. playTrackAt, the service callback and the receivers call getAdapter() on it
	 * without a null check, so they depend on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Pending permission request
	private int pendingPermissionType = -1;
	/**
	 * Holds a ringtone, notification or alarm request across the write-settings screen, the
	 * rationale dialog and the system permission prompt. -1 in both fields means nothing is
	 * pending, and every path that ends the request resets both.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and, if
	 * writing is now allowed, continues to the storage-permission step.
	 */
	private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

	// Service connection
	private boolean serviceBound = false;
	/**
	 * serviceBinding is true from bindService until onStop. Together with serviceBound it keeps
	 * onStart from binding twice, and it lets onStop unbind even when the connection has not
	 * arrived yet.
	 */
	private boolean serviceBinding = false;
	/**
	 * When true, the service callback and setupTrackList start track 0 and then clear it. onCreate
	 * resets it to false.
	 */
	private boolean pendingPlaybackStart;
	private AudioService audioService;
	/**
	 * On connect, takes the service instance from the binder, refreshes the seek bar and decides
	 * which playlist object both sides will share.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// If the player is paused, start blinking the current time
			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					// Get the current playlist from the service
					Playlist servicePlaylist = audioService.getPlaylist();
					// There are three cases. If the service has a non-empty playlist that isSameAs
					// ours, the activity adopts the service's object, so index and state changes
					// made by the service show in the list. If the service has a non-empty
					// playlist that differs, it is left alone. If it has none, ours is handed
					// over. In both hand-off cases the start position is 0 and autoplay is off.
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						// We have a playlist in the service, use it if it matches our local playlist
						if (playlist.isSameAs(servicePlaylist))
						{
							// Replacing the local reference is what makes the adapter and the
							// service read the same Playlist instance from here on.
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						// There's no playlist in the service (or the service was stopped)
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}

					if (pendingPlaybackStart)
					{
						// Play the first track in the playlist
						playTrackAt(0);
						pendingPlaybackStart = false;
					}
				}
			}

			// The indicators follow the saved preferences, not either playlist's own fields.
			updateShuffleIndicator(getSavedPlaylistMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes. audioService keeps its last value and is set to null only in
			// onDestroy, so code that checks audioService for null does not notice a disconnect.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * On connect, asks the cache service to load "Audio291399_cache.dat". The LOADED broadcast
	 * that follows makes AudioCacheServiceReceiver start a CacheCheckTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio291399_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
			cacheLoader = null;
        }
	};

	// Playlist
	private Playlist playlist;
	private CacheLoader cacheLoader;

	// Playback info views
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the visibility of the current time
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refreshed from PodcastPreferences in onStart. The Intents built in this class send
	 * PLAYER_TYPE 0 regardless of this value.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and then reused, so a new message replaces the text on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Holds this starting value until applyThemeColors replaces it. It colors the play and pause,
	 * previous and next buttons, the title and both time labels, and the shuffle and repeat icons
	 * when those modes are on.
	 */
	private int activeColor = -536870913;

	/**
	 * A self-reposting tick: while the service reports playing, it schedules itself again 1000 ms
	 * later. It ends when playback stops, and updateSeekBar starts it again. A position of -1 is
	 * passed to the bar unchanged and shows "0:00". onStop sets seekBar to null, which ends the
	 * loop at its next tick.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int currentPosition = audioService.getPosition();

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
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private int lastRotation = -1;
	/**
	 * The trackInfo fields are what onPrepareDialog draws into DIALOG_TRACK_INFO, and
	 * onSaveInstanceState keeps them across rotation. pendingTrackInfoItem is the item whose info
	 * is loading, and trackInfoTask is its loader, which a dialog cancel or onDestroy cancels.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml and saved under the key "LastBad7Html". It is volatile because
	 * loader callbacks may read it from another thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Static, so one resolver serves every instance. isParentReachable asks it about "material".
	 */
	private static ParentResolver parentResolver = new ParentResolver();

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio291399_activity_title);
	}

	/**
	 * Returns "audio_event": "Audio" lowercased with "_event" appended.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Created by AudioCacheServiceReceiver on the cache LOADED broadcast. onStop cancels it and
	 * sets it to null.
	 */
	private CacheCheckTask cacheCheckTask;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * A swatch of -1 leaves the controls' background as it is. titleSwatch goes straight to
	 * applyThemeColors, where -1 means the toolbar theme's primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleSwatch)
	{
		if (swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleSwatch);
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

	/**
	 * Continues the save for the request that just returned, but only when the first result is
	 * granted. An empty grantResults array, as from an interrupted request, counts as denied. The
	 * index comes from pendingTrackIndex, which is why the pending fields are cleared only after
	 * the switch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					saveTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					saveTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_REQUEST_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					saveTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Current state text
	private String statusText;

	/**
	 * Order matters here. The controls stub must be inflated before the buttons are looked up,
	 * because they live in that layout. The recycler and layout manager must exist before the
	 * playlist code calls setupTrackList.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio291399_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		// Restore the saved state
		boolean trackInfoActive;
		// trackInfoActive is true when a load was in progress (a saved item exists) or the info
		// dialog was up. It only chooses the age limit passed to loadPlaylistIfStale below.
		if (savedInstanceState != null)
		{
			boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoActive = (pendingTrackInfoItem != null ? true : showing);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restoring these flags makes the refresh action, and its spinner if the manager was
			// still working, reappear after a rotation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}

		pendingPlaybackStart = false;

		// Set up the playlist
		if (!Audio291399_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio291399_track_types, R.array.Audio291399_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: on a normal start the limit is 86400000 ms, that is 24 hours. After a
				// rotation with the info dialog showing or loading, 0 is passed instead.
				loadPlaylistIfStale(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This path is the same one used in expandPlaylist, and the two must stay
				// identical.
				expander.path = "Audio291399/playlist_774148_674900_291399";
				Playlist.PlaylistExpander loadedExpander = expander.loadTracks(this, R.array.Audio291399_track_files, R.array.Audio291399_track_titles, R.array.Audio291399_track_descriptions, R.array.Audio291399_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getSavedPlaylistMode();
				loadedExpander.repeatMode = getSavedRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				setupTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these flags. After a rotation the values restored
				// from the bundle are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio291399_track_types, R.array.Audio291399_track_files);
			}

			if (Audio291399_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}

			// The list the manager already holds shows until its result arrives.
			playlist = Audio291399_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				setupTrackList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's primary color.
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Does nothing for play, pause or stop until the player service has connected, since each of
	 * those branches needs audioService.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			// Playback control buttons
			if (id == R.id.play)
			{
				// Every play press hands the local playlist to the service again before sending
				// the play action. The track index is the playlist's current index, or 0 when
				// there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.lantevel.sholawatsedih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.prev)
			{
				// If the service is playing this playlist, the service moves to the previous track
				// itself. Otherwise only the local current index moves and the rows are redrawn,
				// and playback does not start.
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio291399.this, audioService.getClass());
					startService(intent);
				}

				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.next)
			{
				// Works like previous, but the local fallback uses advance with a MANUAL reason,
				// so the Playlist decides what "next" means under shuffle and repeat.
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio291399.this, audioService.getClass());
					startService(intent);
				}

				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			// Playback mode indicators
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so a press turns it off.
				if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat)
			{
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. setRepeatMode
				// shows the matching toast.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * statusText is kept even when no view is found, because onSaveInstanceState and the
	 * stopped-state handling read it. The view is looked up lazily; onStop and playTrackAt reset
	 * the cached reference so the next call finds the current one.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looked up once and then cached. Unlike the title view, this reference is never reset, and
	 * the blinker toggles the same view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * True only when the service holds a playlist that isSameAs the local one. It gates the
	 * service-side previous and next, seeking, the pause button and everything
	 * AudioServiceReceiver does.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * The pause button shows only when playback is running and the playlist is active; every other
	 * case shows play. Example: if the service is playing a different playlist, the play button is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isActive = (isPlaying && isPlaylistActive());
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isActive)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isActive)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private int toolbarColor;
	/**
	 * If the toolbar_theme attribute resolves to 0, a -1 request leaves activeColor unchanged.
	 * inactiveColor is the theme's secondary text color derived from activeColor, or activeColor
	 * itself when there is no theme. The shuffle and repeat icons start inactive, and the
	 * indicator updaters recolor them by mode.
	 */
	private void applyThemeColors(int color)
	{
		// -1 means: take the primary color of the toolbar theme
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * If the menu has not been created yet, only the startProgressWhenReady flag is set.
	 * onCreateOptionsMenu calls this again once refreshMenuItem exists.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared in both branches, so a pending request made before the menu existed is
	 * dropped too.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The refresh item stays only when needRefreshAction is set. Otherwise refreshMenuItem is
	 * null, and starting or stopping progress changes only the flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Insert the app's Share option
		if (shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Insert the refresh button if the action is active
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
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
	 * The check marks come from the saved preferences. An unexpected repeat mode falls back to the
	 * "off" item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int checkedId;
				switch (repeatMode)
				{
					case OFF:
					{
						checkedId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						checkedId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * refreshMenuItem is set only by onCreateOptionsMenu. The enabled flags gate both adding the
	 * context-menu entries and handling them, so one flag turns a feature off completely.
	 */
	private MenuItem refreshMenuItem;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * The info dialog is filled only while showingTrackInfo is set and onCreateDialog has inflated
	 * trackInfoView. Artist, album, year, stream status and description each have a heading, a
	 * divider line and a text. All three are shown when the value is non-empty and hidden
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// setTrackInfo always sets artist, album and year to "", so after a load those
				// sections are hidden. Values restored from a saved bundle are drawn the same way.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the new text has been laid
						// out. trackInfoScrollY is the offset saved before a rotation, and 0 for a
						// fresh dialog.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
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
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}

		// Get track info in an asynctask
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Each time the progress dialog is prepared, a loader is chosen by item kind. A live
			// item gets a ShoutcastInfoTask, or empty info right away when isNewBadHtml is false.
			// An asset gets an AssetMetadataLoader, and anything else gets a FileTrackInfoLoader.
			// Each listener is built with this activity and the item.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.source.isLive())
				{
					// Example: a non-null uri "a" with lastBadHtml null gives true, so the task
					// starts. A uri equal to lastBadHtml skips the task.
					if (isNewBadHtml(audioItem.uri))
					{
						pendingTrackInfoItem = audioItem;
						Audio291399_TrackDownloadListener listener = new Audio291399_TrackDownloadListener(this, audioItem);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					Audio291399_TrackInfoReadyCallback listener = new Audio291399_TrackInfoReadyCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetMetadataLoader assetLoader = new AssetMetadataLoader(listener);
						trackInfoTask = assetLoader;
						try
						{
							String uri = audioItem.uri;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null
							// or empty folder opens the uri as it is.
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
							{
								uri = folder + "/" + uri;
							}

							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor. The catch clears the pending state so the progress
							// dialog does not wait forever, then posts
							// Audio291399_TrackInfoShowRunnable.
							assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio291399_TrackInfoShowRunnable(this, audioItem));
							}
						}
					}
					else
					{
						FileTrackInfoLoader fileLoader = new FileTrackInfoLoader(listener);
						trackInfoTask = fileLoader;
						fileLoader.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				// Having no pending item, as after a load was cancelled or cleared, posts
				// Audio291399_TrackInfoErrorRunnable instead of starting a loader.
				if (handler != null)
				{
					handler.post(new Audio291399_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * The info dialog gets a newly inflated trackInfoView each time it is created. OK and cancel
	 * both clear showingTrackInfo, so a rotation after closing does not bring the dialog back.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				// Cancelling the progress dialog interrupts the loader and clears the request.
				// Removing the dialog makes the next showDialog create it again, so
				// onPrepareDialog starts a new loader.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Before API 23 there is no runtime grant for writing system settings, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * An item id of -1 carries no track, so it and any unknown group go to the superclass. Every
	 * other item is handled here and reported as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		final int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case MENU_PLAY:
				{
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_PLAY_FROM_BEGINNING:
				{
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Setting pendingTrackInfoItem before showDialog matters, because the progress
				// dialog's onPrepareDialog reads it to start the loader.
				case MENU_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioItem.source.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				// Ringtone, notification and alarm all use the same two-stage chain. If system
				// settings cannot be written yet, the settings screen comes first. Then storage
				// permission is checked, and finally saveTrackAs runs.
				case PERMISSION_REQUEST_RINGTONE:
				{
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSave(PERMISSION_REQUEST_RINGTONE, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
						}
					}

					break;
				}

				case PERMISSION_REQUEST_NOTIFICATION:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSave(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						}
					}

					break;
				}

				case PERMISSION_REQUEST_ALARM:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSave(PERMISSION_REQUEST_ALARM, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
						}
					}

					break;
				}

				// buildNowPlayingText already wraps its text in listening_to. The app-name
				// fallback is used only when it returns "".
				case MENU_SHARE:
				{
					if (shareMenuEnabled)
					{
						Intent intent = null;

						// Build the share text
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

						// Start the sharing activity
						if (intent != null)
						{
							startActivity(intent);
						}
					}

					break;
				}

				// Only the current track of an active playlist is seeked to 0. Whenever the cache
				// service is bound, the track's saved progress is reset too, whatever is playing.
				// The rows are redrawn if either happened.
				case MENU_RESTART:
				{
					if (audioService != null && playlist != null)
					{
						boolean playingThisTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
						boolean affected = playingThisTrack;

						if (playingThisTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
						}

						if (cacheService != null)
						{
							affected = true;
							cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
						}

						if (affected)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				// Pause and stop reach the service only for the current track of the active
				// playlist. A menu opened on any other row changes nothing.
				case MENU_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						boolean playingThisTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
						if (playingThisTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				case MENU_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean playingThisTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
						if (playingThisTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				// With the cache service bound, the item is deleted directly. Otherwise the same
				// request is sent as a DELETE Intent with FROM_URI, which works while unbound.
				case MENU_DELETE_CACHE_ITEM:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				// The third argument of startDownload mirrors the AUTOPLAY extra of the Intent
				// path. A later cache broadcast with AUTOPLAY true makes AudioCacheServiceReceiver
				// play the track if its URL is in the playlist.
				case MENU_DOWNLOAD_CACHE_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}

				case MENU_DOWNLOAD_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				// Cancelling is done only through a bound cache service. When it is unbound,
				// nothing is sent.
				case MENU_CANCEL_CACHE_DOWNLOAD:
				{
					if (playlist != null)
					{
						if (cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}

					break;
				}

				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Runs on return from the system settings screen. If writing is now allowed and a request is
	 * pending, it moves on to storage permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ACTIVITY_REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermissionThenSave(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The shuffle entries set handled to false, so the superclass also sees them. The repeat
	 * entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			// This always shows the "no current track" message.
			case R.id.goto_current_track:
			{
				// Show the "No current track" message
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;
			}

			// The list position is saved before the manager is asked to rebuild the playlist, so
			// setupTrackList can scroll back to it when the expanded list arrives.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case R.id.shuffle_mode_on:
			{
				// Update the player service and the current playlist
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Update the player service and the current playlist
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			// The service's text is preferred when it is prepared, skipping empty text and the
			// no_track string, and a remote item appends its uri. Example: text "S" and remote uri
			// "u" give listening_to("S") + " u". With no prepared service, the local current item
			// is used, then the app name.
			case R.id.share:
			{
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared())
				{
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, currentTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}

						nowPlayingText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// If the service has no track, get the text from the current playlist item
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Example: title "T", artist "A" and year "Y" give "T (A, Y)", and a remote item appends a
	 * space and its uri. Without a title only the uri is used, and a null item gives "". A
	 * non-empty result goes through R.string.listening_to; an empty one stays "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				text = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Only the parts that are present go inside the brackets, joined by ", ". Example:
				// title "T" with only an album "B" gives "T (B)", and with only a year "Y" gives
				// "T (Y)".
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				// The uri is appended only in the titled branch. The untitled branch below uses
				// the uri alone as the whole text.
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				// Without a title, fall back to the URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}

		text = text.length() == 0 ? "" : getString(R.string.listening_to, text);
		return text;
	}

	// Fill in the track info fields from the item and its Shoutcast status
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// With real Shoutcast data, the stream's song title goes below the item title after a
		// blank line. A status of 0 reads as offline, and anything else as online.
		if (info != null && info != ShoutcastInfo.empty())
		{
			// The system line separator joins the title and the stream's song title with a blank
			// line between them, and also separates the five status lines.
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Builds five lines in order: the online or offline status, current and unique
			// listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared here, so the info dialog shows only title,
		// stream status and description.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// For the track-info helpers: clear the request, start dialog 2 at the top, rebuild dialog 2.
	void resetTrackInfo() { trackInfoTask = null; pendingTrackInfoItem = null; }
	void updateTrackInfoViews() { trackInfoScrollY = 0; }
	/**
	 * Removing the dialog makes the next showDialog run onCreateDialog again, which inflates a
	 * fresh trackInfoView.
	 */
	void prepareTrackInfoDialog() { removeDialog(DIALOG_TRACK_INFO); }

	// Replace the progress dialog with the track info dialog
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The request is cleared at once, from whatever thread the loader calls on. The dialog
		// work is posted to handler so it runs on the thread that created the activity.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// setTrackInfo and showingTrackInfo = true must come before showDialog,
					// because onPrepareDialog reads both. Otherwise the dialog would open empty.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Saving on every pause means setupTrackList can scroll back to the same row after a restart
	 * or a new playlist.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Only expandable playlists act here. A playlist the manager reports as EXPANDED is expanded
	 * again, and a SAVED one is reloaded with the same 86400000 ms limit used in onCreate.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resume();

			// Start task to expand or reload the playlist, if needed
			PlaylistStatus status = Audio291399_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
			}
		}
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
	 * Marks that a configuration-change handover is under way. onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * The keys mirror those read in onCreate. The scroll offset is written only while the info
	 * dialog is showing; otherwise the restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save data about current task here
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * A null argument gives false. Otherwise the result is true whenever the argument differs from
	 * lastBadHtml, including when lastBadHtml is null.
	 */
	private boolean isNewBadHtml(String newHtml)
	{
		boolean result = false;
		if (newHtml != null)
		{
			result = (!newHtml.equals(lastBadHtml));
		}

		return result;
	}

	/**
	 * Binding with BIND_AUTO_CREATE creates the player service if needed. The START action and
	 * PLAYER_TYPE 0 travel in the binding Intent. The cache service is bound separately, only
	 * while the cacheBound flag is false.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Handle player type switching
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			// Bind to the service
			serviceBinding = true;
			Intent intent = new Intent("com.lantevel.sholawatsedih.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			// Register a playback state receiver
			IntentFilter filter = new IntentFilter("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED");
			filter.addAction("com.lantevel.sholawatsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lantevel.sholawatsedih.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantevel.sholawatsedih.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantevel.sholawatsedih.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Register a ringtone set receiver
			IntentFilter filter = new IntentFilter("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantevel.sholawatsedih.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Register a playlist manager broadcast receiver
			IntentFilter filter = new IntentFilter("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		// This runs with whatever audioService reference is left from an earlier connection. A new
		// connection calls updateSeekBar again.
		updateSeekBar();
	}

	/**
	 * seekBar is looked up again on every call, since onStop sets it to null. The bar is enabled
	 * only for the active playlist. Its maximum is the track duration, and a position or duration
	 * of -1 shows "0:00". While playing, the one-second progress loop is started.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// Update the seek bar based on current playback position
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only after the cached view was reset, by
					// onStop or playTrackAt. Otherwise the broadcasts keep it current.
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

					int dur = audioService.getDuration();
					if (dur != -1)
					{
						setTotalTimeText(TimeFormat.format(dur));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act here. They seek the service when the playlist is
						// active, and the time label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlaylistActive())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}

			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Teardown mirrors onStart. An expandable playlist is saved unless the manager is already
	 * saving. The cache check is cancelled, both services are unbound and all four receivers are
	 * removed. The cached title view and seek bar are dropped, and the spinner is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio291399_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		unbindService(cacheConnection); cacheBound = false;
		if (audioCacheServiceReceiver != null) { unregisterReceiver(audioCacheServiceReceiver); audioCacheServiceReceiver = null; }

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * The track-info loader is cancelled so it cannot call back into a destroyed activity. The
	 * blinker is stopped, and the service reference is finally released.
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
		blinker.stop();
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does not call the superclass implementation
	}

	/**
	 * The adapter is created once and later only given the new playlist, which keeps the
	 * RecyclerView's adapter instance. The list then scrolls to the "listIndex" stored by
	 * saveListPosition, or to 0.
	 */
	private void setupTrackList()
	{
		// Set up the track list
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291399));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to the last saved position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingPlaybackStart && playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				boolean serviceStopped = audioService.isStopped();

				// && binds tighter than ||. Example: a stopped service always starts track 0. A
				// service paused on the same playlist is left alone, and one paused on a different
				// playlist starts track 0.
				if (serviceStopped || audioService.isPaused() && !samePlaylist)
				{
					// Play the first track in the new playlist
					playTrackAt(0);
				}

				pendingPlaybackStart = false;
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
	 * empty list, so 0 is stored instead. The player state and current index are stored alongside
	 * it, and commit writes them synchronously.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);

					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The mode is read from the shared preferences file
	 * "com.lantevel.sholawatsedih.AudioActivity", which setRepeatMode writes, with OFF as the
	 * default. Enum valueOf throws IllegalArgumentException for a stored name that is not a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Works the same way under the "PLAYLIST_MODE" key with a SEQUENTIAL default, and
	 * setPlaylistMode writes it.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	// Play the playlist's track at the specified index
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			// Update the current playlist
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lantevel.sholawatsedih.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Reset the cached track title view reference
				// so it refers to the appropriate view
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else
				{
					// Update the UI
					updateSeekBar();
				}
			}
		}
	}

	// Handle item click events in this method
	@Override
	public void onTrackSelected(int viewIndex)
	{
		if (viewIndex >= 0)
		{
			playTrackAt(viewIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry uses its action as the group and the track index as the id. Ringtone needs
	 * telephony, and the cache entries need a cacheable, non-live item with caching enabled.
	 * Pause, stop and restart appear only for the current track of the active playlist.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled && hasTelephony())
				{
					menu.add(PERMISSION_REQUEST_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationMenuEnabled)
				{
					menu.add(PERMISSION_REQUEST_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled)
				{
					menu.add(PERMISSION_REQUEST_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled)
				{
					menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
				}
				if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive() && CachePreferences.isCachingEnabled())
				{
					menu.add(MENU_DOWNLOAD_CACHE_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_DOWNLOAD_CACHE, trackIndex, 0, R.string.audio_context_menu_download);
					menu.add(MENU_CANCEL_CACHE_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					menu.add(MENU_DELETE_CACHE_ITEM, trackIndex, 0, R.string.audio_context_menu_delete_cached_file);
				}
				menu.add(MENU_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
				if (isPlaylistActive() && playlist.isCurrent(trackIndex))
				{
					menu.add(MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
					menu.add(MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					menu.add(MENU_RESTART, trackIndex, 0, R.string.audio_context_menu_restart);
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The local playlist takes the mode and is reshuffled when shuffle turns on. The service's
	 * playlist is reshuffled only when hasSameTracks says it differs from ours. The mode is saved,
	 * and the menu path passes a null message, so it shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean activityPlaylistActive = (this.playlist != null ? servicePlaylist.hasSameTracks(this.playlist) : false);
				if (!activityPlaylistActive)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		// Save the user's preference
		SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service, the local playlist, the indicator and the saved preference all get the same
	 * mode, in that order.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the user's preference
		SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only recolors the icon and keeps its current drawable. Every other mode resets the
	 * icon and uses the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and any unexpected mode get the plain icon in
	 * the inactive color, and ALL_TRACKS gets the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The checks run in order: mounted external storage, a playlist, a valid index, a non-live
	 * item, and telephony when the type is ringtone. Each failure shows its own toast. Only when
	 * all pass is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void saveTrackAs(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						Toast.makeText(Audio291399.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio291399.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start the ringtone setter service with this track as a parameter
						Intent intent = new Intent(Audio291399.this, SetRingtoneService.class);
						intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Audio291399.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio291399.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}
		else
		{
			Toast.makeText(Audio291399.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The only accepted values are the three RingtoneManager types. Any other value throws, so
	 * callers must pass one of those.
	 */
	private String getSoundTypeName(int type)
	{
		String name = "";
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return name;
	}

	// Broadcast receiver to handle playback state changes
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every action is ignored unless this activity's playlist is the one the service holds, so
		 * broadcasts about another playlist never touch this screen. The state name is parsed with
		 * valueOf, so an unknown name throws.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlaylistActive())
			{
				if ("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED".equals(action))
				{
					// Handle player state changes
					String stateName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.STATE");
					intent.getIntExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);

					switch (playerState)
					{
						case Paused:
						{
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}

							break;
						}
						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						}

						case Stopped:
						{
							// seekBar is looked up again because onStop may have set it to null
							// before this broadcast arrived.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// A finished track clears the title, except when it already shows the
							// "no track" text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;
						}

						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							// Preparing is shown like playing, with the pause button visible, and
							// the position is reset to zero.
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						}
					}

					// Update the list (to show the appropriate status indicator)
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else if ("com.lantevel.sholawatsedih.broadcast.TRACK_CHANGED".equals(action))
				{
				}

				else if ("com.lantevel.sholawatsedih.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int pos = intent.getIntExtra("com.lantevel.sholawatsedih.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
				}

				else if ("com.lantevel.sholawatsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text becomes the no_track string. Example: the service is stopped and
					// the title shows "S", so the new text is replaced by "" and the title is
					// cleared.
					String text = intent.getStringExtra("com.lantevel.sholawatsedih.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						// Clear the text of a stopped player unless it shows "no track"
						if (audioService.getState() != AudioService.PlayerState.Stopped)
						{
						}

						else if (statusText == null || statusText.equals(getString(R.string.no_track)))
						{
						}

						else
						{
							text = "";
						}
					}

					setTrackTitle(text);
				}

				else if ("com.lantevel.sholawatsedih.broadcast.ERROR".equals(action))
				{
					// A service error message replaces the title text. A missing extra leaves the
					// title unchanged.
					String errorMessage = intent.getStringExtra("com.lantevel.sholawatsedih.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.lantevel.sholawatsedih.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The playlist is handed to the manager before the SAVE Intent is sent, so the service finds
	 * it when the Intent is handled.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.action.SAVE", null, this, Audio291399_PlaylistManager.class);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291399_playlist.json");
		Audio291399_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * This expander is built without loadTracks, unlike the one in onCreate. The manager gets it
	 * as its current playlist, and the array resource ids travel in the Intent for it to expand.
	 * SAVE_AFTER_EXPANDING makes the result be written to the same json file. The application
	 * context is used for the Intent.
	 */
	private void expandPlaylist()
	{
		// Get a current playlist from scratch
		Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291399_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio291399/playlist_774148_674900_291399";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedPlaylistMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio291399_PlaylistManager.setCurrentPlaylist(expander.build());

		// Request an expanded playlist
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291399_track_files);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291399_track_titles);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291399_track_descriptions);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291399_track_types);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291399_playlist.json");
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Set the initial progress bar state
		startRefreshProgress();
	}

	/**
	 * The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which in turn starts expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		// Load the saved playlist unless it is older than maxAge
		Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.action.LOAD", null, this, Audio291399_PlaylistManager.class);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291399_playlist.json");
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Whether the cache service has a file for the given URI
	private boolean isFileCached(String uri)
	{
		// This needs a bound cache service and a non-empty uri, and checks the file at the path
		// the cache service gives for that uri.
		return (cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists());
	}

	// Hand this activity's playlist to the audio service, keeping the service's current track
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();

				// If the service's playlist isSameAs the new one, the service's current track is
				// carried over. The service's own index is kept while it still points at the
				// service's current item. Otherwise that item is looked up in the new list, first
				// by item and then by URL. Example: the service is at index 3, but its item now
				// sits at 5 in the new list, so index 5 is set. A different playlist returns early
				// and nothing is handed over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							playlistIndex = newPlaylist.indexOf(currentItem);
							if (playlistIndex == -1)
							{
								playlistIndex = newPlaylist.indexOfUrl(currentItem.uri);
							}
						}
						else
						{
							playlistIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(playlistIndex))
					{
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the disk and the player, on a background
	 * thread. Done items whose file is missing, or all of them when caching is off, are marked not
	 * done. Queued items start downloading when auto-download is on. Playing or streaming marks
	 * move to the service's current track. The activity field must be set before execute.
	 */
	final class CacheCheckTask extends AsyncTask
	{
		Audio291399 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean anyChanges = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Compare this activity's playlist with the service's playlist.
				// If they differ, ignore the service's current AudioItem

				boolean keepCached = CachePreferences.isCachingEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean activityPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() is used as
					// the comparison item, so matches() does not single out any track of this
					// list.
					AudioItem serviceItem = (activityPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();

					// Loop through this activity's playlist and process the AudioItems
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String key = audioItem.uri;
							boolean isCurrentAudioItem = audioItem.matches(serviceItem);

							if (activity.cacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.cacheService.getItem(key);

								// Example: with caching disabled, keepCached is false, so every
								// done item is marked not done even if its file exists.
								if (cacheItem.done && !(keepCached && activity.isFileCached(key)))
								{
									activity.cacheService.setItemDone(key, false);
									anyChanges = true;
								}

								// If this is a queued track, start downloading (if downloading is enabled)
								CacheItem.Status status = cacheItem.status;
								// Queued items start downloading only when autoDownloadEnabled is on,
								// and only if they are cacheable and not live.
								if (autoDownloadEnabled && status == CacheItem.Status.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.source.isLive())
									{
										activity.cacheService.startDownload(audioItem.uri, false, false);
									}
								}
								else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
								{
									if (!(activityPlaylistActive && isCurrentAudioItem))
									{
										activity.cacheService.setItemStatus(key, CacheItem.Status.STOPPED);
										anyChanges = true;
									}
								}
							}

							// The current track's status follows the service. Playing gives
							// STREAMING or PLAYING depending on isStreaming, and paused gives
							// PAUSED.
							if (activityPlaylistActive && isCurrentAudioItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(key, CacheItem.Status.STREAMING);
										anyChanges = true;
									}
									else
									{
										activity.cacheService.setItemStatus(key, CacheItem.Status.PLAYING);
										anyChanges = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(key, CacheItem.Status.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				}

				else
				{
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String key = audioItem.uri;
							if (activity.cacheService.hasItem(key) && activity.cacheService.getItem(key).done && !(keepCached && activity.isFileCached(key)))
							{
								// Set the cache item to undone
								activity.cacheService.setItemDone(key, false);
								anyChanges = true;
							}
						}
					}
				}
			}

			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}

			return new Boolean(anyChanges);
		}

		@Override
		protected final void onPostExecute(Object resultObj)
		{
			Boolean anyChanges = (Boolean)resultObj;
			// The rows are redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && anyChanges)
			{
				// Update the UI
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

		@Override
		protected final void onCancelled()
		{
		}
	}

	// Broadcast receiver for cache service actions
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED starts a new cache check. A broadcast with AUTOPLAY true whose FROM_URI is in the
		 * playlist plays that track. Any other cache broadcast, including an autoplay URI not in
		 * this playlist, just redraws the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				cacheCheckTask = new CacheCheckTask();
				cacheCheckTask.activity = Audio291399.this;
				cacheCheckTask.execute();
			}
			else if (intent.getBooleanExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false) && playlist != null
					&& playlist.indexOfUrl(intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI")) >= 0)
			{
				playTrackAt(playlist.indexOfUrl(intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI")));
			}
			else if (recyclerView != null && recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED both adopt the manager's playlist with the saved modes, attach it to
		 * the service and rebuild the list. LOADED also saves the playlist back and refreshes the
		 * seek bar and blinker, while EXPANDED stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check whether the service is using this activity's playlist
				boolean activityPlaylistIsServicePlaylist = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();

				// Get a local copy of the playlist for immediate playback
				Playlist currentPlaylist = Audio291399_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Associate the current playlist with the audio service's playlist, if any
					attachPlaylistToService(playlist);

					setupTrackList();

					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Writes the freshly loaded list back through the manager.
					savePlaylist();

					if (activityPlaylistIsServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update the UI to reflect the new playlist status
					updateSeekBar();
					if (audioService != null && isPlaylistActive())
					{
						// If the player is paused, start blinking the current time
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}

			else if ("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start a task to expand the playlist
				expandPlaylist();
			}

			else if ("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check whether the service is using this activity's playlist
				boolean activityPlaylistIsServicePlaylist = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();

				// Get a local copy of the playlist for immediate playback
				Playlist currentPlaylist = Audio291399_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Associate the current playlist with the audio service's playlist, if any
					attachPlaylistToService(playlist);

					setupTrackList();

					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (activityPlaylistIsServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Reset the refresh icon
				stopRefreshProgress();
			}

			else if ("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Update the refresh icon according to the error
				String statusName = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS");
				// A null status is ignored. Only ERROR_EXPANDING stops the spinner, and other
				// statuses leave it running. valueOf throws on a name that is not a
				// PlaylistStatus.
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Holds this starting value until applyThemeColors sets it. It marks the shuffle and repeat
	 * icons when those modes are off.
	 */
	private int inactiveColor = -536870913;
	/**
	 * Empty messages are ignored. The single Toast is created with empty text and then reused
	 * through setText.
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
	 * The pending fields are stored first, so the dialog and the system permission result can find
	 * the request. With the permission already granted, the save runs now and the fields are
	 * cleared. Otherwise a rationale dialog may come first, and onRequestPermissionsResult
	 * finishes the work.
	 */
	private void requestStoragePermissionThenSave(int requestCode, int index)
	{
		pendingPermissionType = requestCode;
		pendingTrackIndex = index;

		// If the app doesn't have permission to save files, request it now
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before requesting it
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The field is used as the request code. It holds the same value
								// as requestCode unless a cancel cleared it while the dialog was
								// open.
								ActivityCompat.requestPermissions(Audio291399.this, new String[]
								{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingPermissionType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}

							default:
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]
				{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		}
		else
		{
			// Handle the appropriate action type
			switch (requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
				{
					saveTrackAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_REQUEST_NOTIFICATION:
				{
					saveTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_REQUEST_ALARM:
				{
					saveTrackAs(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The confirm dialog leads to the system screen for letting this app write settings.
	 * onActivityResult picks the request up again when the user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingPermissionType = requestCode;
		pendingTrackIndex = index;

		// Show a dialog to allow the user to modify settings
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// ACTION_MANAGE_WRITE_SETTINGS expects a "package:" URI naming the app.
						// This literal must match the application id.
						intent.setData(Uri.parse("package:com.lantevel.sholawatsedih"));
						startActivityForResult(intent, Audio291399.ACTIVITY_REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}

					default:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, and its switch tells them apart by the which value. A
	 * back-press or outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Created when the activity is constructed, so it is bound to the main looper. Runnables
	 * posted from loader callbacks therefore touch views on the UI thread.
	 */
	final private Handler handler = new Handler();
}
