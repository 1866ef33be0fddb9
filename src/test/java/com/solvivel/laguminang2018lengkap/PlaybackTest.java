/*
 * Robolectric tests of the playing screen Audio399058 working with AudioService: row taps, the
 * transport buttons, menu items, the repeat and shuffle toggles, the blinking clock, rotation and
 * sharing. Before each test, services are bound and one screen is built and set up. After each
 * click the helpers call Host.runStartedServices, so the service handles the screen's intents
 * before any assertion reads its state. Track lengths come from ShadowMediaPlayer, and time passes
 * by idling the main looper.
 */
package com.solvivel.laguminang2018lengkap;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Length in milliseconds of every fake track. The screen shows it as 0:01, and playToEnd idles
     * just past it.
     */
    private static final int TRACK_MILLIS = 1000;

    private ActivityController<Audio399058> controller;
    private Audio399058 screen;
    private AudioService service;

    @Before
    public void startScreen() {
        // The host's part: the media player learns each track's length.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
                new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Every assertion reads the service instance kept here. A test that destroys the screen
        // fetches it again after rebinding.
        Host.bindServices();
        service = Host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio399058.class).setup();
        screen = controller.get();
    }

    /**
     * Lays out the list so its rows exist, clicks the row at that position, then lets the started
     * services act on the result.
     */
    private void tapRow(int row) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        recycler.getChildAt(row).performClick();
        Host.runStartedServices();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Idles 100 ms past the track length so the fake player reaches its end, then runs the
     * services so the follow-up decision is applied.
     */
    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        Host.runStartedServices();
    }

    @Test
    public void tappingATrackPlaysItAndTheScreenFollows() {
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("track2.ogg", service.getCurrentItem().uri);
        assertEquals("Kampuang Nan Jauh Di Mato", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:01", text(R.id.time_total));
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesItsErrorOnTheScreen() throws Exception {
        // Start offset of track2.ogg's asset descriptor, which the transform below uses to pick
        // out that one track.
        long badOffset = Host.app().getAssets()
                .openFd("Audio399058/playlist_846937_702461_399058/track2.ogg").getStartOffset();
        // Each asset descriptor becomes a DataSource keyed by its offset, except track2's, which
        // gets the exact key registered with addException. Opening only that track therefore
        // throws the IOException.
        DataSource.setFileDescriptorTransform((fd, offset) -> offset == badOffset ? "track2.ogg" : "asset" + offset);
        ShadowMediaPlayer.addException(DataSource.toDataSource("track2.ogg"),
                new java.io.IOException("track2.ogg: unreadable data"));
        tapRow(1);
        // A failed open must leave the service stopped with one error counted and the exception
        // message shown as the title. The service must still accept the next tap, as row 0 then
        // plays.
        assertTrue(service.isStopped());
        assertEquals(1, service.errorCount);
        assertEquals("track2.ogg: unreadable data", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tapRow(0);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Ayam Den Lapeh", text(R.id.track_title));
    }

    @Test
    public void controlsDriveTheServiceWhileItPlaysThisList() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        click(R.id.next);
        assertEquals("track2.ogg", service.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        click(R.id.prev);
        assertEquals("track1.ogg", service.getCurrentItem().uri);
        // Stop is an options-menu item, so it is sent through onOptionsItemSelected with a fake
        // item, and services are run by hand.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.runStartedServices();
        assertTrue(service.isStopped());
    }

    /** Whether the clock goes out within two blinks. */
    private boolean clockBlinks() {
        View clock = screen.findViewById(R.id.time_current);
        // Two 500 ms steps: if the clock is still visible after a full second, it does not count
        // as blinking.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (clock.getVisibility() != View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thePausedClockBlinksOnlyWhileTheScreenIsShown() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(clockBlinks());
        // While the screen is stopped the blink must pause. After the restart, services are run
        // before checking that it resumes.
        controller.pause().stop();
        assertFalse(clockBlinks());
        controller.restart().start().resume();
        Host.runStartedServices();
        assertTrue(clockBlinks());
    }

    @Test
    public void whileTheServicePlaysAnotherListNextOnlyMovesTheCursor() {
        // Once the service is switched to another list, Next must leave the service stopped on
        // that list, and the screen's own list must report index 0.
        Playlist list = service.getPlaylist();
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").build();
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals(other, service.getPlaylist());
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEndOfATrack() {
        // From the starting mode, one click selects repeat-one, as its toast shows. Two further
        // clicks reach repeat off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        playToEnd();
        assertEquals("track1.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // With repeat off and two tracks, the first end moves on to track2, and the end of track2
        // stops the service.
        playToEnd();
        assertEquals("track2.ogg", service.getCurrentItem().uri);
        playToEnd();
        assertTrue(service.isStopped());
    }

    @Test
    public void aRotationKeepsThePlayingTrackCurrent() {
        tapRow(0);
        controller.recreate();
        Host.runStartedServices();
        PlaylistPersistenceTest.assertPlayingRowAndNext(controller.get(), 0, "track2.ogg");
    }

    @Test
    public void modesAreStoredAndSurviveARestartOfTheScreen() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // The modes are checked after the first screen is destroyed and a second is set up. The
        // preferences must hold the enum names, and the service must carry the same modes.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(Audio399058.class).setup();
        android.content.SharedPreferences prefs = Host.app().getSharedPreferences(
                "com.solvivel.laguminang2018lengkap.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", ""));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The startScreen screen is torn down and services are rebound, so the service handle is
        // fetched again. AutoPlayTrack 1 then selects the second row, track2.ogg.
        controller.pause().stop().destroy();
        Host.bindServices();
        service = Host.service(AudioService.class);
        Intent intent = new Intent(Host.app(), Audio399058.class).putExtra("AutoPlayTrack", 1);
        Robolectric.buildActivity(Audio399058.class, intent).setup();
        Host.runStartedServices();
        assertEquals("track2.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shareSendsTheTracksText() {
        tapRow(0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertNotNull(chooser);
        // The share may come wrapped in a chooser; if so, the inner ACTION_SEND intent is taken
        // from EXTRA_INTENT.
        Intent send = chooser.getAction().equals(Intent.ACTION_CHOOSER)
                ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Ayam Den Lapeh"));
    }
}
