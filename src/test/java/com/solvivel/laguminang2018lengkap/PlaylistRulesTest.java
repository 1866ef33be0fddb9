/*
 * Robolectric tests of Playlist's navigation rules on a three-track list built without an app
 * context. They cover how the repeat mode and the advance reason pick the next index, how previous
 * wraps, and that a shuffled play order visits each track once. The file also holds the intent
 * filter helper that the persistence tests use for their receivers.
 */
package com.solvivel.laguminang2018lengkap;

import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Every category an intent carries must be in the filter, so adding CATEGORY_DEFAULT lets
     * intents that carry it still match.
     */
    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static Playlist threeTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Three");
        builder.addTracks(new String[]{"a.ogg", "b.ogg", "c.ogg"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        return builder.build();
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        // A manual next moves on even with ONE_TRACK, and previous wraps to the last track.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        int[] order = playlist.getPlayOrder();
        playlist.setCurrentIndex(order[0]);
        List<Integer> visited = new ArrayList<>(Arrays.asList(order[0]));
        // Records the start plus each track reached until moveToNext returns false. Three entries
        // covering 0, 1 and 2 mean each track was visited exactly once.
        while (playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        assertTrue(visited.containsAll(Arrays.asList(0, 1, 2)));
        assertTrue(playlist.hasSameOrder(playlist));
    }
}
