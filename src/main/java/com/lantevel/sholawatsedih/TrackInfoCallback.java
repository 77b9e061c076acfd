/*
 * The callback through which a track-info look-up hands over its result.
 */
package com.lantevel.sholawatsedih;

/**
 * Receives a track's tags on the main thread; info is null when the file could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
