/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome by broadcast. LOAD, EXPAND and SAVE intents are handled one at a time in
 * onHandleIntent, while CANCEL is caught earlier in onStartCommand on the main thread, where it
 * sets a flag and cancels the live loader or expander. Each status change is kept in a volatile
 * field and also written to SharedPreferences, so other components can query it through the static
 * helpers without binding. The static currentPlaylist is both the result of LOAD and EXPAND and
 * the source that EXPAND and SAVE read, so a playlist must be loaded or set before either of those
 * runs.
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

public class Audio291723_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread through setStatus and read on the main thread by onStartCommand
     * and onDestroy, which is why these fields are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL and never cleared here, so any LOAD or EXPAND that this instance
     * handles after it reports a cancelled status.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so the playlist outlives this service instance and is shared with every caller in
     * the process.
     */
    private static Playlist currentPlaylist;

    public Audio291723_PlaylistManager() {
        super("Audio291723_PlaylistManager");
    }

    /**
     * Reads the status name that setStatus persisted and returns UNKNOWN when nothing has been
     * stored yet; a stored string that is not a constant name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.lantevel.sholawatsedih.Audio291723.PlaylistManager",
                                                             Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String stringStatus = settings.getString("STATUS",
                                                     PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(stringStatus);
        }
        return s;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for an EXPAND that saves afterwards during both of its phases, because the status moves
     * from EXPANDING to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so only a loader that is
        // still loading is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, the maximum age used when the intent does
                // not carry one.
                long ONE_DAY = 1000L*60L*60L*24L;
                long maxAgeInMilliseconds = intent.getLongExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY);
                // A null or empty file name fails at once with ERROR_LOADING, and no loader is
                // created.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist p = loadPlaylist(fileName, maxAgeInMilliseconds);
                    // A cancel can show up in three places: the flag, the loader, or an expander
                    // left over from an earlier EXPAND on this instance. Any one of them turns the
                    // result into CANCELLED_LOADING.
                    if (!cancelled) {
                        if (loader == null || !loader.isCancelled()) {
                            if (expander == null || !expander.isCancelled()) {
                                if (p != null) {
                                    Intent resultIntent = new Intent();
                                    if (p != null) {
                                        resultIntent.setAction("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        currentPlaylist = p;
                                        resultIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", fileName);
                                        sendBroadcast(resultIntent);
                                    }
                                } else {
                                    // p is null here, so the status extra carries whatever
                                    // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                                    // LOADING when the loader reported a failure.
                                    Intent resultIntent = new Intent();
                                    resultIntent.setAction("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    resultIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS", status.name());
                                    resultIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", fileName);
                                    sendBroadcast(resultIntent);
                                }
                            } else {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(fileName, null);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fileName, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Snapshot of the shared playlist, so a later reassignment of currentPlaylist does
                // not change the source in the middle of an expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // 0 is not a valid resource ID, so all four array extras must be supplied for
                    // getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null file name passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that was received before this intent was handled stops the
                    // expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, and the metadata copied above comes
                                // from the source playlist.
                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancel that arrived during
                    // the build wins even when p is non-null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = p;
                            resultIntent.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(resultIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status goes on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the save starts, so a CANCEL that arrives from here on
                // leaves the loader alone; a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent works through intents one by one, and a
        // queued CANCEL would be reached only after the current work had finished; the intent is
        // still passed to super, and onHandleIntent ignores it.
        if (intent != null && "com.lantevel.sholawatsedih.Audio291723.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null && status != PlaylistStatus.SAVING) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on every path except a fresh load, and records why in the status. Example: with
     * the one-day limit and a file last modified two days ago, the age is 172,800,000 >
     * 86,400,000, so the result is STALE. A negative age, from a timestamp in the future, is also
     * STALE, and a maxAge of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMilliseconds = now - loader.lastModified;
                    if (maxAgeInMilliseconds > 0L && (ageInMilliseconds < 0L || ageInMilliseconds > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Only a successful save broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null
     * or empty file name, or an IOException all fall through to ERROR_SAVING and the error
     * broadcast.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if (p != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loading loader. A CANCEL that arrives during the save sees SAVING
            // and leaves it alone.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(i);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first, so broadcastError reads the new value. commit writes synchronously
     * on this worker thread, so getStatus in another component sees the status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences("com.lantevel.sholawatsedih.Audio291723.PlaylistManager",
                                                               Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra lets receivers tell a cancellation from a real error, and the file name and
     * playlist ID are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.lantevel.sholawatsedih.Audio291723.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.lantevel.sholawatsedih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }
}
