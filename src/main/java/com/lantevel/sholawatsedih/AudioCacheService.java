/*
 * Keeps a map of audio items keyed by source URI, saves and restores that map through separate
 * saver and loader services, and drives item downloads through a downloader service. Callers reach
 * the map either by binding, using the CacheLoader methods, or by start intents whose action picks
 * save, load, download or delete. Each long task is started with startService, and its outcome
 * returns as a broadcast. The three inner receivers match that broadcast against the pending file
 * name or a known URI, update the map and send an AudioCache broadcast of their own. A load
 * requested while another file is loaded waits until the save of the current file ends, and every
 * status change in the map is broadcast and passed to one optional listener.
 */
package com.lantevel.sholawatsedih;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheLoader method below delegates to the current cache. When the cache is null after
 * onDestroy, getters return CacheItem.empty(), an empty string, false or Status.NONE, and setters
 * do nothing.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Name of the file whose contents are in cache now, empty until a LOADED broadcast arrives.
     * requestLoad compares against it to choose between loading, saving first, or doing nothing,
     * and onDestroy saves the map back to it.
     */
    private String loadedFileName = "";
    // File name to load once the running save has finished
    private String queuedLoadFileName = "";
    /**
     * Name of the load running in AudioCacheLoader, or empty when none. Only a loader broadcast
     * carrying this exact name is acted on, and startLoad will not start a second load of the same
     * name.
     */
    private String pendingLoadFileName;
    /**
     * True from startLoad until the loader reports LOADED, CANCELLED or ERROR for the pending
     * name; onCreate and onDestroy reset it.
     */
    private boolean loading;
    /**
     * Name of the save running in AudioCacheSaver, or empty when none. saveCache skips a name that
     * is already pending, and the saver receiver ignores results for any other name.
     */
    private String pendingSaveFileName;
    /**
     * True from saveCache until the saver reports a result for the pending name; onCreate and
     * onDestroy reset it.
     */
    private boolean saving;
    /**
     * Each receiver field is non-null only while its receiver is registered: onCreate creates and
     * registers it if absent, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The map every CacheLoader call goes to. It starts as a fresh AudioCacheMap, is replaced as a
     * whole by the map a LOADED broadcast carries, and is null after onDestroy, which is why each
     * delegate checks it.
     */
    private CacheLoader cache = new AudioCacheMap();
    /**
     * One outside listener; it hears each status change after the STATUS_CHANGE broadcast for it
     * has been sent.
     */
    private CacheLoader.Listener saveListener;
    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }


    @Override
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri): CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory(): "";
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setItemProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String fromUri,
                                         int progress,
                                         CacheItem.Status status) {
        if (cache != null) {
            cache.setItemProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemPath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setItemPath(fromUri, toPath);
        }
    }

    @Override
    public final void setItemDone(String fromUri, boolean done) {
        if (cache != null) {
            cache.setItemDone(fromUri, done);
        }
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri): false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri): false;
    }

    @Override
    public final CacheItem.Status getItemStatus(String fromUri) {
        return cache != null ? cache.getItemStatus(fromUri): CacheItem.Status.NONE;
    }

    @Override
    public final String getItemPath(String fromUri) {
        return cache != null ? cache.getItemPath(fromUri): "";
    }

    @Override
    public final String getItemFileName(String fromUri) {
        return cache != null ? cache.getItemFileName(fromUri): "";
    }

    @Override
    public final String generatePath(String fileName) {
        return cache != null ? cache.generatePath(fileName): "";
    }

    @Override
    public final void setListener(CacheLoader.Listener l) {
        // Only one listener is kept: a new call replaces the old one, and null stops forwarding.
        // It is called from the map listeners set in onCreate and on load rather than attached to
        // the map, so it stays in place when the map is swapped.
        saveListener = l;
    }

    /**
     * Turns FileDownloader results into map updates and AudioCache broadcasts. Each branch needs a
     * non-empty FROM_URI that the map already holds; results for any other URI are dropped without
     * a broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            String fromUri, toPath, errorMessage;
            boolean autoplay;

            if ("com.lantevel.sholawatsedih.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.lantevel.sholawatsedih.extra.TO_PATH");
                        // DOWNLOADING only changes the status and relays both paths; the done flag
                        // is left as it was until DOWNLOADED.
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        Intent i = new Intent();
                        i.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", fromUri);
                        i.putExtra("com.lantevel.sholawatsedih.extra.TO_PATH", toPath);
                        sendBroadcast(i);
                    }
                }
            }

            if ("com.lantevel.sholawatsedih.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.lantevel.sholawatsedih.extra.TO_PATH");
                        // done is set first, so the item already counts as done by the time the
                        // DOWNLOADED status is stored.
                        cache.setItemDone(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // AUTOPLAY is passed through unchanged, defaulting to false when the
                        // downloader did not send it.
                        autoplay = intent.getBooleanExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", false);

                        Intent i = new Intent();
                        i.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.DOWNLOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", fromUri);
                        i.putExtra("com.lantevel.sholawatsedih.extra.TO_PATH", toPath);
                        i.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", autoplay);
                        sendBroadcast(i);
                    }
                }
            }
            else if ("com.lantevel.sholawatsedih.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        // A cancelled download only has its status changed; no AudioCache
                        // broadcast is sent here beyond what the status change itself produces.
                        cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                }
            }
            else if ("com.lantevel.sholawatsedih.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.Status.ERROR);

                        errorMessage = intent.getStringExtra("com.lantevel.sholawatsedih.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is relayed in the FILE extra of an
                        // AudioCache ERROR broadcast. Without one, broadcastError sends the same
                        // action with FILE empty.
                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent i = new Intent();
                            i.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.lantevel.sholawatsedih.extra.FILE", errorMessage);
                            sendBroadcast(i);
                        }
                        else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the pending save on SAVED, CANCELLED or ERROR for the pending name. All three outcomes
     * clear the save state and then start any queued load, so a failed or cancelled save still
     * lets the file waiting in requestLoad load. Example: with a.dat loaded, requestLoad("b.dat")
     * queues b.dat and saves a.dat; the SAVED broadcast for a.dat then calls startLoad("b.dat").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if ("com.lantevel.sholawatsedih.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    Intent i = new Intent();
                    i.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.lantevel.sholawatsedih.extra.FILENAME", fileName);
                    sendBroadcast(i);

                    saving = false;
                    pendingSaveFileName = "";

                    if (queuedLoadFileName != null &&
                            queuedLoadFileName.length() > 0) {
                        // startLoad clears queuedLoadFileName itself when it starts this name. The
                        // reset on the next line matters only when startLoad skipped the load, for
                        // example because the same name was already pending.
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }

            }
            else if ("com.lantevel.sholawatsedih.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    pendingSaveFileName = "";

                    if (queuedLoadFileName != null &&
                            queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.lantevel.sholawatsedih.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFileName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveFileName = "";

                    if (queuedLoadFileName != null &&
                            queuedLoadFileName.length() > 0) {
                        startLoad(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Ends the pending load. Only LOADED changes the cache; CANCELLED and ERROR keep the previous
     * map and loadedFileName, so the service goes on using what it had.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if ("com.lantevel.sholawatsedih.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadFileName)) {
                    loadedFileName = fileName;

                    // The map arrives parceled in AUDIO_CACHE and replaces the whole cache.
                    // Changes to the previous map survive only if a save of it was started first,
                    // as requestLoad does when a file is already loaded.
                    cache = (AudioCacheMap) intent.getParcelableExtra(
                            "com.lantevel.sholawatsedih.extra.AUDIO_CACHE");
                    // Clears a queued request for this same file so the saver receiver does not
                    // load it a second time.
                    if (fileName.equals(queuedLoadFileName)) {
                        queuedLoadFileName = "";
                    }
                    // The map from the intent is a different object from the one onCreate gave a
                    // listener, so the forwarding listener is attached again. Without it, status
                    // changes on the loaded map would reach neither the STATUS_CHANGE broadcast
                    // nor saveListener.
                    cache.setListener(new CacheLoader.Listener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.Status newStatus) {
                            broadcastStatusChange(fromUri, newStatus);
                            if (saveListener != null) {
                                saveListener.onStatusChanged(fromUri, newStatus);
                            }
                        }
                    });

                    Intent i = new Intent();
                    i.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.lantevel.sholawatsedih.extra.FILENAME", fileName);
                    sendBroadcast(i);

                    loading = false;
                    pendingLoadFileName = "";
                }

            }
            else if ("com.lantevel.sholawatsedih.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    pendingLoadFileName = "";
                }
            }
            else if ("com.lantevel.sholawatsedih.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadFileName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadFileName = "";
                }
            }
        }
    }

    @Override
    public void onCreate() {
        IntentFilter intentFilter;

        // A null cache or the EMPTY map is replaced by a fresh map, so setters have a map of their
        // own to write to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // This listener links map changes to the rest of the service: each status change is
        // broadcast, then passed to saveListener if one is set.
        cache.setListener(new CacheLoader.Listener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status status) {
                broadcastStatusChange(fromUri, status);
                if (saveListener != null) {
                    saveListener.onStatusChanged(fromUri, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            // These action names must match the ones FileDownloaderReceiver tests, or that branch
            // never runs. The filter lists CATEGORY_DEFAULT, and every broadcast this service
            // sends carries it too.
            intentFilter = new IntentFilter("com.lantevel.sholawatsedih.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lantevel.sholawatsedih.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lantevel.sholawatsedih.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lantevel.sholawatsedih.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.lantevel.sholawatsedih.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lantevel.sholawatsedih.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lantevel.sholawatsedih.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentFilter);
                // Registering the saver and loader receivers also starts them with no save or load
                // pending.
                pendingSaveFileName = "";
                saving = false;
            }
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.lantevel.sholawatsedih.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lantevel.sholawatsedih.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lantevel.sholawatsedih.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentFilter);
                pendingLoadFileName = "";
                loading = false;
            }
        }
    }

    /**
     * On TIRAMISU and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from the
     * receiver; earlier versions register without that flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so the save started afterwards runs with no receiver here
     * to hear its result. Pending names are cleared along the way, so saveCache is not skipped as
     * a duplicate even if the same save was running. The map is then detached from its listener
     * and dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFileName = "";
            saving = false;
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFileName = "";
            loading = false;
        }
        // This must come before cache is set to null, since saveCache does nothing without a map.
        // If no file was ever loaded, loadedFileName is empty and no save starts.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Each start intent must carry an action, since getAction() is dereferenced directly. START
     * and SET_ITEM do nothing beyond starting the service, and an unknown action is ignored.
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless new
     * start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String fileName, action;

        action = intent.getAction();
        if (action.equals("com.lantevel.sholawatsedih.AudioCache.action.START")) {
            // Service is started
        }
        else if (action.equals("com.lantevel.sholawatsedih.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME falls back to one fixed default name; LOAD_CACHE
                // below uses the same default.
                fileName = "com.lantevel.sholawatsedih_cache.dat";
            }
            saveCache(fileName);
        }
        else if (action.equals("com.lantevel.sholawatsedih.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.lantevel.sholawatsedih_cache.dat";
            }
            startLoad(fileName);
        }
        else if (action.equals("com.lantevel.sholawatsedih.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.lantevel.sholawatsedih.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the caller leaves them out.
            boolean overwrite = intent.getBooleanExtra("com.lantevel.sholawatsedih.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY",
                    false);
            startDownload(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.lantevel.sholawatsedih.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lantevel.sholawatsedih.extra.FROM_URI");
            // The boolean result is dropped here; a caller learns of a handled deletion only
            // through the DELETED or ERROR broadcasts.
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra; the cast holds because every
     * map assigned to cache here is an AudioCacheMap. Nothing starts for a null or empty name, a
     * null cache, or a name whose save is already pending. Saving a different name replaces
     * pendingSaveFileName, so only the latest save's result is acted on.
     */
    private void saveCache(String fileName) {
        Intent i;

        if (fileName != null && fileName.length() > 0 &&
                cache != null) {
            if (!fileName.equals(pendingSaveFileName)) {
                i = new Intent(this, AudioCacheSaver.class);
                i.putExtra("com.lantevel.sholawatsedih.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                i.putExtra("com.lantevel.sholawatsedih.extra.FILENAME", fileName);
                saving = true;
                pendingSaveFileName = fileName;
                startService(i);
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the named file; the result comes back to
     * AudioCacheLoaderReceiver. Like saveCache, it needs a non-null map, even though the load
     * replaces it, and it skips a name that is already pending.
     */
    final void startLoad(String fileName) {
        Intent i;

        if (fileName != null && fileName.length() > 0 &&
                cache != null) {
            if (!fileName.equals(pendingLoadFileName)) {
                i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.lantevel.sholawatsedih.extra.FILENAME", fileName);
                loading = true;
                pendingLoadFileName = fileName;
                startService(i);

                // Starting a load directly satisfies any queued request for the same file, so the
                // queue is cleared to keep the saver receiver from loading it again.
                if (fileName.equals(queuedLoadFileName)) {
                    queuedLoadFileName = "";
                }
            }
        }
    }

    /**
     * fileName must not be null, and an empty name is ignored. Example: with nothing loaded,
     * requestLoad("a.dat") loads at once. Later, with a.dat loaded, requestLoad("b.dat") queues
     * b.dat and saves a.dat. If a.dat is already being saved, saveCache skips, but the queued name
     * is still picked up when that save ends.
     */
    public final void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {

                startLoad(fileName);
            }
            else if (!fileName.equals(loadedFileName)) {
                /*
                 * Requested fileName is different from loadedFileName.
                 * pendingSaveFileName will be the same as loadedFileName until
                 * the save is finished; the receiver will check to see if
                 * there is a stored fileName from a previous call, and will
                 * do a pending load from that file name.
                 */
                queuedLoadFileName = fileName;
                saveCache(loadedFileName);
            }
            else {
                // This file is already loaded
                queuedLoadFileName = "";
            }
        }
    }

    /**
     * Returns true when the file was found on disk or a download was started. Returns false for a
     * null map, an empty URI or an unavailable cache. overwrite only decides whether the cache-hit
     * check runs; the downloader is always sent OVERWRITE false, at a path freshly generated for
     * the URI.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        Intent i;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getItemPath(fromUri);
                // isCached alone is not enough: the stored path must also exist as a file,
                // otherwise control falls through to a new download.
                if (new File(toPath).exists()) {
                    cache.setItemStatus(fromUri, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lantevel.sholawatsedih.extra.TO_PATH", toPath);
                    intent.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // A cached item whose file is missing is downloaded again
            boolean cacheUnavailable = !CachePreferences.isCacheAvailable();
            if (cacheUnavailable) {
                return false;
            }

            // QUEUED is set before the downloader starts, so cancelDownload sends no cancel until
            // the downloader has reported DOWNLOADING.
            cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
            // The cache directory is created if it is missing; mkdirs does nothing when it already
            // exists.
            new File(cache.getDirectory()).mkdirs();
            String toPath = cache.generatePath(fromUri);
            cache.setItemPath(fromUri, toPath);
            i = new Intent(this, FileDownloader.class);
            i.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", fromUri);
            i.putExtra("com.lantevel.sholawatsedih.extra.TO_PATH",
                    cache.getItemPath(fromUri));
            i.putExtra("com.lantevel.sholawatsedih.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.lantevel.sholawatsedih.extra.AUTOPLAY", autoplay);
            i.putExtra("com.lantevel.sholawatsedih.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            i.putStringArrayListExtra("com.lantevel.sholawatsedih.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
            startService(i);
            return true;
        }

        return false;
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL intent sent to FileDownloader; a QUEUED item, or
     * one in any other state, is left alone. The item's status changes later, when
     * FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getItemStatus(fromUri);
            if (status != CacheItem.Status.QUEUED) {
                if (status == CacheItem.Status.DOWNLOADING) {
                    Intent i = new Intent(
                            "com.lantevel.sholawatsedih.FileDownloader.action.CANCEL",
                            null, getApplicationContext(),
                            FileDownloader.class);
                    i.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", fromUri);
                    startService(i);
                }
            }
        }
    }

    /**
     * Returns false for a null map, an empty URI, an unavailable cache or an item that is not
     * cached. Otherwise it returns true, which means the deletion was handled or handed to
     * DeleteFileTask, not that the file is gone. An item with no stored path counts as deleted
     * with nothing changed.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean cacheUnavailable;
        final String toPath;

        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        cacheUnavailable = !CachePreferences.isCacheAvailable();
        if (cacheUnavailable) {
            return false;
        }
        if (!cache.isCached(fromUri)) {
            return false;
        }

        toPath = cache.getItemPath(fromUri);
        if (toPath == null || toPath.length() == 0) {
            return true;
        }

        File file = new File(toPath);
        if (file.exists()) {
            // DeleteFileTask removes the file and reports through onComplete. On success the item
            // is marked and DELETED is broadcast; on failure an ERROR broadcast carries a message
            // naming the path.
            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public final void onComplete(boolean result) {
                    if (result) {
                        // Marking the item not done and READY lets a later startDownload fetch it
                        // again instead of taking the cache-hit path. A service destroyed meanwhile
                        // has no cache left to mark.
                        if (cache != null) {
                            cache.setItemDone(fromUri, false);
                            cache.setItemStatus(fromUri, CacheItem.Status.READY);
                        }

                        Intent i = new Intent();
                        i.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.DELETED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.lantevel.sholawatsedih.extra.FROM_URI", fromUri);
                        i.putExtra("com.lantevel.sholawatsedih.extra.TO_PATH", toPath);
                        sendBroadcast(i);
                    } else {
                        // On failure the message goes in ERROR_MESSAGE and the URI in FILE.
                        String errorMessage = getString(R.string.unable_to_delete_file, toPath);

                        Intent i = new Intent();
                        i.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.lantevel.sholawatsedih.extra.ERROR_MESSAGE", errorMessage);
                        i.putExtra("com.lantevel.sholawatsedih.extra.FILE", fromUri);
                        sendBroadcast(i);
                    }
                }
            });
            task.execute(toPath);
        } else {
            // A file that is already gone is treated as deleted: the item is reset the same way,
            // but no DELETED broadcast is sent.
            cache.setItemDone(fromUri, false);
            cache.setItemStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * status must not be null, since its enum name is sent as the STATUS string.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent i;

        i = new Intent();
        i.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lantevel.sholawatsedih.extra.STATUS", status.name());
        i.putExtra("com.lantevel.sholawatsedih.extra.FILE", fromUri);
        sendBroadcast(i);
    }

    /**
     * FILE is sent empty, so receivers cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent i;

        i = new Intent();
        i.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lantevel.sholawatsedih.extra.FILE", "");
        sendBroadcast(i);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the broadcast carries only the file name,
     * not which of the two was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent i;

        i = new Intent();
        i.setAction("com.lantevel.sholawatsedih.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lantevel.sholawatsedih.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

}
