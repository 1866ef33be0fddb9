/*
 * Robolectric tests of the three screens' playlist managers and of Playlist's file format. Each
 * manager is a Service driven by calling onStartCommand directly with actions named after its
 * screen. It answers with local broadcasts, which listen records as strings, and tests wait for
 * those strings through Host.await. Files are written and read with PlaylistLoader, a file's age
 * is set by rewriting its JSON timestamp, and a local HttpServer serves M3U lists for remote
 * expansion.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistPersistenceTest {
    /**
     * Prefix of every manager extra, used both for keys sent in intents and for the STATUS read
     * from broadcasts.
     */
    private static final String PM = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the maximum age used here. Test files are aged a minute either side
     * of it.
     */
    private static final long DAY = 86400000L;

    /**
     * Receivers append entries here and the waits read them. Some tests clear the list between
     * stages so that waits and absence checks see only that stage's events.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void listen() {
        // Registers 3 screens times 5 events, 15 receivers in all, before every test, so a
        // broadcast from any manager is recorded.
        for (String screen : new String[]{"Audio399058", "Audio399098", "Audio399130"}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                String action = "com.solvivel.laguminang2018lengkap." + screen + ".PlaylistManager.broadcast." + name;
                LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String status = intent.getStringExtra(PM + "STATUS");
                        // For example, a stale file records "Audio399098 PLAYLIST_NOT_LOADED
                        // STALE". A broadcast without STATUS records only the screen and the name.
                        broadcasts.add(screen + " " + name + (status != null ? " " + status : ""));
                    }
                }, PlaylistRulesTest.filter(action));
            }
        }
    }

    /**
     * A one-track playlist with id "list" and the given folder. Later checks compare that id and
     * folder after a save or a load.
     */
    private static Playlist seeded(String folder) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.id = "list";
        builder.folder = folder;
        return builder.addTracks(new String[]{"track1.ogg"}, new String[]{"One"}, new String[]{"First"}, new String[]{"asset"}).build();
    }

    /** Writes a playlist file stamped the given time ago. */
    private static void writeAged(String filename, long age) throws Exception {
        // Writes through the real loader and then replaces only the timestamp, so the file is
        // otherwise what the app itself writes. DAY minus a minute passes a one-day limit; DAY
        // plus a minute fails it.
        new Playlist.PlaylistLoader(seeded("f")).writeTo(Host.app(), filename);
        File file = Host.app().getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - age);
        java.nio.file.Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    /**
     * The action is the screen's prefix, then ".PlaylistManager.action.", then the verb, and the
     * intent is aimed at the manager class. The call goes straight to onStartCommand on the
     * instance from Host, with start id 1.
     */
    private void send(Class<? extends Service> manager, String screen, String action, Intent extras) {
        Intent intent = new Intent("com.solvivel.laguminang2018lengkap." + screen + ".PlaylistManager.action." + action,
                null, Host.app(), manager);
        if (extras != null) {
            intent.putExtras(extras);
        }
        Host.service(manager).onStartCommand(intent, 0, 1);
    }

    private void awaitBroadcast(String expected) {
        // List.contains compares whole entries, so a wait for a name without a status never
        // matches an entry that carries one.
        Host.await(() -> broadcasts.contains(expected));
    }

    private Intent load(String filename, long maxAge) {
        return new Intent().putExtra(PM + "FILENAME", filename).putExtra(PM + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadOfAFreshFileHandsThePlaylistOver() throws Exception {
        writeAged("fresh.json", DAY - 60000);
        send(Audio399058_PlaylistManager.class, "Audio399058", "LOAD", load("fresh.json", DAY));
        awaitBroadcast("Audio399058 PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio399058_PlaylistManager.readStatus(Host.app()));
        assertEquals("track1.ogg", Audio399058_PlaylistManager.getCurrentPlaylist().getItem(0).uri);
    }

    @Test
    public void filesThatAreStaleOrHoldNoPlaylistAreNotLoaded() throws Exception {
        writeAged("stale.json", DAY + 60000);
        send(Audio399098_PlaylistManager.class, "Audio399098", "LOAD", load("stale.json", DAY));
        awaitBroadcast("Audio399098 PLAYLIST_NOT_LOADED STALE");

        // A JSON object with no playlist data must fail as ERROR_LOADING, not STALE, and must
        // leave the manager no longer loading.
        try (OutputStream out = Host.app().openFileOutput("empty.json", 0)) {
            out.write("{}".getBytes());
        }
        send(Audio399098_PlaylistManager.class, "Audio399098", "LOAD", load("empty.json", DAY));
        awaitBroadcast("Audio399098 PLAYLIST_NOT_LOADED ERROR_LOADING");
        assertFalse(Audio399098_PlaylistManager.isLoading(Host.app()));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        send(Audio399130_PlaylistManager.class, "Audio399130", "LOAD", load("missing.json", DAY));
        awaitBroadcast("Audio399130 PLAYLIST_NOT_LOADED NOT_FOUND");
    }

    @Test
    public void expandThenSaveWritesTheExpandedList() throws Exception {
        Playlist seed = seeded("Audio399130/playlist_846937_702461_399130");
        Audio399130_PlaylistManager.setCurrentPlaylist(seed);
        // Resource arrays for Audio399130's tracks, plus a filename and SAVE_AFTER_EXPANDING, so
        // one EXPAND request both expands the seeded list and writes the result.
        Intent extras = new Intent().putExtra(PM + "FILES_RES_ID", R.array.Audio399130_track_files)
                .putExtra(PM + "TITLES_RES_ID", R.array.Audio399130_track_titles)
                .putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio399130_track_descriptions)
                .putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio399130_track_types)
                .putExtra(PM + "FILENAME", "expanded.json").putExtra(PM + "SAVE_AFTER_EXPANDING", true);
        send(Audio399130_PlaylistManager.class, "Audio399130", "EXPAND", extras);
        awaitBroadcast("Audio399130 PLAYLIST_SAVED");
        // The list is empty at the start of the test, so this requires EXPANDED to be the first
        // broadcast, ahead of SAVED.
        assertEquals(Collections.singletonList("Audio399130 PLAYLIST_EXPANDED"), broadcasts.subList(0, 1));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFrom(Host.app(), "expanded.json");
        Playlist saved = loader.buildPlaylist(Host.app());
        // The file must hold two tracks from the arrays while keeping the seed's id and folder.
        assertEquals(2, saved.size());
        assertEquals("Teluk Bayur", saved.getItem(1).title);
        assertEquals("list", saved.id);
        assertEquals(seed.folder, saved.folder);
    }

    @Test
    public void cancelStopsTheExpansion() {
        Audio399058_PlaylistManager.setCurrentPlaylist(seeded("f"));
        Intent extras = new Intent().putExtra(PM + "FILES_RES_ID", R.array.Audio399058_track_files)
                .putExtra(PM + "TITLES_RES_ID", R.array.Audio399058_track_titles)
                .putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio399058_track_descriptions)
                .putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio399058_track_types);
        // CANCEL goes before EXPAND, yet the expansion must still end in CANCELLED_EXPANDING and
        // never reach PLAYLIST_EXPANDED.
        send(Audio399058_PlaylistManager.class, "Audio399058", "CANCEL", null);
        send(Audio399058_PlaylistManager.class, "Audio399058", "EXPAND", extras);
        awaitBroadcast("Audio399058 ERROR CANCELLED_EXPANDING");
        assertFalse(broadcasts.contains("Audio399058 PLAYLIST_EXPANDED"));

        // A cancelled builder must return null from build even after tracks are added.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Cancelled");
        builder.cancel();
        assertNull(builder.addTracks(new String[]{"a.ogg"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build());
    }

    @Test
    public void aScreenMadeWhileItsManagerLoadsShowsTheManagersList() {
        Host.bindServices();
        Audio399058_PlaylistManager.setCurrentPlaylist(seeded("Audio399058/playlist_846937_702461_399058"));
        // With LOADING stored in the manager's preferences, the new screen must show the manager's
        // one-track list rather than the two tracks in its own arrays.
        Host.app().getSharedPreferences("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Audio399058 screen = Robolectric.buildActivity(Audio399058.class).setup().get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(1, recycler.getAdapter().getItemCount());
    }

    /** The action bar's views: the item with the given id, or with 0 any progress bar. */
    private static List<View> actionBarViews(View view, int id, List<View> found) {
        // With id 0, any ProgressBar matches; otherwise only an ActionMenuItemView whose item has
        // that id matches. A match is not searched further, other groups are walked depth first,
        // and the caller's list collects the results.
        if (id == 0 ? view instanceof ProgressBar : view instanceof ActionMenuItemView
                && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                actionBarViews(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** The service is on the row, the screen marks it, and Next plays the following track. */
    static void assertPlayingRowAndNext(android.app.Activity screen, int row, String nextUri) {
        // Requires the service to be at that row and the row's ColorDrawable background to use
        // current_row. Next must then play nextUri, after which Prev is clicked to step back for
        // the checks that follow.
        AudioService service = Host.service(AudioService.class);
        assertEquals(row, service.getPlaylist().getCurrentIndex());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        assertEquals(screen.getResources().getColor(R.color.current_row),
                ((ColorDrawable) recycler.getChildAt(row).getBackground()).getColor());
        screen.findViewById(R.id.next).performClick();
        Host.runStartedServices();
        assertEquals(nextUri, service.getCurrentItem().uri);
        screen.findViewById(R.id.prev).performClick();
        Host.runStartedServices();
    }

    @Test
    public void expandableScreenExpandsSavesReloadsAndRefreshesKeepingThePlayingTrack() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.bindServices();
        ActivityController<Audio399130> controller = Robolectric.buildActivity(Audio399130.class).setup();
        // Setting up Audio399130 must by itself lead to PLAYLIST_SAVED, a file on disk and two
        // rows. Host.idle runs pending main-thread work before the list is read.
        awaitBroadcast("Audio399130 PLAYLIST_SAVED");
        Host.idle();
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertTrue(Host.app().getFileStreamPath("Audio399130_playlist.json").exists());
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        recycler.getChildAt(0).performClick();
        Host.runStartedServices();

        // Leaving and coming back loads the saved file.
        broadcasts.clear();
        // Stopping and restarting the same activity must load the saved file and keep two rows
        // with row 0 playing.
        controller.pause().stop();
        controller.restart().start().resume();
        awaitBroadcast("Audio399130 PLAYLIST_LOADED");
        Host.idle();
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertPlayingRowAndNext(controller.get(), 0, "track2.ogg");

        // Refresh, in the action bar, expands again and shows its progress meanwhile.
        broadcasts.clear();
        // Before the refresh, the action bar shows the refresh item. While the expansion runs, one
        // progress bar shows. After PLAYLIST_EXPANDED and idling, refresh is back and no progress
        // bar remains.
        assertEquals(1, actionBarViews(controller.get().findViewById(R.id.action_bar), R.id.refresh, new ArrayList<>()).size());
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(1, actionBarViews(controller.get().findViewById(R.id.action_bar), 0, new ArrayList<>()).size());
        awaitBroadcast("Audio399130 PLAYLIST_EXPANDED");
        Host.idle();
        assertEquals(1, actionBarViews(controller.get().findViewById(R.id.action_bar), R.id.refresh, new ArrayList<>()).size());
        assertEquals(0, actionBarViews(controller.get().findViewById(R.id.action_bar), 0, new ArrayList<>()).size());
        // A refresh only expands; it must not reload the file.
        assertFalse(broadcasts.contains("Audio399130 PLAYLIST_LOADED"));
        assertPlayingRowAndNext(controller.get(), 0, "track2.ogg");

        // A rotation loads the list for the new screen.
        broadcasts.clear();
        // recreate builds a new activity, which must load the list again and keep the playing row.
        controller.recreate();
        awaitBroadcast("Audio399130 PLAYLIST_LOADED");
        Host.idle();
        assertPlayingRowAndNext(controller.get(), 0, "track2.ogg");
    }

    @Test
    public void loaderRoundTripsAndRejectsBadFiles() throws Exception {
        // The round trip must keep order, folder, artist and year and the repeat mode, and the
        // write time is stamped into the file, checked here to within a minute.
        Playlist playlist = seeded("folder");
        playlist.getItem(0).artist = "Artist";
        playlist.getItem(0).year = "2018";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(playlist).writeTo(Host.app(), "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFrom(Host.app(), "round.json");
        Playlist read = loader.buildPlaylist(Host.app());
        assertTrue(read.hasSameOrder(playlist));
        assertEquals("folder", read.folder);
        assertEquals("Artist", read.getItem(0).artist);
        assertEquals("2018", read.getItem(0).year);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);

        // readFrom has three failure cases: a missing file throws FileNotFoundException, text that
        // is not JSON throws IOException, and a JSON object with no playlist data reads without
        // throwing but leaves hasFailed true.
        try {
            new Playlist.PlaylistLoader().readFrom(Host.app(), "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = Host.app().openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes());
        }
        try {
            new Playlist.PlaylistLoader().readFrom(Host.app(), "bad.json");
            fail();
        } catch (IOException expected) {
        }
        try (OutputStream out = Host.app().openFileOutput("other.json", 0)) {
            out.write("{}".getBytes());
        }
        Playlist.PlaylistLoader other = new Playlist.PlaylistLoader();
        other.readFrom(Host.app(), "other.json");
        assertTrue(other.hasFailed());
    }

    @Test
    public void aRemotePlaylistFileExpandsIntoItsTracks() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to form the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // An EXTINF title with a relative entry, then an absolute URL. The relative entry
            // resolves against the list's URL to base/one.mp3, and the second entry must count as
            // cacheable.
            byte[] body = "#EXTM3U\n#EXTINF:3,Remote One\none.mp3\nhttp://127.0.0.1:1/two.mp3\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/gone.m3u", exchange -> {
            // A 404 with no body: building from this list must give null rather than an empty
            // playlist.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistBuilder("id", "Remote").addTracks(new String[]{base + "/list.m3u"},
                    new String[]{"L"}, new String[]{"d"}, new String[]{"playlist"}).build();
            assertEquals(2, playlist.size());
            assertEquals("Remote One", playlist.getItem(0).title);
            assertEquals(base + "/one.mp3", playlist.getItem(0).uri);
            assertTrue(playlist.getItem(1).isCacheable());
            assertNull(new Playlist.PlaylistBuilder("id", "Gone").addTracks(new String[]{base + "/gone.m3u"},
                    new String[]{"G"}, new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            // Runs even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }
}
