/*
 * Holds one screen's ordered tracks with a current index and shuffle and repeat modes, plus the
 * two ways a list is made. PlaylistExpander turns resource string arrays into tracks, fetching
 * remote .m3u/.pls lists and parsing them into their entries; PlaylistLoader writes the same data
 * to a JSON file or reads it back. Navigation through advance, previous and shuffle only moves
 * currentIndex or reorders items, and keeps currentIndex either -1 or valid. The comparisons
 * differ in strictness: isSameAs ignores order, hasSameTracks needs the same order, and isEqualTo
 * also checks titles and descriptions. Both builders track progress in a small state machine, so a
 * cancel from another thread stops work and the result shows in the state.
 */
package com.lantevel.sholawatsedih;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The tracks of one audio screen, the current track and the play modes. Built by PlaylistExpander,
 * stored as JSON by PlaylistLoader.
 */
public class Playlist {

    // The names are stored in the preferences com.lantevel.sholawatsedih.AudioActivity and read
    // back with valueOf by all five screens: never rename them.
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK and ALL_TRACKS both wrap at either end of the list; ONE_TRACK additionally keeps
     * an ended track current.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    private static final String TAG = "Playlist";

    public String id;
    public String title;
    /** Assets sub-folder of the asset tracks (null or "" = none). */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    /**
     * Read by PlaylistAdapter to colour the current row, and not written by PlaylistLoader, so a
     * loaded list starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Only the builders in this class add tracks; everyone else reaches them through getItem and
     * the index methods.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; every method here leaves it either -1 or a valid index into
     * items.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** True when a track of the arrays is a remote list that only an EXPAND (network) can read. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayId);
        String[] files = res.getStringArray(trackFilesArrayId);
        // Loops over files rather than types: a missing type entry reads as null through at, so
        // only the URL's extension can mark such a track as a list.
        for (int i = 0; i < files.length; i++) {
            if (isRemoteList(at(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isRemoteList(String type, String file) {
        // An explicit "playlist" type counts even for a non-http file, and the type is matched
        // case-insensitively.
        if ("playlist".equalsIgnoreCase(type)) {
            return true;
        }
        if (!AudioItem.isHttp(file)) {
            return false;
        }
        // Lower-cased and cut at the query, so a file ending ".../list.M3U?x=1" that passes the
        // http check still counts as an .m3u list.
        String path = file.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    private static String at(String[] values, int index) {
        // Returns null for a null or shorter array, so the parallel resource arrays need not all
        // be the same length.
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Self-check before a service list is compared with a screen's list: the screens hand
     * AudioItem.empty() around as "no current item", so a caller that wrote into the shared
     * instance is undone here.
     */
    public static void checkConsistency() {
        AudioItem empty = AudioItem.empty();
        if (empty.uri != null || empty.title != null || empty.description != null || empty.artist != null
                || empty.album != null || empty.year != null || empty.source != AudioItem.Source.ASSET) {
            Log.w(TAG, "AudioItem.empty() was changed; reset");
            // The chained assignment sets all six string fields to null in one statement.
            empty.uri = empty.title = empty.description = empty.artist = empty.album = empty.year = null;
            empty.source = AudioItem.Source.ASSET;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null instead of throwing for any index out of range, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        // For example, with 3 items both 5 and -2 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        // The index >= 0 check stops -1 from matching when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of this very item (not of an equal one: see indexOfUrl), -1 if absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Reference comparison, so two distinct items with the same uri are told apart.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when the same uri appears twice; a null argument never matches,
            // because the item's uri is checked for null first.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: same id and the same tracks, in any order (a shuffled copy is the same list). */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Lists of different sizes fail here, before any copying or sorting.
        if (!equal(id, other.id) || other.items.size() != items.size()) {
            return false;
        }
        List<String> mine = uris(this);
        List<String> theirs = uris(other);
        // Sorting both copies removes order while duplicates still count: [a,a,b] and [a,b,b]
        // differ.
        Collections.sort(mine);
        Collections.sort(theirs);
        return mine.equals(theirs);
    }

    /** Identical content: id, title, folder and every track's uri, title, description and source, in order. */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || !equal(id, other.id) || !equal(title, other.title) || !equal(folder, other.folder)
                || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i);
            AudioItem b = other.items.get(i);
            if (!equal(a.uri, b.uri) || !equal(a.title, b.title) || !equal(a.description, b.description)
                    || a.source != b.source) {
                return false;
            }
        }
        return true;
    }

    /** This list, or one holding the same tracks in the same order (so already in this order). */
    public boolean hasSameTracks(Playlist other) {
        // The uri lists are compared position by position, so [a,b] and [b,a] differ here although
        // isSameAs accepts them; id is not compared.
        return other == this || (other != null && uris(this).equals(uris(other)));
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            uris.add(item.uri);
        }
        return uris;
    }

    private static boolean equal(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and a null never equals a non-null.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Random order with the current track (if any) first, so that advancing from it plays every
     * other track once before the list ends (repeat OFF) or starts over (ALL_TRACKS).
     */
    public void shuffle() {
        // The current item is taken out, the rest is shuffled, and it goes back at index 0. For
        // example, [a,b,c,d] with c current becomes [c, then a,b,d in random order] with
        // currentIndex 0. With no current track, everything is shuffled and currentIndex stays -1.
        AudioItem current = getCurrentItem();
        if (current != null) {
            // remove(int) removes by position, not by equality.
            items.remove(currentIndex);
        }
        Collections.shuffle(items);
        if (current != null) {
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /** Back one track; from the first, to the last unless repeat is OFF. False when it cannot move. */
    public boolean previous() {
        // On an empty list nothing moves, and currentIndex is left as it was.
        if (items.isEmpty()) {
            return false;
        }
        // From -1 (no current track) this branch is skipped, so with repeat on, previous jumps to
        // the last track, and with OFF it returns false.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * On to the next track. A track that ended (AUTOMATIC) stays current under ONE_TRACK; past the
     * last track the list starts over unless repeat is OFF, where it stays and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The isValidIndex guard makes ONE_TRACK with no current track fall through and start at
        // the first track.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to index 0, so advance also starts a list with no current track. For
        // example, with 3 items at index 2, ALL_TRACKS wraps to 0, while OFF returns false and
        // stays at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a Playlist from a screen's four parallel string-arrays (files, titles, descriptions,
     * track types, see AudioItem.Source); addTracks fetches the remote lists among them, so it runs
     * on a worker thread and cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        /**
         * CANCELLED and FAILED are final, because addTracks refuses to start from them. A DONE
         * expander can run addTracks again and append more tracks.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Used for both the connect and the read timeout of each remote list, in milliseconds.
         */
        private static final int TIMEOUT_MS = 15000;

        /** Becomes Playlist.id; its folder part is the assets folder of the asset tracks. */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String imageUrl;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Atomic so a cancel from another thread and the compareAndSet calls in addTracks cannot
         * overwrite each other: a cancel during the loop makes the closing RUNNING-to-DONE swap
         * fail, leaving CANCELLED.
         */
        private final AtomicReference<State> state = new AtomicReference<>(State.PENDING);
        /**
         * Volatile so cancel on another thread sees the connection of the fetch in progress and
         * can close it.
         */
        private volatile HttpURLConnection connection;

        /** The playlist takes an activity's title. */
        public PlaylistExpander(Context context) {
            // path is left null, so the built playlist has a null id and no folder unless path is
            // set afterwards.
            this(null, context instanceof Activity && ((Activity) context).getTitle() != null
                    ? ((Activity) context).getTitle().toString() : null);
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * All four arrays are read up front and passed in the order addTracks expects, with types
         * last.
         */
        public PlaylistExpander loadTracks(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        /** Adds the tracks; a remote .m3u/.pls track is fetched and replaced by its entries. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            State before = state.get();
            // compareAndSet from the state just read stops two concurrent calls from both
            // starting. The loser, or any call after a cancel or failure, returns with nothing
            // added.
            if (before == State.CANCELLED || before == State.FAILED || !state.compareAndSet(before, State.RUNNING)) {
                return this;
            }
            try {
                // The state is checked before each track, so a cancel stops the loop at the next
                // track; tracks already added stay in place.
                for (int i = 0; i < files.length && state.get() == State.RUNNING; i++) {
                    String file = files[i];
                    if (isRemoteList(at(types, i), file)) {
                        // A remote list contributes all its entries in place of one track, keeping
                        // the arrays' order.
                        items.addAll(fetchList(file, at(titles, i), at(descriptions, i)));
                    } else {
                        items.add(new AudioItem(AudioItem.Source.fromType(at(types, i), file), file, at(titles, i),
                                at(descriptions, i)));
                    }
                }
                // Has no effect if cancel has already set CANCELLED, which then stays.
                state.compareAndSet(State.RUNNING, State.DONE);
            } catch (IOException e) {
                // Any fetch error ends the whole expansion. Only a still-running expander becomes
                // FAILED and logs; a cancelled one, whose connection cancel closed, drops the
                // resulting exception.
                if (state.compareAndSet(State.RUNNING, State.FAILED)) {
                    Log.w(TAG, "expanding " + path + " failed", e);
                }
            }
            return this;
        }

        private List<AudioItem> fetchList(String url, String title, String description) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before any network call so that cancel can close it in the middle of a
            // read.
            connection = c;
            String text;
            try {
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                // Any status other than 200 throws an IOException, which fails the whole
                // expansion.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                text = readText(c.getInputStream());
            } finally {
                // Cleared before disconnecting so a later cancel does not touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
            // Parsed only after the connection is closed; relative entries are resolved against
            // url.
            return parseList(url, text, title, description);
        }

        /** Entries of an .m3u (#EXTINF:length,title) or .pls (FileN, TitleN, LengthN) list. */
        static List<AudioItem> parseList(String baseUrl, String text, String title, String description)
                throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            // Handles both LF and CRLF line endings.
            String[] lines = text.split("\r?\n");
            // Text that starts with [playlist] (in any case, after leading blanks) is read as
            // .pls. Everything else is read as .m3u, which also covers a plain list of URLs.
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                // The TreeMap orders entries by number, so File2 comes before File10 even when
                // they are listed out of order.
                Map<Integer, String[]> byNumber = new TreeMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    // Keys are lower-cased, so File1 and FILE1 are the same key. A line with no
                    // '=', or one starting with '=', gets an empty key and is skipped.
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
                    // Maps the key's prefix to a slot of the three-element entry array: 0 for
                    // file, 1 for title, 2 for length.
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                    if (field < 0) {
                        continue;
                    }
                    try {
                        // The number is whatever follows the prefix: "title3" fills slot 1 of
                        // entry 3, while a key such as "file" or "lengthx" has no number and is
                        // dropped by the catch.
                        Integer number = Integer.valueOf(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                        if (!byNumber.containsKey(number)) {
                            byNumber.put(number, new String[3]);
                        }
                        // A repeated key for the same number overwrites the earlier value.
                        byNumber.get(number)[field] = line.substring(eq + 1).trim();
                    } catch (NumberFormatException e) {
                        // "NumberOfEntries" and the like
                    }
                }
                for (String[] entry : byNumber.values()) {
                    // An entry that has a title or length but no FileN line is dropped.
                    if (entry[0] != null) {
                        entries.add(entry(baseUrl, entry[0], entry[1], entry[2], title, description));
                    }
                }
            } else {
                String entryTitle = null;
                String length = null;
                for (String line : lines) {
                    line = line.trim();
                    // "#EXTINF:180,Artist - Song" sets length "180" and title "Artist - Song" for
                    // the next URL line. Only the first whitespace-separated token before the
                    // comma is kept as the length.
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        length = (comma >= 0 ? info.substring(0, comma) : info).trim().split("\\s+")[0];
                        entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(entry(baseUrl, line, entryTitle, length, title, description));
                        // Reset so that an #EXTINF applies only to the URL line right after it.
                        entryTitle = null;
                        length = null;
                    }
                }
            }
            return entries;
        }

        private static AudioItem entry(String baseUrl, String file, String entryTitle, String length,
                String title, String description) throws IOException {
            // A length of -1, 0 or one that does not parse makes the entry a STREAM; a positive
            // length makes it a REMOTE track.
            long seconds = -1;
            try {
                seconds = length != null ? Long.parseLong(length) : -1;
            } catch (NumberFormatException e) {
                // no usable length: a stream
            }
            String uri = new URL(new URL(baseUrl), file).toString();
            // An entry without its own title takes the title of the track the list replaced.
            return new AudioItem(seconds > 0 ? AudioItem.Source.REMOTE : AudioItem.Source.STREAM, uri,
                    entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description);
        }

        /** The playlist, or null when the expansion failed (a remote list could not be read). */
        public Playlist build() {
            // A CANCELLED expander still builds, holding the tracks added before the cancel.
            if (state.get() == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.title = title;
            int slash = path != null ? path.lastIndexOf('/') : -1;
            // The folder is the path up to its last slash, so "audio/a1/list" gives "audio/a1"; a
            // path with no slash, or only a leading one, gets no folder.
            playlist.folder = slash > 0 ? path.substring(0, slash) : "";
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list of items is copied but the AudioItem objects are shared; currentIndex
            // starts at -1.
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled with no current track yet, so the whole list is permuted.
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return state.get() == State.PENDING;
        }

        public boolean isRunning() {
            return state.get() == State.RUNNING;
        }

        public boolean isCancelled() {
            return state.get() == State.CANCELLED;
        }

        /** Stops addTracks, also inside a fetch (the connection is closed). */
        public void cancel() {
            state.set(State.CANCELLED);
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** Loads or saves one playlist as a JSON file of the app's files dir (bare file name). */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread. */
        public volatile LoadState state = LoadState.PENDING;
        /** The file's modification time (epoch ms) once loaded. */
        public long lastModified;

        /**
         * Holds either the playlist given for saving or the one parsed lazily from text after a
         * load.
         */
        private Playlist playlist;
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist toSave) {
            playlist = toSave;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled beforehand does nothing and throws nothing; the caller can check
            // isCancelled.
            if (!start()) {
                return;
            }
            try {
                File file = new File(context.getFilesDir(), fileName);
                // A missing file throws FileNotFoundException here, which as an IOException marks
                // the loader FAILED before it is rethrown.
                InputStream in = new FileInputStream(file);
                lastModified = file.lastModified();
                // readText closes the stream in every case.
                text = readText(in);
                finish(LoadState.DONE);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** The playlist given or loaded. */
        public Playlist getPlaylist(Context context) throws IOException {
            // Parsed once, on the first call, then cached; a loader built with a playlist returns
            // that playlist without parsing.
            if (playlist == null) {
                try {
                    playlist = fromJson(new JSONObject(text));
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException("not a playlist file", e);
                }
            }
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try {
                byte[] data;
                try {
                    // Encoded as UTF-8, which matches how readText decodes on load.
                    data = toJson(playlist).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
                try {
                    out.write(data);
                } finally {
                    // The stream is closed even when the write fails, and the outer catch then
                    // sets FAILED.
                    out.close();
                }
                finish(LoadState.DONE);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        private boolean start() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            // A loader can run again after DONE or FAILED; only CANCELLED blocks it.
            state = LoadState.RUNNING;
            return true;
        }

        private void finish(LoadState end) {
            // A cancel that arrives while the loader is running is kept rather than overwritten by
            // the outcome.
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // Putting a null value removes the key, so null fields are absent from the file, and
            // string() reads an absent key back as null.
            json.put("id", p.id).put("title", p.title).put("folder", p.folder).put("description", p.description)
                    .put("author", p.author).put("category", p.category).put("imageUrl", p.imageUrl)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("source", item.source.name())
                        .put("title", item.title).put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            return json.put("tracks", tracks);
        }

        /**
         * No current index or player state is stored, so a loaded playlist starts with no current
         * track and Stopped.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.folder = string(json, "folder");
            p.description = string(json, "description");
            p.author = string(json, "author");
            p.category = string(json, "category");
            p.imageUrl = string(json, "imageUrl");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Source.valueOf(t.getString("source")), string(t, "uri"),
                        string(t, "title"), string(t, "description"));
                item.artist = string(t, "artist");
                item.album = string(t, "album");
                item.year = string(t, "year");
                p.items.add(item);
            }
            return p;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // A missing key and a JSON null both read as null, matching how toJson drops null
            // fields.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Reads until end of stream and decodes as UTF-8, closing the stream on success or failure.
     */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
