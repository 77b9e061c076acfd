/*
 * Checks the Playlist and AudioItem rules the player and the screens depend on: how advance and
 * previous step under each repeat mode, what shuffle keeps, how out-of-range indexes and null are
 * treated, and the kinds, matching and parcelling of items. Every list comes from tracks(n), a
 * PlaylistExpander over n asset files. A test can build the same expander twice to get two
 * separate lists with the same tracks.
 */
package com.lantevel.sholawatsedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** Rules of the playlist model that the player and the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Uses the same array for uris, titles and descriptions, so tracks(2) holds t0.mp3 and t1.mp3
     * as both uri and title.
     */
    private static Playlist.PlaylistExpander tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("AudioTest/list", "Test").addTracks(files, files, files, types);
    }

    @Test
    public void advanceAndPreviousHonourTheRepeatMode() {
        // A new list starts at -1 with no current track; a MANUAL advance from -1 goes to 0, and
        // previous at 0 with repeat off returns false and does not move.
        Playlist p = tracks(3).build();
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // With repeat off, an AUTOMATIC advance past the last track (2) returns false and leaves
        // the index at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: forward from 2 goes to 0, and back from 0 goes to
        // 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK repeats only on an AUTOMATIC advance (1 stays 1); MANUAL advances still move
        // on and wrap, 1 to 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndEveryOtherTrackOnce() {
        // Two lists built from one expander: p is shuffled, while original keeps the built order
        // to compare against.
        Playlist.PlaylistExpander expander = tracks(20);
        Playlist p = expander.build();
        Playlist original = expander.build();
        p.setCurrentIndex(7);
        // Shuffle puts the current track (index 7) at position 0. The set of tracks is unchanged
        // (isSameAs), but the order differs, so hasSameTracks and isEqualTo fail; with 20 tracks,
        // an unchanged order is very unlikely.
        p.shuffle();
        assertSame(original.getItem(7), p.getCurrentItem());
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.isSameAs(original));
        assertFalse(p.hasSameTracks(original));
        assertFalse(p.isEqualTo(original));

        // AUTOMATIC advances with repeat off run from 0 to the last track and then return false,
        // so 20 distinct uris mean every track came exactly once.
        Set<String> played = new HashSet<>();
        do {
            played.add(p.getCurrentItem().uri);
        } while (p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(20, played.size());

        // Shuffle mode set on the expander shuffles the list it builds as well.
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertFalse(expander.build().hasSameTracks(original));
    }

    @Test
    public void outOfRangeAndNullAreNoTrackAndNoList() {
        // Indexes outside 0 to 1 give null; setCurrentIndex(5) leaves the list at -1 rather than
        // clamping, and indexOfUrl looks tracks up by uri.
        Playlist p = tracks(2).build();
        assertNull(p.getItem(2));
        assertNull(p.getItem(-1));
        assertNull(p.getUrl(5));
        p.setCurrentIndex(5);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertFalse(p.isSameAs(null));
        assertFalse(p.isEqualTo(null));
        assertFalse(p.hasSameTracks(null));
        assertEquals(AudioService.PlayerState.Stopped, p.playerState);
        assertEquals(-1, p.indexOfUrl("none.mp3"));
        assertEquals(1, p.indexOfUrl("t1.mp3"));
    }

    @Test
    public void audioItemSourcesMatchingAndParcel() {
        // fromType accepts the type name in any case ("STREAM"). An asset is neither remote nor
        // cacheable, a url is remote and cacheable, and a stream is remote, live and not
        // cacheable.
        AudioItem asset = new AudioItem(AudioItem.Source.fromType("asset", "a.mp3"), "a.mp3", "A", null);
        AudioItem file = new AudioItem(AudioItem.Source.fromType("url", "https://h.invalid/b.mp3"), "https://h.invalid/b.mp3", "B", "d");
        AudioItem live = new AudioItem(AudioItem.Source.fromType("STREAM", "http://h.invalid/live"), "http://h.invalid/live", "C", null);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isCacheable());
        assertTrue(file.isRemote() && file.isCacheable() && !file.source.isLive());
        assertTrue(live.isRemote() && !live.isCacheable() && live.source.isLive());

        // areSame ignores the title: a REMOTE item with the same uri and the title "other" counts
        // as the same, while a null item or an item of another kind does not. Two empty items
        // never match.
        assertTrue(AudioItem.areSame(file, new AudioItem(AudioItem.Source.REMOTE, file.uri, "other", null)));
        assertFalse(AudioItem.areSame(file, asset));
        assertFalse(AudioItem.areSame(null, file));
        assertFalse(file.matches(null));
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));

        // Set after construction, to show that the year also survives parcelling.
        file.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(file, 0);
        // Rewinds to the start so the read gets back what was just written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertNotSame(file, copy);
        assertTrue(copy.matches(file));
        assertEquals("B", copy.title);
        assertEquals("d", copy.description);
        assertEquals("1999", copy.year);
        assertEquals(AudioItem.Source.REMOTE, copy.source);
    }
}
