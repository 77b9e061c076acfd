/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through broadcasts and a status value. onHandleIntent sends LOAD, EXPAND and SAVE
 * requests to loadPlaylist, a Playlist.PlaylistExpander or savePlaylist. The resulting Playlist
 * goes into a static field that callers read after a LOADED or EXPANDED broadcast. Each status
 * change goes through setStatus, which also writes it to shared preferences so the static
 * is-helpers can query it without a service instance. Cancellation arrives through onStartCommand
 * and onDestroy, which flag or cancel the loader and expander the worker thread is using.
 */
package com.lantevel.sholawatsedih;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291399_PlaylistManager extends IntentService {
	public Audio291399_PlaylistManager() {
		super("Audio291399_PlaylistManager");
	}

	/**
	 * In-memory copy of the last status set by this instance; broadcastError and the NOT_LOADED
	 * broadcast send its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Static so it outlives the service instance; a receiver of PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED reads it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component;
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.example.sholawatsedih.Audio291399.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			s = PlaylistStatus.valueOf(sp.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	


	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * EXPANDING counts as loading as well, so callers treat an expansion as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also reports as saving, because an expansion may end with a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader of the current load or save, so a cancel arriving on another thread can
	 * mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, before it is queued, because onHandleIntent runs queued intents
		// one at a time and would only reach it after the running job had finished.
		if (intent != null && ("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			// A loader that is saving is left alone, so a write in progress is not marked
			// cancelled.
			if (store != null && status != PlaylistStatus.SAVING) store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			
			// Requests the stop; onDestroy then cancels the loader or expander again if it is
			// still pending or running.
			stopSelf();
		}
		// Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
		
	@Override
	public void onDestroy() {
		// Same rule as in onStartCommand: a save is allowed to finish.
		if (
			(status != PlaylistStatus.SAVING)
			&&
			(store != null)
			&&
			(store.isPending() || store.isRunning())
			) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;					  			
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns the playlist only when loading succeeds and the file is fresh enough. Otherwise it
	 * returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
	 * was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
						
				if (!(store.isCancelled() || store.hasFailed())) {
					// The time is taken before load, so the age does not include the time spent
					// reading.
					long age = now - store.lastModified;
					// A maxAge of zero or less turns the check off. Example: now 100000,
					// lastModified 40000, maxAge 50000 gives an age of 60000, which is over the
					// limit, so the result is STALE. A negative age means the file is dated in the
					// future and is also treated as stale.
					if (maxAge > 0L &&
						(age < 0L || age > maxAge)
						) 
					{
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						p = store.getPlaylist(this);						
						setStatus(PlaylistStatus.FRESH);							
					}
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before the more general IOException so a missing
				// file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	    

	/**
	 * Null or empty filenames and a null playlist are rejected with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String toFilename) {
		if ((p != null) && (toFilename != null) && (!"".equals(toFilename))) {
			setStatus(PlaylistStatus.SAVING);	

			store = new Playlist.PlaylistLoader(p);
			if (store != null) {
				try {
					store.save(this, toFilename);													
					setStatus(PlaylistStatus.SAVED);
					
					// The saved filename is sent along so receivers can tell which save finished.
					final Intent i = new Intent();
					i.setAction("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", toFilename);
					sendBroadcast(i);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(toFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFilename, null);
		}	    	
		
	} //savePlaylist
	
	private void setStatus(PlaylistStatus s) {
		status = s;

		final SharedPreferences sp = getSharedPreferences("com.example.sholawatsedih.Audio291399.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				// commit writes synchronously, so other components reading the preference right
				// after see the new status.
				e.commit();
			}
		}
	}
	
	// HELPERS
	
	private void broadcastError(String toFilename, String forPlaylistId) {
		final Intent b = new Intent();
		b.setAction("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.ERROR");
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS", status.name());
		
		if (toFilename != null)
			b.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", toFilename);

		if (forPlaylistId != null)
			b.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.PLAYLIST_ID", forPlaylistId);
		
		sendBroadcast(b);
	}
	
	// Handler:
	// for loading/expanding/saving playlists in a background thread
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time.
		String action;
		if (intent != null) {
			action = intent.getAction();

			if ("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the caller gives no maximum age.
				final long maxAge = intent.getLongExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
											
				Playlist p = null;

				// do the actual loading:

				if (filename == null || "".equals(filename)) {
					// There is no file to try, so this fails before a loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // couldn't load so don't pass along the playlist ID
					return;
				}
	    		else { 
    				p = loadPlaylist(filename, maxAge);
	    		}

				// check for cancellation:

				if (cancelled || (store != null && store.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					// Also looks at an expander left over from an earlier EXPAND, so its
					// cancellation ends this load too.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); // don't pass along the playlist ID

					return;
				} else {
					// couldn't load playlist or was stale:

					if (p == null) {
						// The status extra tells receivers why nothing loaded, for example STALE
						// or NOT_FOUND.
						final Intent b = new Intent();
						b.setAction("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						b.addCategory(Intent.CATEGORY_DEFAULT);
						b.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS", status.name());
						b.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(b);
					}
					else {
						if (p != null) {
							final Intent b = new Intent();
							b.setAction("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_LOADED");
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers find it
							// already in place; the status stays FRESH from loadPlaylist.
							setCurrentPlaylist(p); // store for use by the caller
							b.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(b);
						}
					}
				}
			} 
			else if ("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.action.EXPAND".equals(action)) {    			
				setStatus(PlaylistStatus.EXPANDING);	

				// Expands whatever playlist the last load or expansion left, and fails with
				// ERROR_EXPANDING if there is none.
				final Playlist p = currentPlaylist;
				
				if (p != null) {
					// Parse info for additional tracks into a new Playlist:
		    		final String id = p.id;

		    		// Each resource id defaults to 0 when the caller leaves it out.
		    		final int filesRes =
		    			intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILES_RES_ID", 0);
		    		final int titlesRes =
		    			intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		final int descriptionsRes = 
		    			intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		final int trackTypesRes = 
		    			intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		
		    		Playlist expandedPlaylist = null;
		    		
		    		boolean doSave = false;
		    		
		    		final String filename = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");

		    		// A null filename still reads the save flag; savePlaylist then rejects it with
		    		// ERROR_SAVING.
		    		if ("".equals(filename) == false) {
		    			doSave = intent.getBooleanExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    		}
		    		
		    		
		    		
					// check for cancellation:
	    			if (cancelled) {
	    				// Only the flag is checked here, because the expander for this job has not
	    				// been created yet.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				expandedPlaylist = null;
	    				broadcastError(null, p.id);
	    				return;
	    			} else {
	    				// Load string arrays with additional track info:

	    				if (p != null) {
	    					final Resources r = getResources();
	    					if (r != null) {
	    						// Published in the field before the slow work, so onStartCommand
	    						// or onDestroy can cancel it while addTracks runs.
	    						expander = new Playlist.PlaylistExpander(p.id, p.title);
	    						
	    						if (expander != null) {
	    							final String[] files = r.getStringArray(filesRes),
	    											titles = r.getStringArray(titlesRes),
	    											descriptions = r.getStringArray(descriptionsRes),
	    											trackTypes = r.getStringArray(trackTypesRes);

	    							// The new playlist keeps the source's id, title and metadata,
	    							// and gains the tracks from the four resource arrays.
	    							expander.description = p.description;
	    							expander.author = p.author;
	    							expander.category = p.category;
	    							expander.imageUrl = p.imageUrl;

	    							expandedPlaylist = 
	    								expander.addTracks(files, titles, descriptions, trackTypes)
	    									.build();
	    						}
	    					}	    						
	    				}
	    			}

	    			// now check for cancellation again:
	    			if (expander != null && expander.isCancelled()) {
	    				// Checked again because a cancel may arrive on the main thread while
	    				// addTracks runs; the id taken before expansion names the playlist in the
	    				// error.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, id);
	    			} else { 
	    				if (expandedPlaylist == null) {
	    					setStatus(PlaylistStatus.ERROR_EXPANDING);
	        				broadcastError(null, id);
	    				} else {
	    					setStatus(PlaylistStatus.EXPANDED);
	    					// store for use by the caller:

	    					if (expandedPlaylist != null) {
	    						final Intent b = new Intent();
	    						b.setAction("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    						b.addCategory(Intent.CATEGORY_DEFAULT);
	    						// Replaces the current playlist before the broadcast, the same
	    						// order as the load path.
	    						setCurrentPlaylist(expandedPlaylist);
	    						b.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	    						sendBroadcast(b);
	    					}

	    					// Saving comes after the EXPANDED broadcast, so the status moves on to
	    					// SAVING and then SAVED or ERROR_SAVING.
	    					if (doSave) {
	    						savePlaylist(expandedPlaylist, filename);
	    					}
	    				}
	    			}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);					
				}
			} // end expand
			else if ("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.action.SAVE".equals(action)) {    			
				// savePlaylist sets SAVING again when its input is valid; setting it here means an
				// invalid request also passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);	

				final String filename = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");
				final Playlist p = currentPlaylist;
				
				savePlaylist(p, filename);
			} 
			else if ("com.lantevel.sholawatsedih.Audio291399.PlaylistManager.action.CANCEL".equals(action)) {  
				// nothing to do (cancellation handled in onStartCommand)
				
			}
		}
	}	

}
