package com.lantevel.sholawatsedih;

import android.os.AsyncTask;

/**
 * A track-info look-up off the main thread; the screens keep the running one to cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
