/*
 * Reads the artist, album and year tags of one track with MediaMetadataRetriever in the
 * background, then hands the TrackInfo, or null on failure, to a callback from onPostExecute.
 * readTags and release are static and package-visible, so they work with any retriever, not only
 * the one this task creates.
 */
package com.lantevel.sholawatsedih;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track file (a path or an http(s) URL) off the main
 * thread and hands them to the callback on the main thread; null when the file cannot be read.
 */
public class FileTrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileTrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // Each tag is null when the file lacks it, so a TrackInfo can hold three nulls; this
        // differs from the null TrackInfo returned on failure.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // An IOException from release is ignored; the tags already read are kept.
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free.
        }
    }
}
