/*
 * Robolectric tests of the track info dialog that menu group 6 opens on the Audio399058 screen.
 * Tags for bundled tracks come from the shadow metadata retriever. Live stream figures come from a
 * local HttpServer whose /7.html status page is counted in statusRequests. Helpers build the
 * screen through an ActivityController, open the dialog and read its text views. They assert that
 * exactly one dialog is showing and that the current activity owns it, which also covers
 * recreation. The last test calls OnlineInfoTask.parse directly.
 */
package com.solvivel.laguminang2018lengkap;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Counts requests for the status page; one test expects a single request after the dialog is
     * opened twice.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private ActivityController<Audio399058> controller;

    @Before
    public void serveStations() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Stream uris point at base + "/stream", but only /7.html is served. Its comma fields, as
        // the assertions read them, are: 12 current listeners, 1 status, 9 unique listeners, 128
        // kbps bitrate, then the stream title.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = "<html><body>12,1,30,100,9,128,Singer - Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Host.bindServices();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Starts the screen on a list of live streams, as a loaded playlist file would give it. */
    private Audio399058 screenWithStreams(String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Radio " + i;
            types[i] = "stream";
        }
        // The list is put on the bound AudioService before start(), so the new screen is built
        // with it; the titles array is passed in two argument positions.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio399058.class.getName(), "Radio");
        Host.service(AudioService.class).setPlaylist(builder.addTracks(uris, titles, titles, types).build());
        return start();
    }

    private Audio399058 start() {
        controller = Robolectric.buildActivity(Audio399058.class).setup();
        return controller.get();
    }

    /**
     * Waiting on controller.get() rather than on the screen argument means that after recreate the
     * flag of the current activity is checked.
     */
    private String showInfo(Audio399058 screen, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        Host.await(() -> controller.get().showingTrackInfo);
        return text(R.id.title_text);
    }

    /** The one dialog on screen, which the current screen owns: no progress dialog is left. */
    private Dialog showingDialog() {
        // getShownDialogs also keeps dialogs that were shown earlier and then dismissed, so only
        // those still showing are counted. Exactly one showing means no progress dialog is left
        // open.
        Set<Dialog> showing = new HashSet<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        assertEquals(1, showing.size());
        Dialog dialog = showing.iterator().next();
        assertEquals(controller.get(), dialog.getOwnerActivity());
        return dialog;
    }

    private String text(int id) {
        return ((TextView) showingDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // The host's part: the retriever learns the tags of the bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        try (AssetFileDescriptor afd = Host.app().getAssets().openFd("Audio399058/playlist_846937_702461_399058/track1.ogg")) {
            DataSource source = DataSource.toDataSource("apk@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ayam Den Lapeh");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orkes Gumarang");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Minang Pilihan");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        }
        Audio399058 screen = start();
        assertEquals("Ayam Den Lapeh", showInfo(screen, 0));
        assertEquals("Orkes Gumarang", text(R.id.artist_text));
        assertEquals("Minang Pilihan", text(R.id.album_text));
        assertEquals("2018", text(R.id.year_text));
        // Closed, then the second track's info: its own text, and no tags it lacks.
        ((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Kampuang Nan Jauh Di Mato", showInfo(screen, 1));
        // No tags were registered for the second track, so its artist row is hidden rather than
        // left blank.
        assertEquals(View.GONE, showingDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void liveStreamShowsTheStationsFigures() {
        String title = showInfo(screenWithStreams(base + "/stream"), 0);
        // The title joins the list title "Radio 0" with the stream title from the status page.
        assertTrue(title, title.startsWith("Radio 0") && title.endsWith("Singer - Song"));
        String stats = text(R.id.shoutcast_text);
        // "12 (9 unique)" comes from the first and fifth fields, and "128 kbps" from the sixth.
        assertTrue(stats, stats.contains("Listeners: 12 (9 unique)") && stats.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsAskedOnce() {
        server.removeContext("/7.html");
        // The replacement answers 500 with no body (length -1), so the title falls back to the
        // list title alone.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        Audio399058 screen = screenWithStreams(base + "/stream");
        assertEquals("Radio 0", showInfo(screen, 0));
        assertEquals("Radio 0", text(R.id.description_text));
        // The flag is cleared by hand so that showInfo waits for the second dialog. A count of 1
        // afterwards shows the failed lookup is not repeated.
        screen.showingTrackInfo = false;
        showInfo(screen, 0);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void anOpenInfoDialogSurvivesRotation() {
        showInfo(screenWithStreams(base + "/stream"), 0);
        Audio399058 before = controller.get();
        // Recreation stands in for rotation; the new activity must show the dialog again with the
        // station's figures, and own it.
        controller.recreate();
        Host.idle();
        assertTrue(controller.get() != before && controller.get().showingTrackInfo);
        assertTrue(text(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void statusPagesAreParsedOrRefused() {
        // The title keeps its own commas because everything after the sixth field stays in the
        // title.
        TrackMetadata metadata = OnlineInfoTask.parse("<body>3,0,5,50,2,64,A, B and C</body>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B and C", metadata.getStreamTitle());
        // Pages that don't match this layout give null rather than partial figures. Neither page
        // has a body element, and the second also has a non-numeric field.
        assertNull(OnlineInfoTask.parse("<html>Not found</html>"));
        assertNull(OnlineInfoTask.parse("1,2,x,4,5,6,title"));
    }
}
