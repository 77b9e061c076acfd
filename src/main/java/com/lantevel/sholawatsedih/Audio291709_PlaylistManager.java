/*
 * Runs playlist work on the single worker thread that IntentService gives it, one request Intent
 * at a time: LOAD reads a file, EXPAND adds tracks from string-array resources to the playlist
 * already in memory, and SAVE writes that playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can ask for progress
 * through the static getStatus, isLoading, isSaving and isExpanding helpers. Results are shared
 * through the static loadedPlaylist and announced with broadcasts that carry a filename, playlist
 * id or status name. CANCEL is acted on in onStartCommand, on the main thread, so it can interrupt
 * a request the worker thread is still running.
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

/*
 * Loads, expands and saves playlists in the background.
 */
public class Audio291709_PlaylistManager extends IntentService
{
    // Loader/saver and expander of the current request
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Both helpers are replaced by each request that uses them, and are read from the main thread
     * by onStartCommand and onDestroy; volatile makes the latest one visible to that thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when a cancel request arrives
    private volatile boolean cancelled;

    /**
     * Static, so the playlist survives after this service instance is destroyed and is reachable
     * by other components in the same process. LOAD, EXPAND and SAVE all read or replace it.
     */
    private static Playlist loadedPlaylist;

    // Constructor
    public Audio291709_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio291709_PlaylistManager.class.getSimpleName());
    }

    // Return most-recently loaded or created playlist
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    // Load and return the named playlist
    // However, never return a playlist older than maxAgeMillisecs
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stays null unless the file is read, neither cancelled nor failed, and young enough, so
        // each other outcome is reported to the caller as null.
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null)
            return null;

        try
        {
            // Taken before reading, so the time spent loading does not count toward the playlist's
            // age.
            long currentTime = System.currentTimeMillis();

            // Read the playlist file
            playlistStore.load(this, filename);

            // Only use the result if loading was neither cancelled nor failed
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
            {
                // Return the playlist only if it's newer than the max age permitted
                long playlistAgeMillisecs = currentTime - playlistStore.lastModified;
                // A maxAgeMillisecs of zero or less turns the age check off. A negative age means
                // lastModified is later than now and is treated as stale. Example: with the
                // one-day default of 86400000 and a file modified two days ago, the age is
                // 172800000, which exceeds the limit, so the status becomes STALE and null is
                // returned.
                if (maxAgeMillisecs > 0 &&
                        (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // The playlist is only built here, once the age check has passed.
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException notFound)
        {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of it and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioError)
        {
            ioError.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // Return the service's current state
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // Returned when no request has stored a status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same preferences file and key that setStatus writes, so the worker thread's
        // progress can be seen from any component. Enum.valueOf throws IllegalArgumentException if
        // the stored string is not the name of a PlaylistStatus constant.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.lantevel.sholawatsedih.Audio291709.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    // Set the loaded or created playlist
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    // Save the playlist to the named file
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Both a null and an empty filename are rejected. The error broadcast includes the
        // filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing so that onStartCommand and onDestroy, which check for SAVING, leave
        // this store alone while the file is being written.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null)
            return;

        try
        {
            // Save playlist to the named file
            playlistStore.save(this, filename);

            // Broadcast notice
            setStatus(PlaylistStatus.SAVED);
            // The SAVED status is stored before receivers are told, so a receiver that calls
            // getStatus sees SAVED.
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(savedIntent);
        }
        catch (IOException ioError)
        {
            ioError.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Save a new playlist state
    // The status name is saved in shared preferences so that it can be retrieved by getStatus()
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds broadcastError and the SAVING checks made on the main thread. The
        // preference copy feeds the static getters.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.lantevel.sholawatsedih.Audio291709.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is stored before the caller
                // goes on to broadcast.
                editor.commit();
            }
        }
    }

    // Broadcast an error notice with the current status and optional extras
    private void broadcastError(String filename, String id)
    {
        // Takes the status from the field, so each caller sets the matching error status before
        // calling this.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            errorIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null)
        {
            errorIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(errorIntent);
    }

    // Return true if the service is expanding now
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING)
            isExpanding = true;
        return isExpanding;
    }

    // Return true if the service is loading or expanding now
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        boolean isLoading = false;
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, so both checks report
        // busy during an expand.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            isLoading = true;
        return isLoading;
    }

    // Return true if the service is saving or expanding now
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            isSaving = true;
        return isSaving;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Cancel loading parser, but not while saving
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        // Cancel expander
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    // Process load intent from external request Intent
    @Override
    protected void onHandleIntent(Intent callerIntent)
    {
        if (callerIntent == null)
            return;

        String intentAction = callerIntent.getAction();

        // Load request from caller
        if ("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.action.LOAD".equals(intentAction))
        {
            // Stored first so that isLoading reports true for the whole time the file is being
            // read.
            setStatus(PlaylistStatus.LOADING);

            // The default max age is 86400000 ms, which is 24 × 60 × 60 × 1000.
            String filename = callerIntent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");
            // Default maximum age is one day
            long maxAgeMillisecs = callerIntent.getLongExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // Try to load the playlist
            if (filename != null && ! "".equals(filename))
            {
                // Also assigns playlistStore, so onStartCommand can cancel this load while it
                // runs.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Ignore request if canceled or superseded
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // Notify client that playlist is loaded
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers can fetch
                        // it at once with getLoadedPlaylist.
                        setLoadedPlaylist(playlist);
                        loadedIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // Notify client that playlist isn't loaded
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    notLoadedIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                }
            }
            else
            {
                // Reached with a null or empty filename. A null filename is left out of the error
                // broadcast and an empty one is included.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }

        // Expand request (from caller)
        else if ("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.action.EXPAND".equals(intentAction))
        {
            Playlist expandedPlaylist = null;
            // Stored first so the static helpers report EXPANDING, which isLoading and isSaving
            // also count as busy, while tracks are added.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist existingPlaylist = getLoadedPlaylist();

            // Nothing to expand without a loaded playlist
            if (existingPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else
            {
                // Kept so that cancellation and error broadcasts name the playlist that was to be
                // expanded, not the one built from it.
                String originalPlaylistId = existingPlaylist.id;

                // Each of the four ids defaults to 0, which is not a valid resource id. Callers
                // must supply all four string-array ids for getStringArray to find them.
                int filesResId = callerIntent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = callerIntent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = callerIntent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = callerIntent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // Expanded playlist may be saved to given filename
                String filename = callerIntent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");
                // Only an empty filename is excluded here. A null filename with the flag set still
                // requests a save, and savePlaylist then rejects it with ERROR_SAVING.
                boolean save = ! "".equals(filename) &&
                        callerIntent.getBooleanExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Ignore request if cancelled
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                }
                else if (existingPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Transfer supported expander properties from existing playlist to expander
                        playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id,
                                existingPlaylist.title);
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.author = existingPlaylist.author;
                            playlistExpander.category = existingPlaylist.category;
                            playlistExpander.description = existingPlaylist.description;
                            playlistExpander.imageUrl = existingPlaylist.imageUrl;

                            // The four arrays are passed together, and addTracks returns the
                            // expander so that build() can follow in the same chain.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Ignore request if canceled or superseded
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify client that playlist is expanded
                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with LOAD, the static playlist is replaced before receivers hear of
                        // it. It is replaced only when expanding succeeds.
                        setLoadedPlaylist(expandedPlaylist);
                        expandedIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
        }

        // Save request from caller
        else if ("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.action.SAVE".equals(intentAction))
        {
            // savePlaylist sets SAVING again for valid input. Setting it here first still marks
            // the request as saving.
            setStatus(PlaylistStatus.SAVING);

            // Save the currently loaded playlist
            String filename = callerIntent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");
            // Saves whatever getLoadedPlaylist holds. If no playlist was ever loaded or expanded,
            // that is null, and savePlaylist reports ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(), filename);
        }

        // Cancel request from caller
        else if ("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.action.CANCEL".equals(intentAction))
        {
            // Handled in onStartCommand()
        }
    }

    // Cancel playlist load or expand in progress
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each Intent arrives, before it is queued, so a CANCEL
        // can act while onHandleIntent is busy with an earlier request.
        if (intent != null)
        {
            String intentAction = intent.getAction();
            if ("com.lantevel.sholawatsedih.Audio291709.PlaylistManager.action.CANCEL".equals(intentAction))
            {
                // Must set flag in case request is cancelled before onHandleIntent() is called
                cancelled = true;

                // Attempt to stop active load or expand operations
                if (playlistStore != null && status != PlaylistStatus.SAVING)
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                // The expander is cancelled whatever the status is.
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Request service to stop
                stopSelf();
            }
        }

        // Passing the Intent on queues it for onHandleIntent as well. For CANCEL that handler does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
