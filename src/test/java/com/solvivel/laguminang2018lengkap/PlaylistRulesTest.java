package com.solvivel.laguminang2018lengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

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
        while (playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        assertTrue(visited.containsAll(Arrays.asList(0, 1, 2)));
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void aTrackThatFailsIsReportedAndCounted() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String bad = "http://127.0.0.1:9/bad.ogg";
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new java.io.IOException("unreachable"));
        final List<String> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter(AudioService.BROADCAST_ERROR));
        AudioService service = Host.service(AudioService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Remote");
        service.setPlaylist(builder.addTracks(new String[]{bad}, new String[]{"Bad"}, new String[]{""},
                new String[]{"remote"}).build());
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        Host.idle();
        assertEquals(1, service.errorCount);
        assertEquals(1, errors.size());
        assertTrue(service.isStopped());
    }
}
