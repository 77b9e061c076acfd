/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and steers
 * a bound AudioService by sending it start intents, while a bound AudioCacheService tracks
 * downloads. onCreate either builds the playlist from resource arrays at once or asks
 * Audio291723_PlaylistManager to load or expand it. The manager's results come back as broadcasts
 * to PlaylistManagerReceiver, which swaps in the new list and lines the service up with it.
 * onStart binds both services and registers four broadcast receivers, and onStop undoes each of
 * these steps. The playlist and audioService fields are shared by most methods, and
 * isPlayingThisPlaylist decides whether service broadcasts and seek-bar updates apply to this
 * screen at all.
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
 * The activity is its own click listener and its own PlaylistAdapter listener, so list-row taps
 * arrive at onTrackSelected and row long-presses at onCreateTrackContextMenu.
 */
public class Audio291723 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackActionListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * -1 means the app name resource has not been looked up yet. onCreate resolves it once, and
	 * the share paths use it for the fallback text when no track text can be built.
	 */
	int appNameId = -1;
	/**
	 * Holds the menu group (ringtone, notification or alarm) and the track index across the
	 * permission dialogs and the system settings screen, because those answers arrive in later
	 * callbacks. -1 means nothing is pending, and every outcome resets both fields to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set by cacheServiceConnection when the cache service binds. Context-menu actions fall back
	 * to start intents when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Toast toast = null;
	/**
	 * All four context-menu flags start true and stay true in this class. Each one gates adding
	 * its entry in onCreateTrackContextMenu and handling it in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share item is pinned to the toolbar with an icon, and when false it is removed
	 * from the options menu.
	 */
	private boolean shareActionEnabled = true;
	private AudioServiceReceiver serviceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * The track whose details the progress dialog is fetching. It is saved across recreation, and
	 * a non-null value on restore marks a fetch that was cut short, which makes onCreate ask for a
	 * fresh playlist load.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask metadataTask;
	/**
	 * Compared with a live item's uri in isStatusChanged: when they are equal the network lookup
	 * is skipped and an empty info object is shown. It is kept in saved state so the comparison
	 * survives recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is built by expansion. The options menu keeps the refresh item only
	 * while this is set.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show the refresh spinner made before the menu item existed, so
	 * onCreateOptionsMenu can apply it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	private boolean refreshPending;
	/**
	 * Set before bindService and cleared in onStop, so onStart does not bind a second time while
	 * the first bind is still connecting.
	 */
	private boolean bindingInProgress = false;
	private MenuItem refreshItem;
	private int lastRotation = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * True while the track-info dialog is open. It is cleared by that dialog's OK and cancel, and
	 * when it is restored as true onCreate asks for a playlist load with max age 0.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared with the no_track string to decide when to blank the title.
	 */
	private String statusText;
	private int swatchColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class runs first, so the layout is already set (see setContentView) before any
		// findViewById below.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio291723_activity_title);
		
		// The controls live in a ViewStub. NO_ID leaves the inflated root with the id from its own
		// layout instead of taking the stub's id, and onToolbarSwatchReady looks it up by
		// R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		// The play and pause buttons are cached in fields so updatePlayPauseButtons can toggle
		// them. Every control is optional in the layout, so each lookup is null-checked before the
		// listener is attached.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
			
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
			
		ImageButton skipBackButton = (ImageButton)findViewById(R.id.prev);
		if (skipBackButton != null)
			skipBackButton.setOnClickListener(this);
			
		ImageButton skipForwardButton = (ImageButton)findViewById(R.id.next);
		if (skipForwardButton != null)
			skipForwardButton.setOnClickListener(this);
			
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
			
		// recyclerView is used without a null check here and in several later methods, so the
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);
		
		boolean restarting = false;
		
		// Restores the fields written by onSaveInstanceState under the same keys. Missing keys
		// come back as null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a metadata fetch was running when the activity was destroyed.
			// restarting then forces maxAge 0 below.
			if (gettingTrackInfoItem != null) {
				restarting = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back into the view at once, before the service reconnects and
			// sends a newer one.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		refreshPending = false;

		// There are three paths. The manager is idle and the list is expandable: ask for a load.
		// The manager is idle and the list is not expandable: build it now from the resource
		// arrays. The manager is busy: show its current list and wait for the broadcast.
		if (!Audio291723_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio291723_track_types, R.array.Audio291723_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 3600 * 1000 = 86,400,000 ms, which is one day. It drops to 0 while track
				// info is shown or a fetch is restarting, and the manager receives it as the
				// MAX_AGE_MILLISECS extra.
				long maxAge = showingTrackInfo || restarting ? 0 : 24 * 3600 * 1000;
				startPlaylistLoad(maxAge);
			} else {
				// The synchronous path: the four parallel resource arrays fill the list, and the
				// shuffle and repeat modes come from the saved preferences, so the list opens in
				// the user's last modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio291723/playlist_774148_674900_291723";
				Playlist.PlaylistExpander loadedExpander = expander.loadTracks(this, R.array.Audio291723_track_files, R.array.Audio291723_track_titles, R.array.Audio291723_track_descriptions, R.array.Audio291723_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				refreshList();
			}
		} else {
			// With no saved state nothing was restored, so the flags are recomputed. A busy
			// manager means an expandable list, so the refresh action is needed too.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio291723_track_types, R.array.Audio291723_track_files);
			// The manager is still expanding, so the spinner is shown now. PLAYLIST_EXPANDED or
			// ERROR_EXPANDING later hides it.
			if (Audio291723_PlaylistManager.isExpanding(this))
				showRefreshAction();
			// The list the manager already holds shows until its result arrives.
			playlist = Audio291723_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				refreshList();
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is recorded at creation time.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 asks applyThemeColors to take the primary color from the toolbar theme rather than
		// from a given color.
		applyThemeColors(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the classes treated as parents of this screen, read from a string-array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio291723_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Each tick flips the current-time text between visible and invisible, which makes it blink
	 * while paused. It starts on the Paused state and is stopped, with the text forced visible, on
	 * every other state.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private Handler handler = new Handler();
	/**
	 * Polls the service once a second for the position. It reschedules itself only while the
	 * service reports playing, so the chain ends by itself after a pause or stop. A position of -1
	 * shows the text "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// updateSeekBar posts this same runnable, so each call made during playback
					// can start one more polling chain.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// If showRefreshAction ran before the menu existed, startProgressWhenReady is still set,
		// so the spinner is attached now that refreshItem is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			// Clearing refreshItem makes showRefreshAction fall back to setting the flag instead
			// of touching a removed item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfoItem = null;
		blinkHandler.stop();
		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = subMenu.findItem(id);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatModeItem = subMenu.findItem(id);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Stores the scroll position and player state first, then asks the manager to rebuild
			// the list from the resource arrays. expandPlaylist also shows the spinner.
			savePlaybackState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			// Stop is sent as a start intent with the service's own stop action and class, not as
			// a call on the bound object.
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			success = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			success = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat changes need a playlist here. Without one the item goes to the base class
			// instead.
			if (!(playlist == null))
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				success = false;
			break;
		case R.id.repeat_mode_all:
			if (!(playlist == null))
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				success = false;
			break;
		case R.id.repeat_mode_single:
			if (!(playlist == null))
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				success = false;
			break;
		case R.id.share:
			// Text is built in this order: the service's now-playing text wrapped in listening_to,
			// plus the uri for remote items. Next comes the formatted current playlist item, and
			// last the app name. For example, text "X" with remote uri U gives listening_to("X")
			// followed by " U".
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				// The no_track placeholder is not worth sharing, so it is skipped just like empty
				// text.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, trackTitle);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = formatNowPlaying(playlist.getCurrentItem());
			}
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		default:
			success = false;
			break;
		}
		return success || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO_DIALOG_ID:
			if (showingTrackInfo) {
				// Each section (artist, album, year, stream status, description) has a heading, a
				// divider line and a text view. An empty or null value hides all three views, and
				// a non-empty value shows them and sets the text.
				if (trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty title still shows a line: the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleTextView.setText(trackInfoTitle);
						else
							titleTextView.setText(getString(R.string.track_has_no_title));
					}
					View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTitleView != null)
							artistTitleView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistTitleView != null)
							artistTitleView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTitleView != null)
							albumTitleView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumTitleView != null)
							albumTitleView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTitleView != null)
							yearTitleView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearTitleView != null)
							yearTitleView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastTitleView != null)
							shoutcastTitleView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastTitleView != null)
							shoutcastTitleView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionTitleView != null)
							descriptionTitleView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the text has a
							// height and scrollTo can reach trackInfoScrollY. That value comes
							// from saved state or is 0 for a fresh dialog.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if (descriptionTitleView != null)
							descriptionTitleView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Picks a loader by source. Live streams query the stream for listener info, asset tracks
		// read their metadata from the APK's assets, and anything else is loaded by uri. Each
		// loader reports back through a callback that holds this activity and the item.
		case DIALOG_GETTING_TRACK_INFO_DIALOG_ID:
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					// When the uri equals lastBadHtml, no network call is made and the info dialog
					// opens with the empty info object instead.
					if (isStatusChanged(item.uri)) {
						gettingTrackInfoItem = item;
						Audio291723_TrackDownloadListener callback = new Audio291723_TrackDownloadListener(this, item);
						metadataTask = new ShoutcastInfoTask(callback);
						((ShoutcastInfoTask)metadataTask).execute(item.uri);
					} else
						showTrackInfo(item, ShoutcastInfo.empty());
				} else {
					gettingTrackInfoItem = item;
					Audio291723_TrackInfoReadyCallback callback = new Audio291723_TrackInfoReadyCallback(this, item);
					if (item.isAsset()) {
						metadataTask = new AssetMetadataLoader(callback);
						try {
							String filePath = item.uri;
							// Asset tracks may sit in the playlist's folder, so the path is
							// prefixed with it. For example, folder "music" and uri "a.mp3" give
							// "music/a.mp3", while a null or empty folder leaves "a.mp3".
							String folderPath = playlist.folder;
							if (folderPath != null && !"".equals(folderPath))
								filePath = folderPath + "/" + filePath;
							AssetFileDescriptor assetFd = getAssets().openFd(filePath);
							((AssetMetadataLoader)metadataTask).execute(assetFd);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// show runnable is posted, so the progress dialog is still replaced
							// instead of hanging.
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Audio291723_TrackInfoShowRunnable(this, item));
						}
					} else {
						metadataTask = new FileTrackInfoLoader(callback);
						((FileTrackInfoLoader)metadataTask).execute(item.uri);
					}
				}
			} else if (handler != null)
				handler.post(new Audio291723_TrackInfoErrorRunnable(this));
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO_DIALOG_ID:
			// An indeterminate spinner. Cancelling it stops the fetch, and removeDialog drops the
			// cached dialog so the next showDialog builds and prepares a new one.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfoItem = null;
						Audio291723.this.removeDialog(DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO_DIALOG_ID:
			// trackInfoView is kept in a field because onPrepareDialog fills its subviews and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag on OK and on cancel stops the dialog from being treated as
					// open and shown again after a restore.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react here, based on the manager's status. EXPANDED triggers a new
		// expansion, and SAVED triggers a load with the one-day max age (86,400,000 ms). Any other
		// status does nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio291723_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 3600 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only when a fetch is under way, so onCreate reads null otherwise and does not
		// treat the restore as a restart.
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog is open. Otherwise the
		// last stored trackInfoScrollY is saved unchanged.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View root = trackInfoView.findViewById(R.id.scrollview);
				if (root != null) {
					trackInfoScrollY = root.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// Each value here uses the key that onCreate reads back, so a key renamed in one place
		// must be renamed in the other.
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

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the audio service with player type 0. Together, serviceBound and bindingInProgress
		// prevent a second bind while one is active or still connecting.
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.lantevel.sholawatsedih.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately. Its connection requests the cache load, which
		// leads to the LOADED broadcast.
		if (!cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so registrations stay paired across start and stop cycles.
		if (serviceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lantevel.sholawatsedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lantevel.sholawatsedih.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lantevel.sholawatsedih.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lantevel.sholawatsedih.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lantevel.sholawatsedih.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			// The manager's broadcasts: loaded, not loaded, saved, expanded and error.
			// PlaylistManagerReceiver acts on all of them except saved.
			final IntentFilter intentFilter = new IntentFilter("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
		// Cache broadcasts: a loaded cache starts the reconcile task, and the other actions redraw
		// the rows or autoplay a finished download.
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.lantevel.sholawatsedih.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}
		// Brings the seek bar and times up to date right away, since the service may already be
		// bound from earlier.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// For expandable lists, the current list is written back unless the manager is already
		// saving or expanding, so a running job is not overtaken.
		if (playlistExpandable) {
			if (!Audio291723_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		// Stops the cache reconcile task so it does not touch the views after the screen is
		// hidden.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindingInProgress) {
			// Unbinds even while the bind is still connecting, since bindService was already
			// called and the connection must be released.
			unbindService(playlistServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		unbindService(cacheServiceConnection); cacheServiceBound = false;
		if (audioCacheServiceReceiver != null) { unregisterReceiver(audioCacheServiceReceiver); audioCacheServiceReceiver = null; }
		// The cached views are cleared so the next start looks them up again, and setTrackTitle or
		// updateSeekBar refill them.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts. For example, title "T",
	 * artist "A" and year "Y" give "T (A, Y)". Web items also get their uri appended. With no
	 * title the uri alone is used, and a non-empty result is wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackTitle = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasArtist) {
						trackTitle = trackTitle + artist;
						if (hasAlbum)
							trackTitle = trackTitle + ", " + album;
						if (hasYear)
							trackTitle = trackTitle + ", " + year;
					} else if (hasAlbum) {
						trackTitle = trackTitle + album;
						if (hasYear)
							trackTitle = trackTitle + ", " + year;
					} else if (hasYear)
						trackTitle = trackTitle + year;
					trackTitle = trackTitle + ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0)
						trackTitle = trackTitle + " ";
					trackTitle = trackTitle + item.uri;
				}
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
					trackTitle = item.uri;
			}
		}
		return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
		// player state name and the current track index. refreshList reads listIndex back to
		// restore the scroll.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be killed after onPause.
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime check for writing system settings, so writing is
		// assumed to be allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Reports telephony when the phone type is anything but NONE. A missing TelephonyManager
		// also counts as telephony, so the ringtone entry stays offered.
		if (tm != null)
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return true;
	}

	private void showRefreshAction() {
		// Replaces the refresh item's view with an indeterminate progress layout. If the menu has
		// not been built yet, the request is kept in startProgressWhenReady.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction() {
		// A null action view gives the item back its plain icon. The pending flag is cleared
		// either way, so a later menu build will not show the spinner again.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
		// -1 means no swatch color was found. The controls bar keeps its background, but the text
		// color is still applied.
		if (swatchRgb != -1) {
			swatchColor = swatchRgb;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}
		applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Hands this list to the service before sending play, and passes its current
					// index (0 when there is no playlist) as TRACK_INDEX.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.lantevel.sholawatsedih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			// Toggles between the two shuffle modes and shows a toast with the new state.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, with a
			// toast for each step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				break;
			}
		}
	}

	/**
	 * Reflects the service's broadcasts in the controls, but only while the service is playing
	 * this playlist. Broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.lantevel.sholawatsedih.broadcast.STATE_CHANGED".equals(action)) {
					String newState = intent.getStringExtra("com.lantevel.sholawatsedih.extra.STATE");
					intent.getIntExtra("com.lantevel.sholawatsedih.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlayerState constant, because valueOf throws
					// when it is missing or unknown.
					switch (AudioService.PlayerState.valueOf(newState)) {
					// Preparing shows the pause button and resets the position to 0:00 before any
					// progress arrives, and stops the blinking.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkHandler != null) {
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here. The title is
						// blanked unless it already shows the no_track placeholder.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// Playing reloads duration and position through updateSeekBar, which also
						// restarts the one-second progress polling.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkHandler != null) {
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null)
							blinkHandler.start();
						break;
					}
					// Every state change redraws the rows so the playing indicator follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.lantevel.sholawatsedih.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.lantevel.sholawatsedih.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.lantevel.sholawatsedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String statusText = intent.getStringExtra("com.lantevel.sholawatsedih.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. While the service is stopped,
					// any other text is blanked unless the title already shows no_track. The local
					// statusText shadows the field, so the field is reached through
					// Audio291723.this.
					if (statusText == null || statusText.length() == 0)
						statusText = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if ((Audio291723.this.statusText != null) && !Audio291723.this.statusText.equals(getString(R.string.no_track)))
							statusText = "";
					}
					setTrackTitle(statusText);
				} else if (!"com.lantevel.sholawatsedih.broadcast.TRACK_CHANGED".equals(action)
						&& "com.lantevel.sholawatsedih.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.lantevel.sholawatsedih.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded list replaces the current one, keeps the
	 * user's saved modes, and is lined up with the service. Errors only stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the list is replaced: the service counts as on this playlist
				// when it has no list or its list is the same as the old one, so it can be handed
				// the new list below.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio291723_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved preference modes win over the modes stored in the loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is written back through the manager at once.
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			} else if ("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio291723_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// After expansion no save is needed here, because expandPlaylist sets
					// SAVE_AFTER_EXPANDING in its request.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					default:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands a new list to the service but keeps its current track. If the service holds a playlist
	 * that is neither equal to the activity's nor the same as the new one, the method returns and
	 * the service is left alone.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkConsistency();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSameAs(loadedPlaylist))
						return;
					// The service's own index is used when it still points at the item being
					// played. Otherwise the item is searched for in the new list, first as an item
					// and then by url. For example, if the playing item now sits at index 5 of the
					// new list, index 5 is set.
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = loadedPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = loadedPlaylist.indexOfUrl(currentItem.uri);
							}
						} else
							currentTrackIndex = -1;
					}
					// The index is applied only when it is valid for the new list, and -1 leaves
					// the list's own index unchanged.
					if (loadedPlaylist.isValidIndex(currentTrackIndex))
						loadedPlaylist.setCurrentIndex(currentTrackIndex);
				}
				// The player state is copied so the new list's rows show playing or paused
				// correctly.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void startPlaylistLoad(long maxAge) {
		// Asks the manager to load the saved list from its file with the given max age. The result
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.action.LOAD", null, this, Audio291723_PlaylistManager.class);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291723_playlist.json");
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.action.SAVE", null, this, Audio291723_PlaylistManager.class);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291723_playlist.json");
		// Publishes the list through setCurrentPlaylist before the SAVE request is sent.
		Audio291723_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Seeds the manager with a list built without loadTracks, carrying the path, the modes and
		// the owner class, and passes the ids of the four resource arrays. The expanded list is
		// saved afterwards, and the spinner shows until PLAYLIST_EXPANDED or an error.
		Intent intent = new Intent("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291723_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio291723/playlist_774148_674900_291723";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio291723_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291723_track_files);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291723_track_titles);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291723_track_descriptions);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291723_track_types);
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", "Audio291723_playlist.json");
		intent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service object from the binder and refreshes the controls. A paused
			// service starts the blinking time text.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkHandler != null)
					blinkHandler.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this list without autoplay. If its
				// list is the same as this one, the activity adopts the service's instance so the
				// rows show its current track and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The indicators are drawn from the saved modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared, and audioService keeps its last reference.
			serviceBound = false;
		}
	};

	@Override
	public final void onTrackSelected(int index) {
		// A negative index is ignored. Any other row tap plays that track.
		if (index >= 0) {
			playTrack(index);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (!(playlist == null || !playlist.isValidIndex(index))) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			// The cache entries appear only for cacheable, non-live items while caching is enabled
			// in the preferences.
			if (item != null && item.isCacheable() && !item.source.isLive() && CachePreferences.isCachingEnabled()) {
				menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete_cached_file);
			}
			menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
			// Pause, stop and restart only make sense for the track the service is playing from
			// this playlist.
			if (isPlayingThisPlaylist() && playlist.isCurrent(index)) {
				menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
				menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
				menu.add(MENU_GROUP_RESET, index, 0, R.string.audio_context_menu_restart);
			}
		}
	}

	// The ringtone, notification and alarm groups double as permission request codes.
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The notification and alarm groups, 2 and 3, are also the request codes that
	 * onRequestPermissionsResult switches on, next to ringtone at 1.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NOW = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * The ids passed to showDialog and removeDialog, and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO_DIALOG_ID = 3;
	static final int DIALOG_TRACK_INFO_DIALOG_ID = 2;

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		case MENU_GROUP_ALARM_SOUND:
			// Setting a sound is a chain: first the permission to write system settings on API 23
			// and later, then storage permission, and then setAsSound. The pending fields carry
			// the group and index across each step.
			if (alarmMenuEnabled) {
				if (canWriteSettings())
					requestStoragePermission(MENU_GROUP_ALARM_SOUND, index);
				else
					requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationMenuEnabled) {
				if (canWriteSettings())
					requestStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, index);
				else
					requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
			}
			break;
		case MENU_GROUP_PLAY:
			playTrack(index);
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_PLAY_NOW:
			playTrack(index);
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			// Cacheable, non-live items are downloaded through the bound service when there is
			// one, or by a DOWNLOAD intent with AUTOPLAY true. AudioCacheServiceReceiver plays the
			// track when a broadcast comes back with that flag.
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					if (item.isCacheable() && !item.source.isLive()) {
						if (cacheService != null)
							cacheService.startDownload(item.uri, false, true);
						else {
							Intent intent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", item.uri);
							intent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					if (item.isCacheable() && !item.source.isLive()) {
						if (cacheService != null)
							cacheService.startDownload(item.uri, false, false);
						else {
							Intent intent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", item.uri);
							intent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		case MENU_GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the service holds this playlist and the index is
				// its current track. Autoplay is turned off first.
				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case MENU_GROUP_RESET:
			// For the playing track this seeks to 0 and zeroes the cached progress. For any other
			// track only the cached progress is zeroed, which needs the cache service. The rows
			// are redrawn only when something changed.
			boolean changed = false;
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(index), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUrl(index), 0);
					changed = true;
				}
			}
			if (changed) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null)
					cacheService.cancelDownload(item.uri);
			}
			break;
		case MENU_GROUP_DELETE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					if (cacheService != null)
						cacheService.deleteItem(item.uri);
					else {
						Intent intent = new Intent("com.lantevel.sholawatsedih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		case MENU_GROUP_RINGTONE:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings())
					requestStoragePermission(MENU_GROUP_RINGTONE, index);
				else
					requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareMenuEnabled) {
				// Shares the formatted track text, or the app-name text when formatting gives
				// nothing. A missing item or playlist shows an error toast and shares nothing.
				String shareText = "";
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						shareText = formatNowPlaying(item);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		case MENU_GROUP_TRACK_INFO:
			// Stores the item and shows the progress dialog. onPrepareDialog then starts the fetch
			// for the stored item.
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					item.source.isLive();
					gettingTrackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		// Every group handled above reports the item as consumed.
		return true;
	}

	/**
	 * Moves the local cursor, then plays only if the adapter returns an item and the service is
	 * known. titleView is cleared so updateSeekBar fetches the new title. If the service is not
	 * bound, it is bound again with the same play intent.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lantevel.sholawatsedih.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			} else
				updateSeekBar();
		}
	}

	/**
	 * The seek bar is enabled only while the service plays this playlist. Once the service is
	 * prepared, the bar's max becomes the duration and the polling starts if the service is
	 * playing. Otherwise the bar is disabled and left untouched.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (!(audioService == null || !isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is pulled from the service only when no title view is cached,
					// which happens after onStop or playTrack.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 shows "0:00" for the total time.
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so progress set by code does not echo back to the
						// service. The time text follows the thumb even when the service is on
						// another playlist.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Needs mounted external storage. Live streams are refused, and ringtones are refused when
	 * hasTelephony is false. The folder is sent with the item so the service can find asset tracks.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the RingtoneManager
						// type. Its result broadcasts are delivered to SetRingtoneReceiver.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSIONS:
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the menu group values passed to requestPermissions. The track
		// index comes from pendingTrackIndex.
		switch (requestCode) {
		case MENU_GROUP_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including codes handled by the base
		// class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * The request code for the write-settings screen, kept apart from the menu-group codes 1 to 3.
	 */
	static protected final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

	/**
	 * Records the pending request, then asks for storage permission, first through a rationale
	 * dialog when Android says one should be shown. The answer comes in
	 * onRequestPermissionsResult. If the permission is already held, the sound is set at once and
	 * the pending fields are cleared.
	 */
	private void requestStoragePermission(int menuGroup, int index) {
		pendingRequestType = menuGroup;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The rationale's OK uses pendingRequestType as the request code, so
							// the result handler's switch sees the same menu group.
							ActivityCompat.requestPermissions(Audio291723.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
			}
		} else {
			switch (menuGroup) {
			case MENU_GROUP_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM_SOUND:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains why the permission is needed, then OK opens the system screen for this package with
	 * request code 50. onActivityResult picks the request up from there, and cancel or the
	 * negative button drops it.
	 */
	private void requestWriteSettingsPermission(int menuGroup, int index) {
		pendingRequestType = menuGroup;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.lantevel.sholawatsedih"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * LOADED starts a new reconcile task for the loaded cache. A broadcast carrying AUTOPLAY whose
	 * url is in the playlist plays that track, for example a url at index 4 calls playTrack(4).
	 * Any other broadcast redraws the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				Audio291723.this.cacheTask = new LoadCacheStateTask();
				Audio291723.this.cacheTask.activity = Audio291723.this;
				Audio291723.this.cacheTask.execute();
			} else if (intent.getBooleanExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false) && Audio291723.this.playlist != null
					&& Audio291723.this.playlist.indexOfUrl(intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI")) >= 0) {
				Audio291723.this.playTrack(Audio291723.this.playlist.indexOfUrl(intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI")));
			} else if (Audio291723.this.recyclerView != null && Audio291723.this.recyclerView.getAdapter() != null) {
				Audio291723.this.recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantevel.sholawatsedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lantevel.sholawatsedih.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * SEQUENTIAL restores the plain icon with the secondary tint. SHUFFLE keeps the current icon
	 * and uses the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. OFF is tinted with the secondary color and the two
	 * active modes with the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			default:
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, redraws the indicator, and stores the
	 * mode's name in the named preferences file that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Choosing SHUFFLE reshuffles the local list each time it is chosen. SEQUENTIAL only sets the
	 * mode field. The service's list gets the same mode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				// The activity's playlist was already shuffled above; only shuffle a different instance.
				boolean differentPlaylist = playlist == null || !servicePlaylist.hasSameTracks(playlist);
				if (differentPlaylist)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Reads the stored name, defaulting to OFF. valueOf never returns null and throws on an
	 * unknown name, so the fallbacks below are reached only when getSharedPreferences returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL, and the playlist and
	 * service fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.sholawatsedih.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, l)
				.setNegativeButton(android.R.string.cancel, l)
				.setOnCancelListener(cl)
				.create().show();
	}

	/**
	 * The gate used across the class: the service and the playlist must both exist, and the
	 * service's list must be the same as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The list shown in the rows. It can be replaced by the manager's list or by the service's own
	 * instance of the same list.
	 */
	private Playlist playlist;
	/**
	 * Set when the playback service binds and cleared in onDestroy. Every use checks it for null.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * The time, title and seek bar views are looked up lazily and cached. onStop and playTrack
	 * clear some of them so they are looked up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheLoader cacheLoader;
	private Audio291723.LoadCacheStateTask cacheTask;
	private View trackInfoView;
	/**
	 * The info dialog's contents. showTrackInfo writes them, onSaveInstanceState and onCreate
	 * carry them across recreation, and onPrepareDialog shows them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Placeholder tints. applyThemeColors replaces both in onCreate and whenever the toolbar
	 * swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	static private String getEventKey() {
		// "Audio" lowercased plus "_event" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label for toasts. Only the ringtone, notification
	 * and alarm types are valid, and any other value throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		}
		return typeName;
	}

	private void setTrackTitle(String title) {
		// The text is recorded before the view is touched, so it is saved and compared even when
		// the title view is missing.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its list, then scrolls to the row
	 * savePlaybackState stored (0 when none was stored).
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291723));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (refreshPending) {
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
					boolean stopped = audioService.isStopped();
					// A pending refresh starts track 0 only when the service is stopped, or paused
					// on a different playlist. It stays pending until both the playlist and the
					// service exist.
					if (stopped || (audioService.isPaused() && !playingThisPlaylist)) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
		}
	}

	private static boolean DEBUG_ENABLED = true;
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
	/**
	 * Clears the fetch state, then does the dialog work on the handler's thread. The handler was
	 * created when the activity was constructed. Passing null or the empty info object shows only
	 * the item's title.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio291723.this.removeDialog(DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
					String newLine = System.getProperty("line.separator");
					if (info != null && info != ShoutcastInfo.empty()) {
						// A non-empty song title is added below the item title after a blank line.
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// The stream status text is built from several lines: online when status
						// is non-zero and offline otherwise, then current and unique listeners,
						// peak, maximum and bitrate.
						trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so the dialog hides those sections. The
					// scroll goes back to the top for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_DIALOG_ID);
					isStatusChanged(item.uri);
				}
			});
		}
	}

	// For the track-info helpers: clear the request, start dialog 2 at the top, rebuild dialog 2.
	void resetTrackInfo() { metadataTask = null; gettingTrackInfoItem = null; }
	void updateTrackInfoViews() { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog() { removeDialog(DIALOG_TRACK_INFO_DIALOG_ID); }

	/**
	 * True for a non-null value that differs from lastBadHtml. A null value gives false.
	 */
	private boolean isStatusChanged(String statusLine) {
		return statusLine != null && !statusLine.equals(lastBadHtml);
	}

	/**
	 * One Toast is reused, so a quick series of mode changes replaces the text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 takes the primary color from the toolbar theme (and keeps the current value if the theme
	 * attribute does not resolve). Any other value is used as given. The secondary color is
	 * derived from the primary one, and both tint the controls.
	 */
	private void applyThemeColors(int newColor) {
		if (newColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else
			primaryColor = newColor;
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	/**
	 * Shows exactly one of play and pause. It counts as playing only while the service plays this
	 * playlist, so another playlist's playback shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();

		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null) {
			if (playing)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (playing)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Brings the cache service's records in line with the files on disk and with the player. The
	 * activity field must be set before execute, and doInBackground reads the activity's fields
	 * off the main thread.
	 */
	@SuppressWarnings({"rawtypes"})
	final class LoadCacheStateTask extends AsyncTask {

		Audio291723 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Nothing is checked without a playlist or a cache service, and the task reports no
			// change.
			if (activity.playlist == null || activity.cacheService == null) {
			} else {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean queueDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// A placeholder item stands in when the service is on another playlist, so the
					// comparison below has an argument.
					AudioItem playingItem = AudioItem.empty();
					if (playingThisPlaylist)
						playingItem = activity.audioService.getCurrentItem();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isPlayingItem = item.matches(playingItem);
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.done) {
									// An entry marked done loses that mark when caching is turned
									// off or its file no longer exists.
									if (!cachingEnabled || !Audio291723.isCachedFile(activity, key)) {
										activity.cacheService.setItemDone(key, false);
										changed = true;
									}
								}
								CacheItem.Status state = cacheItem.status;
								// With auto-download on, queued entries for cacheable non-live
								// items are started again. A leftover playing or streaming mark is
								// reset to STOPPED unless it belongs to the current item.
								if (queueDownload && state == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
									if (!playingThisPlaylist || !isPlayingItem) {
										activity.cacheService.setItemStatus(key, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's status is set from the service: STREAMING or
							// PLAYING while playing, and PAUSED while paused.
							if (playingThisPlaylist && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(key, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(key, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the playback service, only the done marks are checked against the
					// files on disk.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.done) {
									if (!cachingEnabled || !Audio291723.isCachedFile(activity, key)) {
										activity.cacheService.setItemDone(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean)result;
			// The rows are redrawn only for a task that finished and changed something.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the key is non-empty, and a file exists at the
	 * path the service gives for that key.
	 */
	private static boolean isCachedFile(Audio291723 activity, String key) {
		if (activity.cacheService != null && key != null && key.length() > 0) {
			String fileName = activity.cacheService.getItemPath(key);
			File file = new File(fileName);
			if (file.exists())
				return true;
		}
		return false;
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// Stores the service and asks it to load the cache file. The LOADED broadcast handled
			// by AudioCacheServiceReceiver then starts the reconcile task.
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestLoad("Audio291723_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
}
