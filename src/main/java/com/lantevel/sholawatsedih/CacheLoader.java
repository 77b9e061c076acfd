/*
 * Declares the operations on the audio cache records, each keyed by the source uri passed as
 * fromUri. The setters change one field of a record, getItem hands out its flags as a CacheItem,
 * and setListener installs the Listener that hears status changes.
 */
package com.lantevel.sholawatsedih;

/**
 * The audio cache as AudioCacheService and the screens see it: one record per source uri with the
 * cached file's path, a done flag, a status and a stored playback position.
 */
public interface CacheLoader {

    interface Listener {
        /**
         * Receives the uri whose record changed and that record's new status.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    CacheItem getItem(String fromUri);

    String getDirectory();

    void setItemProgress(String fromUri, int progress);

    void setItemProgressAndStatus(String fromUri, int progress, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemPath(String fromUri, String toPath);

    void setItemDone(String fromUri, boolean done);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.Status getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    String generatePath(String fromUri);

    void setListener(Listener listener);
}
