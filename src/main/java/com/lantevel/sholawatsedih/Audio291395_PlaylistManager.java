/*
 * Loads, expands and saves a shared Playlist on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. The playlist lives in a static field, so EXPAND and SAVE
 * act on whatever an earlier LOAD or EXPAND stored there. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so static helpers can read it from any
 * ContextWrapper. Outcomes go out as broadcasts carrying filename, status or playlist-id extras.
 * CANCEL is handled on the main thread in onStartCommand by setting flags and cancel states that
 * the worker checks after loading or expanding.
 */
package com.lantevel.sholawatsedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291395_PlaylistManager extends IntentService {

	/**
	 * The field holds one loader per operation, replaced for both loads and saves. It is volatile
	 * because onStartCommand and onDestroy read it on the main thread while the worker writes it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives any one service instance and is what getCurrentPlaylist hands to
	 * callers.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio291395_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
	 * sees an expansion as busy.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Audio291395_PlaylistManager.readStatus(context); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = Audio291395_PlaylistManager.readStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// The status comes from preferences, not from the instance field, so it works with no live
		// service; a missing key gives UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = context.getSharedPreferences("com.lantevel.sholawatsedih.Audio291395.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// The stored text must be a PlaylistStatus constant name, as updateStatus writes
				// it; valueOf throws IllegalArgumentException for any other string.
				status= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private void updateStatus(PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads it. commit() then writes
		// synchronously, so the stored status is current before any broadcast that follows.
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.lantevel.sholawatsedih.Audio291395.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND paths of this instance check it
	 * after their work.
	 */
	private volatile boolean cancelled;
	
	public Audio291395_PlaylistManager() {
		super("Audio291395_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		// Initialize Service
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save is left to finish while the service is destroyed; only loads are cancelled, by
		// setting the loader's state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filePath, long maxAgeInMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is captured before the load, so age is measured from when the read
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filePath);
				// When the loader is cancelled or has failed, no status is written here, and the
				// caller's LOADING stays.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.lastModified;
					
					//	If reading the playlist has gotten this far, then the file exists
					if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis))
					{
						//	The playlist is too stale to bother reading, set the status as stale
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				//	If the playlist file can't be found, set the status to NOT_FOUND
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private volatile Playlist.PlaylistExpander expander;
	
	private void savePlaylist(Playlist playlist, String filePath)
	{
		// A null playlist or an empty or null path skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filePath != null && !"".equals(filePath))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Saves use their own loader, and both cancel paths leave it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				//	Save this playlist back to a file
				loader.save(this, filePath);
				
				//	Let anyone who cares know that the playlist was saved
				updateStatus(PlaylistStatus.SAVED);
				// SAVED is stored before the broadcast, so receivers that call readStatus already
				// see it.
				Intent broadcast = new Intent();
				broadcast.setAction("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", filePath);
				sendBroadcast(broadcast);
				
				//	Exit from this block
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				//	Fall out to the status/broadcast code
			}
		}
		
		//	If we got here, either there's no playlist, no filename or the save failed
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError sends the current status field, so it must follow updateStatus.
		broadcastError(filePath, null);
	}
	
	private void broadcastError(String filePath, String playlistId)
	{
		//	Let anyone who cares know that there was an error
		Intent broadcast = new Intent();
		broadcast.setAction("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null)
			broadcast.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", filePath);
		if (playlistId != null)
			broadcast.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.action.LOAD".equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				final String playlistFilePath = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");
				// The default age limit, 86400000 ms, is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFilePath != null && !"".equals(playlistFilePath))
				{
					Playlist playlist = loadPlaylist(playlistFilePath, maxAgeMillis);
					// A loader cancelled at this point ends the load as cancelled.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
					{
						// Both the cancel flag and cancelled loader or expander states end the
						// request here, even if a playlist was read.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilePath, null);
						//	Couldn't proceed, just finish
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcast.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", playlistFilePath);
							sendBroadcast(broadcast);
						}
						else
						{
							//	Just broadcast that the load didn't work
							//	With the status and what file we tried to load
							Intent broadcast = new Intent();
							broadcast.setAction("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING when the loader failed or was cancelled without the service
							// seeing it.
							broadcast.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", playlistFilePath);
							sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilePath, null);
				}
			}
			else if ("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.action.EXPAND".equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist a previous LOAD or EXPAND stored; with none, it
				// ends as ERROR_EXPANDING with no id.
				Playlist playlist = Audio291395_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrResId = intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typeResId = intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filePath = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");
					// Saving afterwards also needs the SAVE_AFTER_EXPANDING extra set to true.
					boolean shouldSave = (!"".equals(filePath) && intent.getBooleanExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled)
					{
						playlist = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander is seeded with the playlist's id, title and metadata,
							// and the four resource arrays are added as tracks to build the
							// replacement playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descr = res.getStringArray(descrResId);
								String[] types = res.getStringArray(typeResId);
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.author = playlist.author;
								playlist = expander.addTracks(files, titles, descr, types).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					// The cancel state is checked after the build, since a CANCEL can call
					// expander.cancel() on the main thread while addTracks runs.
					if (expander != null && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Any save runs after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (shouldSave)
						{
							savePlaylist(playlist, filePath);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.action.SAVE".equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio291395_PlaylistManager.currentPlaylist, intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME"));
			}
			else
			{
				// CANCEL reaches the worker only after onStartCommand has already acted on it, so
				// nothing more is done here.
				if ("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.action.CANCEL".equals(action))
				{
					//	Cancellation is handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.lantevel.sholawatsedih.Audio291395.PlaylistManager.action.CANCEL".equals(action))
			{
				//	Flag the cancellation and stop any running load or expansion
				cancelled = true;
				// As in onDestroy, a loader that is saving is not cancelled.
				if (loader != null && status != PlaylistStatus.SAVING)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf() asks the system to stop the service, which leads to onDestroy and its
				// cancel checks.
				this.stopSelf();

			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent,flags,startId);
	}
	

}
