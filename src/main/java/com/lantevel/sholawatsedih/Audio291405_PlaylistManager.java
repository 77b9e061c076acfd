package com.lantevel.sholawatsedih;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>We want to load and expand playlists in a background
 * thread and also need to save playlist files on demand. This manager allows
 * playlists to be loaded and saved asynchronously.</p>
 * 
 */
public class Audio291405_PlaylistManager extends IntentService {

	//Static because other components need to be able to access
	//the playlist currently loaded.
	private static Playlist currentPlaylist = null;

	//We need to model and broadcast the playlist's status consistently.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//So that loads and expansions can be interrupted by cancellation.
	private volatile boolean cancelled = false;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread that owns the load, expansion or save.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Constructor.
	 */
	public Audio291405_PlaylistManager() 
	{
		// The name given to the superclass names the worker thread.
		super("Audio291405_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader field also holds the saver during a save, so the status is checked here rather
	 * than the loader.
	 */
	@Override
	public void onDestroy() {
		
		//If the saving of a playlist is interrupted, we could get a corrupt playlist file.
		//Therefore, it is only ever legitimate to cancel _loads_ caused by service destruction.
		if (status != PlaylistStatus.SAVING) {
			
			//Ensure any loading operation is cancelled.
			if ( loader!=null && (loader.isPending() || loader.isRunning()) ) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
		}
		
		//Ensure any expansion operation is cancelled.
		if ( expander!=null && (expander.isPending() || expander.isRunning() ) ) { 
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while a
	 * load or expansion is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				// Once set, this stays true for the rest of this instance's life, and every later
				// LOAD or EXPAND on it reports as cancelled.
				cancelled = true;

				//If we're cancelling a load or an expansion, do so from here.
				if (loader != null && status != PlaylistStatus.SAVING) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();

				//Stop the service.
				stopSelf();

			}
		}
		// The superclass call queues the intent for onHandleIntent; a queued CANCEL reaches the
		// empty branch there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			//Determine the type of action requested.
			final String action = intent.getAction();

			//Load.
			if (ACTION_LOAD.equals(action)) 
			{
				//Set status.
				setStatus(PlaylistStatus.LOADING);

				//Get the extras.
				final String loadFile = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms, which is 24 * 60 * 60 * 1000, or one day. Zero or
				// less turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);

				//Early escapes.
				if (loadFile==null || "".equals(loadFile)) 
				{
					//Set the status.
					setStatus(PlaylistStatus.ERROR_LOADING);

					//Notify failure.
					broadcastError(loadFile, null);

					//Escape.
					return;
				}

				//Load the playlist.
				Playlist gotList = loadPlaylist(loadFile, maxAge);

				//If we were cancelled, report this and clean up.
				if (cancelled || ((loader!=null && loader.isCancelled())||(expander!=null && expander.isCancelled())) )
				{
					//Set the status.
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					//Send a "load error" message.
					broadcastError(loadFile, null);

					//Early escape.
					return;
				}

				//If OK, report.
				if (gotList != null) {

					//Notify that we got the playlist.
					if (gotList != null) 
					{
						//Announce we're ready.
						final Intent playlistReadyIntent = new Intent();
						playlistReadyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						//Store the playlist loaded, put its filename in the intent, 
						//and send it as a broadcast.
						currentPlaylist = gotList;
						playlistReadyIntent.putExtra(EXTRA_FILENAME, loadFile);
						// The list is stored before the broadcast, so receivers calling
						// getCurrentPlaylist already get it.
						sendBroadcast(playlistReadyIntent);
					}

				} else {

					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status holds the reason set in loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, loadFile);
					sendBroadcast(playlistNotLoadedIntent);

				}
			} 

			//Playlist expansion request.
			else if (ACTION_EXPAND.equals(action)) 
			{
				//Set status.
				setStatus(PlaylistStatus.EXPANDING);

				//Get the currently playing playlist.
				final Playlist sourcePlaylist = currentPlaylist;

				//Without a loaded playlist there is nothing to expand.
				if (sourcePlaylist == null)
				{
					//Set the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					//Notify the error.
					broadcastError(null, null);

					//Escape.
					return;
				}

				// The ID is taken now so error broadcasts still name the source after
				// currentPlaylist is replaced.
				final String sourceID = sourcePlaylist.id;
				Playlist expanded = null;

				//Get the extras.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				final int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				final int trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

				// This needs the flag and a non-empty filename. A missing filename (null) passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(intent.getStringExtra(EXTRA_FILENAME)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
				final String destFileName = intent.getStringExtra(EXTRA_FILENAME);

				//If we've been cancelled, report it.
				if (cancelled) 
				{
					//Set the status.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					//Notify the error.
					broadcastError(null, sourcePlaylist.id);

					//Escape.
					return;
				}

				//Only expand if we have a playlist loaded.
				else if (sourcePlaylist != null) 
				{
					
					//Get a handle to the playlist's associated resources.
					final Resources resources = getResources();

					//If we have successfully located the resources, process.
					if (resources != null) 
					{

						//Get an expander.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) 
						{

							//Get each of the resources.
							final String[] resFiles = resources.getStringArray(filesResID);
							// All four IDs must name string arrays. An ID left at its default of 0
							// makes getStringArray throw Resources.NotFoundException, which ends
							// this intent.
							final String[] resTitles = resources.getStringArray(titlesResID);
							final String[] resDescriptions = resources.getStringArray(descsResID);
							final String[] resTypes = resources.getStringArray(trackTypeResID);

							//Expand.
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.category = sourcePlaylist.category;
							// The expander was stored in the field before this call, so a CANCEL
							// arriving during addTracks can reach it.
							expanded = expander.addTracks(resFiles,resTitles,resDescriptions,resTypes).build();
						}
					}	
				}

				//If the expansion was cancelled, report it.
				if (expander!=null && expander.isCancelled()) 
				{
					//Set the status.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					//Notify the error.
					broadcastError(null, sourceID);
				} 

				//Otherwise, we're good.
				else 
				{

					//If we have a playlist, we've succeeded.
					if (expanded != null) 
					{
						
						//Set the status.
						setStatus(PlaylistStatus.EXPANDED);

						//Notify success with the new playlist ID.
						if (expanded != null) 
						{
							//Announce we're ready.
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							//Store the expanded playlist, put its ID in the intent, 
							//and send it as a broadcast.
							currentPlaylist = expanded;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							// The save, if asked for, happens after this broadcast, so receivers
							// can hear of the expansion before the file is written.
							sendBroadcast(playlistExpandedIntent);
						}

						//Save now if we've been told to
						if (saveAfterExpanding)
							savePlaylist(expanded,destFileName);
					} 

					//If we do not have a playlist, we've failed.
					else 
					{

						//Set the status.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						//Notify the error.
						broadcastError(null, sourceID);
					}
				}
			} 

			//Save.
			else if (ACTION_SAVE.equals(action)) 
			{

				//Set status.
				setStatus(PlaylistStatus.SAVING);

				//Get the extras.	
				final String saveFile = intent.getStringExtra(EXTRA_FILENAME);

				//Save the playlist.
				savePlaylist(currentPlaylist, saveFile);

			} 

			//Cancellation is handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action)) 
			{
			}
		}
	}

	/**
	 * This loads a playlist from a specified file and tracks the state of the load.
	 * 
	 * @param loadFile the filename of the playlist file to load.
	 * @param maxAgeMillis the maximum age in milliseconds that a file may have
	 *                     to be loaded; zero or less means no limit.
	 * @return the loaded playlist.
	 */
	private Playlist loadPlaylist(String loadFile, long maxAgeMillis) 
	{
		// This stays null when the file is stale, the load is cancelled or fails, or an exception
		// is thrown.
		Playlist result = null;		

		//Indicate we're loading.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			//Try to load the playlist.
			try {

				//Get the time.
				long now = System.currentTimeMillis();

				//Try to load the playlist.
				loader.load(this,loadFile);

				//If we've not been cancelled, we've succeeded.
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					
					//If the file is too old (or dated in the future), indicate this.
					long age = now - loader.lastModified;
					// The time is taken before the load, so the time spent loading does not add to
					// the age. For example, with maxAge 86400000 and a file modified 25 hours ago,
					// the age is 90000000, which is over the limit, so the file is STALE. A
					// negative age (a modification time in the future) is also STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						// No playlist is returned here, so the caller broadcasts
						// PLAYLIST_NOT_LOADED with STALE.
						setStatus(PlaylistStatus.STALE);
					} 

					//Otherwise, get the playlist's metadata.
					else 
					{
						//Load the playlist.
						result = loader.getPlaylist(this);

						//Set the status.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {

				//Set the status.
				setStatus(PlaylistStatus.NOT_FOUND);		

			} catch (IOException e) {

				e.printStackTrace();

				//Set the status.
				setStatus(PlaylistStatus.ERROR_LOADING);		

			}
		}

		return result;
	}

	/**
	 * Save the given playlist.
	 * 
	 * @param playlist the playlist to save.
	 * @param fileName the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String fileName) 
	{
		//Ensure we have a playlist and a destination.
		if (playlist!=null && fileName!=null && !"".equals(fileName))
		{
			//Set the status.
			setStatus(PlaylistStatus.SAVING);

			//Get a loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null)
			{
				//Save the file.
				try 
				{
					// Until this returns, loader refers to this saver. onDestroy and onStartCommand
					// check for SAVING so they leave the save alone.
					loader.save(this, fileName);

					//We've succeeded.
					setStatus(PlaylistStatus.SAVED);

					final Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
					// The return below skips the error path after a successful save.
					sendBroadcast(playlistSavedIntent);

					//Completed.
					return;

				} 
				catch (IOException e) {e.printStackTrace();}
			}
		}

		//Notify the error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// This is reached for a null playlist, a null or empty filename, or an IOException. A null
		// filename is left out of the broadcast.
		broadcastError(fileName, null);
	}


	/**
	 * Sets the playlist's status and saves it.
	 * 
	 * @param newStatus the new playlist status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		//Set the status.
		status = newStatus;

		SharedPreferences pref = getSharedPreferences("com.lantevel.sholawatsedih.Audio291405.PlaylistManager",MODE_PRIVATE);
		if (pref!=null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor!=null)
			{				
				//Store the status.
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a receiver calling getStatus after the next
				// broadcast reads the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast a playlist error associated with the given filename and ID.
	 * 
	 * @param filename
	 * @param id
	 */
	private void broadcastError(String filename, String id)
	{
		//Announce the error.
		final Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current field, so callers must set the status before calling this method.
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());

		//Put any associated filename and ID with the intent.
		if (filename!=null) playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		if (id!=null) playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, id);

		//Broadcast the event.
		sendBroadcast(playlistErrorIntent);
	}


	/**
	 * Convenience routine for deciding whether a playlist is expanding.
	 * 
	 * @param observer
	 * @return true if the playlist is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper observer)
	{
		// This reads the persisted status, which keeps its last value after the service has
		// stopped.
		return (getStatus(observer)==PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience routine for deciding whether a playlist is loading.
	 * 
	 * @param observer
	 * @return true if the playlist is currently loading.
	 */
	static boolean isLoading(ContextWrapper observer)
	{
		final PlaylistStatus status = getStatus(observer);
		// An expansion counts as loading here.
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience routine for deciding whether a playlist is saving.
	 * 
	 * @param observer
	 * @return true if the playlist is currently saving.
	 */
	static boolean isSaving(ContextWrapper observer)
	{
		final PlaylistStatus status = getStatus(observer);
		// An expansion also counts as saving, because it can end with a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets the status of the playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper observer)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		//Get shared preferences.
		SharedPreferences pref = observer.getSharedPreferences("com.lantevel.sholawatsedih.Audio291405.PlaylistManager",MODE_PRIVATE);
		if (pref!=null && pref.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(pref.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Convenience routine to update the currently stored playlist.
	 * 
	 * @param newList
	 */
	static void setCurrentPlaylist(Playlist newList)
	{
		// This replaces the list that a later EXPAND or SAVE works on.
		currentPlaylist = newList;
	}

	/**
	 * Convenience routine that gets the currently stored playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Intent string to load a playlist.
	 */
	public static final String ACTION_LOAD = "com.lantevel.sholawatsedih.Audio291405.PlaylistManager.action.LOAD";

	/**
	 * Intent string to expand a playlist.
	 */
	public static final String ACTION_EXPAND = "com.lantevel.sholawatsedih.Audio291405.PlaylistManager.action.EXPAND";

	/**
	 * Intent string to save a playlist.
	 */
	public static final String ACTION_SAVE = "com.lantevel.sholawatsedih.Audio291405.PlaylistManager.action.SAVE";

	/**
	 * Intent string to cancel loading or expansion.
	 */
	public static final String ACTION_CANCEL = "com.lantevel.sholawatsedih.Audio291405.PlaylistManager.action.CANCEL";

	/**
	 * Intent string used to broadcast a notification of an error.
	 */
	public static final String BROADCAST_ERROR = "com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent string used to broadcast a notification of a playlist loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Intent string used to broadcast a notification of a playlist load failure.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Intent string used to broadcast a notification of a playlist having been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Intent string used to broadcast a notification of a playlist having been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lantevel.sholawatsedih.Audio291405.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra string used to package the ID of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.lantevel.sholawatsedih.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra string used to package the filename of a playlist.
	 */
	public static final String EXTRA_FILENAME = "com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME";

	/**
	 * Extra string used to package the file resource ID of a playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.lantevel.sholawatsedih.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra string used to package the title resource ID of a playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.lantevel.sholawatsedih.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra string used to package the description resource ID of a playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantevel.sholawatsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra string used to package the track type resource ID of a playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantevel.sholawatsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra string used to package the max age of a playlist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantevel.sholawatsedih.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra string used to package a flag indicating whether a playlist should be saved after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantevel.sholawatsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra string used to package the status of a playlist.
	 */
	public static final String EXTRA_STATUS = "com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS";

}
