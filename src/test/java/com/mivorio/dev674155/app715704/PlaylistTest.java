/*
 * Checks Playlist's advance and previous rules directly. It covers how repeat modes treat an ended
 * track versus a manual move, and how a shuffled order starts at the current track and visits
 * every other index once.
 */
package com.mivorio.dev674155.app715704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The next/previous rules of a playlist (the service follows them when a track ends). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Builds asset items named tone0.mp3 onward, so index i holds "Tone i".
            items.add(new AudioItem("tone" + i + ".mp3", "Tone " + i, null, null, null, null, AudioItem.Source.ASSET));
        }
        return new Playlist("id", "title", items);
    }

    @Test
    public void anEndedTrackIsFollowedAsTheRepeatModeSays() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        // At the last index with the default repeat mode, an ended track does not advance, and
        // advance returns false.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 when a track ends, but a manual advance still moves on to 1.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.previous();
        p.previous();
        // Two steps back from 1 go 1 → 0 → 2, wrapping to the end.
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist p = playlist(6);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            // Starting at 4 in a list of six, each of five ends lands on one of the other five
            // indexes.
            assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
            seen.add(p.getCurrentIndex());
        }
        assertFalse(seen.contains(4));
        assertEquals(5, seen.size());
        // The order is used up after five advances, so a sixth end returns false.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        int last = p.getCurrentIndex();
        p.previous();
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        // A manual advance past the end wraps to the start of the shuffled order, which is the
        // track that was current when shuffling, index 4.
        assertEquals(4, p.getCurrentIndex());
    }
}
