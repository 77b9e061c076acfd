/*
 * An immutable snapshot of one cache record: whether its file is complete, and what status it has.
 */
package com.lantevel.sholawatsedih;

/** A copy of one cache record's flags, as getItem hands it out. */
public class CacheItem {

    /** READY = idle and known (a cache hit or a deleted file). The names are broadcast. */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public final boolean done;
    public final Status status;

    CacheItem(boolean done, Status status) {
        this.done = done;
        this.status = status;
    }

    public static CacheItem empty() {
        // Stands for an unknown uri: not done, status NONE; each call returns a new object.
        return new CacheItem(false, Status.NONE);
    }
}
