/*
 * Describes one playable track and how it is reached, and carries it between components as a
 * Parcelable. Source.fromType turns a track type word plus a uri into ASSET, REMOTE or STREAM.
 * isRemote, isCacheable and isAsset then drive choices elsewhere, and matches compares tracks by
 * uri alone. The parcel constructor must read the seven strings in exactly the order writeToParcel
 * writes them.
 */
package com.lantevel.sholawatsedih;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Parcelable only (an AudioItem extra must not be ambiguous between
 * putExtra(String, Parcelable) and putExtra(String, Serializable)).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track is played from. The screens' Audio291xxx_track_types arrays hold one word per
     * track (case ignored):
     * "asset"    - an audio file in assets, file name relative to Playlist.folder (ASSET);
     * "url"      - an http(s) audio file, downloadable into the cache (REMOTE);
     * "stream"   - an http(s) live stream (STREAM);
     * "playlist" - an http(s) .m3u or .pls list, fetched by PlaylistExpander.addTracks and replaced
     *              by its entries (a Playlist.isExpandable list). An entry with a known positive
     *              length is REMOTE, any other entry (length -1 or none) is STREAM.
     * A file ending in .m3u or .pls counts as "playlist" whatever its word; any other word is
     * REMOTE for an http(s) file and ASSET otherwise.
     */
    public enum Source {
        ASSET, REMOTE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        static Source fromType(String type, String uri) {
            if ("asset".equalsIgnoreCase(type)) {
                return ASSET;
            }
            if ("stream".equalsIgnoreCase(type)) {
                return STREAM;
            }
            if ("url".equalsIgnoreCase(type) || isHttp(uri)) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    /**
     * Shared sentinel with a null uri; matches also rejects it by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(Source.ASSET, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Source source;

    public AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        // valueOf throws on a name that is not a Source constant; the name comes from
        // source.name() in writeToParcel.
        source = Source.valueOf(in.readString());
    }

    /** The shared "no item": it matches nothing, not even itself. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isHttp(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isRemote() {
        // Decided by the uri alone, not by source, so an item typed "asset" whose uri is http
        // still counts as remote.
        return isHttp(uri);
    }

    public boolean isCacheable() {
        // Only a non-live http track can be cached: STREAM items are excluded even with an http
        // uri.
        return isRemote() && !source.isLive();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Same track: same uri (the cache key). */
    public boolean matches(AudioItem other) {
        // Needs a non-null uri on this side, so two items with null uris never match; EMPTY never
        // matches anything, itself included.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-tolerant: a null first argument gives false rather than throwing.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
