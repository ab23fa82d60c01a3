/*
 * Tests Playlist without the service around it: moving between tracks under each repeat mode,
 * keeping a shuffled order, saving and loading through PlaylistLoader, and what cancelled or empty
 * work returns. The expander helper builds playlists of any size from matching arrays.
 */
package com.ixlerel.dev12180.app159317;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each item uses its loopback URL as file, title and description, so items differ only by
     * index; all have type FILE.
     */
    private Playlist.PlaylistExpander expander(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1/" + i + ".wav";
            types[i] = "FILE";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("folder", "List");
        return expander.expand(files, files, files, types);
    }

    @Test
    public void manualMovesIgnoreRepeatOneAndOnlyRepeatAllWrapsAtTheEnds() {
        Playlist playlist = expander(3).build();
        // A newly built playlist sits before its first item, so the first next lands on index 0.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A manual next goes from 0 to 1 even with ONE_TRACK set; the track-ended next that
        // follows stays on index 1.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        // With repeat off, neither end wraps: next from the last index and previous from index 0
        // both return false and leave the index as it was.
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS both ends wrap: previous from 0 goes to 2, and next from 2 goes back to
        // 0.
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffledOrderStartsAtTheCurrentTrackAndIsKeptInTheSavedFile() throws IOException {
        Playlist playlist = expander(6).build();
        Playlist unshuffled = expander(6).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        playlist.shuffle();
        // Shuffling with index 4 current puts item 4 first, so there is no previous item.
        assertFalse(playlist.moveToPrevious());
        Set<Integer> visited = new HashSet<>();
        do {
            visited.add(playlist.getCurrentIndex());
        } while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        // Walking with manual next from item 4 to the end of the order reaches all 6 items once
        // each.
        assertEquals(6, visited.size());
        // The walk moved the index, so it is set back to 4, and the loaded playlist must restore
        // 4.
        playlist.setCurrentIndex(4);

        new Playlist.PlaylistLoader(playlist).save(context, "shuffled.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "shuffled.json");
        Playlist loaded = loader.load(context);

        assertTrue(loaded.hasSameOrder(playlist));
        // The shuffled order begins with item 4 and the built order with item 0, so this check
        // does not depend on luck.
        assertFalse(unshuffled.hasSameOrder(playlist));
        assertEquals(4, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void cancelledOrEmptyWorkGivesNoPlaylist() throws IOException {
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("folder", "List");
        // Cancelling before expand makes expand yield no playlist; an empty expand (count 0) gives
        // none either.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"}).getPlaylist());
        assertNull(expander(0).getPlaylist());

        new Playlist.PlaylistLoader(expander(1).build()).save(context, "one.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A loader already in CANCELLING ends up cancelled after open, and load then returns null.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
        loader.open(context, "one.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.load(context));

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(expander(1).build());
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
        saver.save(context, "two.json");
        assertTrue(saver.isCancelled());
        // A cancelled save must not leave the file behind.
        assertFalse(context.getFileStreamPath("two.json").exists());
    }

    @Test(expected = FileNotFoundException.class)
    public void openingAMissingFileEndsTheLoad() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.open(context, "missing.json");
        } finally {
            // Even when open throws, the loader must not be left in the loading state.
            assertFalse(loader.isLoading());
        }
    }
}
