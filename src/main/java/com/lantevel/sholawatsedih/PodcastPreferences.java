/*
 * Gives every screen the same player kind: always STREAM, whatever the context, which the method
 * never reads.
 */
package com.lantevel.sholawatsedih;

import android.content.Context;

/** Player settings of the app. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has one player: every track, asset or remote, goes through AudioService. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
