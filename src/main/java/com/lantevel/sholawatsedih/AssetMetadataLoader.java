/*
 * Reads the tags of a track packed in the app's assets, as a TrackInfoTask. doInBackground points
 * a MediaMetadataRetriever at the first descriptor's byte range and reads the tags through
 * FileTrackInfoLoader.readTags. It always releases the retriever and closes the descriptor.
 * onPostExecute passes the result, possibly null, to the callback.
 */
package com.lantevel.sholawatsedih;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset track off the main thread (and closes its
 * descriptor) and hands them to the callback on the main thread; null when it cannot be read.
 */
public class AssetMetadataLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor covers the whole package file, so only the offset and length
            // window holds the track.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return FileTrackInfoLoader.readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports unreadable data as a RuntimeException, and the callback then
            // receives null.
            return null;
        } finally {
            FileTrackInfoLoader.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
