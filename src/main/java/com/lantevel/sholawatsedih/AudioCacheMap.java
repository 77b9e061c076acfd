/*
 * Holds the cache state for each source uri (path, done flag, status and progress) in a HashMap
 * guarded by locking on the map itself. Setters create a record on first use, while getters return
 * defaults for unknown uris without creating one. The data round-trips through writeTo/readFrom
 * for the cache file and through writeToParcel/CREATOR for broadcasts. Only status changes reach
 * the listener. generatePath names download files under the app's external Downloads folder.
 */
package com.lantevel.sholawatsedih;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records in memory, keyed by source uri. All methods may be called from any thread;
 * the listener is called outside the lock and is not parcelled.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    /** Stands for "no cache yet"; compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Version of the stream written by writeTo (AudioCacheSaver's file).
    private static final int FILE_VERSION = 1;
    // The app's own folder on the external storage, as Context.getExternalFilesDir names it.
    private static final String DOWNLOAD_FOLDER = "Android/data/com.lantevel.sholawatsedih/files/"
            + Environment.DIRECTORY_DOWNLOADS;

    /**
     * State for one uri, touched only under the records lock. A new record has an empty path, is
     * not done, has Status.NONE and progress 0.
     */
    private static final class Record {
        String path = "";
        boolean done;
        CacheItem.Status status = CacheItem.Status.NONE;
        int progress;
    }

    /**
     * The lock object for all record access, since a HashMap alone is not thread-safe.
     */
    private final Map<String, Record> records = new HashMap<>();
    /**
     * Volatile, so a listener set on one thread is seen by setItemStatus on another without
     * locking.
     */
    private volatile CacheLoader.Listener listener;

    public AudioCacheMap() {
    }

    // Callers hold the lock.
    private Record record(String fromUri) {
        // Creates records on demand, so any setter makes hasItem true, even setItemProgress(uri,
        // 0).
        Record record = records.get(fromUri);
        if (record == null) {
            record = new Record();
            records.put(fromUri, record);
        }
        return record;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        synchronized (records) {
            Record record = records.get(fromUri);
            // Returns a new CacheItem holding only done and status, so later changes to the record
            // do not reach the caller.
            return record != null ? new CacheItem(record.done, record.status) : CacheItem.empty();
        }
    }

    @Override
    public String getDirectory() {
        // Worked out on every call from the current external storage root; this code does not
        // create the folder.
        return new File(Environment.getExternalStorageDirectory(), DOWNLOAD_FOLDER).getAbsolutePath();
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        synchronized (records) {
            record(fromUri).progress = progress;
        }
    }

    @Override
    public void setItemProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        setItemProgress(fromUri, progress);
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (records) {
            Record record = record(fromUri);
            old = record.status;
            record.status = status;
        }
        // Read once into a local, so a concurrent setListener(null) cannot clear it between the
        // check and the call.
        CacheLoader.Listener l = listener;
        // Setting the same status again notifies nobody. A new uri is compared against NONE, so
        // setItemStatus(uri, NONE) on it is also silent.
        if (l != null && old != status) {
            l.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setItemPath(String fromUri, String toPath) {
        synchronized (records) {
            record(fromUri).path = toPath;
        }
    }

    @Override
    public void setItemDone(String fromUri, boolean done) {
        synchronized (records) {
            record(fromUri).done = done;
        }
    }

    @Override
    public boolean hasItem(String fromUri) {
        synchronized (records) {
            return records.containsKey(fromUri);
        }
    }

    @Override
    public boolean isCached(String fromUri) {
        synchronized (records) {
            Record record = records.get(fromUri);
            return record != null && record.done;
        }
    }

    @Override
    public CacheItem.Status getItemStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getItemPath(String fromUri) {
        synchronized (records) {
            Record record = records.get(fromUri);
            // Returns an empty string for unknown uris; getItemFileName takes an empty path to
            // mean no file.
            return record != null ? record.path : "";
        }
    }

    @Override
    public String getItemFileName(String fromUri) {
        String path = getItemPath(fromUri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * A file in getDirectory() named after the uri: a digest of the whole uri keeps names of
     * different uris apart, the last path segment (unsafe characters replaced) keeps it readable.
     */
    @Override
    public String generatePath(String fromUri) {
        // Drops the query and fragment, so a/b/song.mp3?x=1#t becomes a/b/song.mp3.
        String name = fromUri.replaceAll("[?#].*$", "");
        // Keeps the last segment and replaces anything other than letters, digits, dot, underscore
        // and dash, so "my song.mp3" becomes "my_song.mp3". A uri ending in '/' gives an empty
        // name.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 64 characters, so the extension survives the cut.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        StringBuilder digest = new StringBuilder();
        try {
            // Builds the SHA-1 of the UTF-8 bytes as 40 lowercase hex characters. Every Java
            // platform must provide both SHA-1 and UTF-8, so the catch below is not expected to
            // run.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes("UTF-8"))) {
                digest.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Gives directory/40hex_name, for example .../Download/3f2a..._song.mp3, and the same uri
        // always maps to the same path.
        return new File(getDirectory(), digest + "_" + name).getAbsolutePath();
    }

    @Override
    public void setListener(CacheLoader.Listener l) {
        listener = l;
    }

    /** Writes every record to the cache file stream (read back by readFrom). */
    void writeTo(DataOutputStream out) throws IOException {
        // Holds the lock for the whole write, so the count matches the entries written.
        synchronized (records) {
            // The layout is version, count, then for each record the uri, path, done, status name
            // and progress; readFrom reads in the same order.
            out.writeInt(FILE_VERSION);
            out.writeInt(records.size());
            for (Map.Entry<String, Record> entry : records.entrySet()) {
                Record record = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(record.path);
                out.writeBoolean(record.done);
                // Status is stored by enum name, so renaming a constant makes older files fail to
                // load.
                out.writeUTF(record.status.name());
                out.writeInt(record.progress);
            }
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            Record record = map.record(in.readUTF());
            record.path = in.readUTF();
            record.done = in.readBoolean();
            try {
                record.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name rejects the whole file as an IOException.
                throw new IOException(e);
            }
            record.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (records) {
            // Same field order as writeTo but without the version; CREATOR reads it back in this
            // order.
            dest.writeInt(records.size());
            for (Map.Entry<String, Record> entry : records.entrySet()) {
                Record record = entry.getValue();
                dest.writeString(entry.getKey());
                dest.writeString(record.path);
                dest.writeInt(record.done ? 1 : 0);
                dest.writeString(record.status.name());
                dest.writeInt(record.progress);
            }
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                Record record = map.record(source.readString());
                record.path = source.readString();
                record.done = source.readInt() != 0;
                record.status = CacheItem.Status.valueOf(source.readString());
                record.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
