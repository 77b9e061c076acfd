/*
 * Base class for stream status look-ups. The subclass's background work calls fail to record an
 * error code. Then onPostExecute, on the main thread, reports that error before handing the result
 * on.
 */
package com.lantevel.sholawatsedih;

/**
 * Fetches the status of a stream (the execute parameter is the stream's uri). On the main thread
 * the listener first hears of a failure, onDownloadError(uri, code), then always gets
 * onDownloaded, with the status or ShoutcastInfo.empty().
 */
public abstract class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface DownloadListener {
        void onDownloaded(ShoutcastInfo info);

        void onDownloadError(String url, int errorCode);
    }

    /** The answer is not a status page (the screens then skip this stream's look-ups). */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or the connection broke: worth another try. */
    public static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error status. */
    public static final int ERROR_HTTP = -3;

    private final DownloadListener listener;
    /**
     * These are volatile because fail writes them on the background thread while onPostExecute
     * reads them on the main thread.
     */
    private volatile String failedUri;
    private volatile int errorCode;

    protected RemoteTrackInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    /** Records a failure for uri, reported before the result. */
    protected final void fail(String uri, int code) {
        failedUri = uri;
        errorCode = code;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Every error code is negative, so 0 means fail was never called; if fail was called more
        // than once, only the last uri and code are reported.
        if (errorCode != 0) {
            listener.onDownloadError(failedUri, errorCode);
        }
        listener.onDownloaded(info != null ? info : ShoutcastInfo.empty());
    }
}
