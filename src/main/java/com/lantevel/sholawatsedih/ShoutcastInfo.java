/*
 * Holds one parsed status line with every field fixed at construction; a null title is stored as
 * "", so getSongTitle never returns null.
 */
package com.lantevel.sholawatsedih;

/**
 * A Shoutcast server's status line (7.html). empty() stands for "no status" and is compared by
 * identity.
 */
public class ShoutcastInfo {
    /**
     * The shared instance with all counts 0 and an empty title that empty() always returns.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream is offline. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the order of the status line's fields, not the order of the field
     * declarations, so status comes second.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now on air, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
