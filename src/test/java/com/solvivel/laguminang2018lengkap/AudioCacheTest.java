/*
 * Exercises AudioCacheService end to end against a local HTTP server. Each test sends intents as
 * the app would, lets Host deliver them, and waits for the local broadcasts or cache state that
 * follow. Setup serves four paths (a full file, a held-back file, an HTML page and a 404), records
 * every AudioCache broadcast, binds the services and points the cache at audio_cache.dat. Teardown
 * releases the held-back request before stopping the server.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.solvivel.laguminang2018lengkap.";

    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the /slow.mp3 answer until counted down, or for five seconds at most, so one download
     * stays running while others queue behind it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void serveAndListen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // Sends 40,000 zero bytes as audio, and the download test checks that the cached file
            // is exactly this long.
            byte[] body = new byte[40000];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[3]);
            exchange.close();
        });
        // A 200 answer with a text/html content type, which refusedAnswersAreErrors expects the
        // cache to treat as an error.
        server.createContext("/page.mp3", exchange -> {
            byte[] body = "<html>Error</html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String name : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Records the broadcast name with the FROM_URI extra. String concatenation
                    // turns a missing extra into null, hence the expected SAVED null and LOADED
                    // null.
                    broadcasts.add(name + " " + intent.getStringExtra(P + "extra.FROM_URI"));
                }
            }, PlaylistRulesTest.filter(P + "AudioCache.broadcast." + name));
        }
        Host.bindServices();
        cache = Host.service(AudioCacheService.class);
        // audio_cache.dat is the same name that theMapSurvivesSaveAndLoad reads back through
        // getCache.
        cache.switchFile("audio_cache.dat");
    }

    @After
    public void stopServer() {
        // Counting down first lets a handler still waiting on /slow.mp3 answer, instead of holding
        // its thread for up to five seconds.
        release.countDown();
        server.stop(0);
    }

    private void send(String action, String uri) {
        startService(new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    /**
     * Runs the intent at once through Host, along with any intents the service starts in turn.
     */
    private void startService(Intent intent) {
        Host.app().startService(intent);
        Host.runStartedServices();
    }

    private void awaitBroadcast(String expected) {
        Host.await(() -> broadcasts.contains(expected));
    }

    @Test
    public void downloadLeavesTheFileInTheCache() {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", uri);
        awaitBroadcast("DOWNLOADED " + uri);
        File file = new File(cache.getCachePath(uri));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        // Matches the 40,000-byte body the server sends, so the whole answer was written.
        assertEquals(40000, file.length());
        assertTrue(cache.isInCache(uri));

        // A second request is answered from the cache, with no download notification left.
        send("DOWNLOAD", uri);
        awaitBroadcast("ALREADY_IN_CACHE " + uri);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadWithAutoplayPlaysTheCachedFile() {
        // Every data source reports a 1000 ms duration with no preparation delay, so the shadow
        // player can start.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String uri = base + "/song.mp3";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("cached", "Cached");
        AudioService audio = Host.service(AudioService.class);
        audio.setPlaylist(builder.addTracks(new String[]{uri}, new String[]{"Song"}, new String[]{""}, new String[]{"remote"}).build());
        Intent play = new Intent(AudioService.ACTION_PLAY, null, Host.app(), AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(Host.app(), IdGenerator.next(), play, 0)));
        Host.await(audio::isPlaying);
        // The service plays without streaming, which shows the track came from the cached file
        // rather than the remote uri.
        assertFalse(audio.isStreaming());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        String slow = base + "/slow.mp3";
        String queued = base + "/song.mp3";
        // Both downloads are queued, and the second cancelled, before any started intent runs, so
        // the cancel reaches it while it still waits behind the held-back slow download.
        cache.enqueueDownload(slow);
        cache.enqueueDownload(queued);
        cache.cancelDownload(queued);
        Host.runStartedServices();
        // Releasing the slow answer only now lets it finish; the queued uri must then end
        // CANCELLED, with no file at its cache path.
        release.countDown();
        awaitBroadcast("DOWNLOADED " + slow);
        Host.await(() -> cache.getItem(queued).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.cacheMap.makePath(queued)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", uri);
        awaitBroadcast("DOWNLOADED " + uri);
        String path = cache.getCachePath(uri);
        send("DELETE", uri);
        awaitBroadcast("DELETED " + uri);
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(uri));

        // A delete that ends after the service is destroyed still clears the file's entry.
        send("DOWNLOAD", uri);
        Host.await(() -> cache.isInCache(uri));
        // The map is taken before onDestroy, so the entry can still be checked after the service
        // is gone.
        AudioCacheMap map = cache.cacheMap;
        cache.deleteCached(uri);
        cache.onDestroy();
        Host.await(() -> !map.getItem(uri).downloaded);
    }

    @Test
    public void theMapSurvivesSaveAndLoad() {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", uri);
        awaitBroadcast("DOWNLOADED " + uri);
        startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, Host.app(), AudioCacheService.class));
        Host.await(() -> broadcasts.contains("SAVED null"));
        AudioCacheService.registerCache("audio_cache.dat", null);
        startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, Host.app(), AudioCacheService.class));
        Host.await(() -> broadcasts.contains("LOADED null"));
        // The map read back after LOADED must still hold the download as DOWNLOADED.
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(loaded.isInCache(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(uri));

        // Another file's name does not save the current map under it.
        startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "other.dat"));
        assertNull(AudioCacheService.getCache("other.dat"));
    }

    @Test
    public void aStartedScreenIsBoundAndForgetsADeletedDownload() {
        String uri = base + "/song.mp3";
        // The entry claims a downloaded file, gone.mp3 in the cache directory, that was never
        // written.
        cache.cacheMap.setPath(uri, new File(cache.cacheMap.getDirectory(), "gone.mp3").getPath());
        cache.cacheMap.setDownloaded(uri, true);
        cache.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // The playlist is named after the Audio399058 class, the screen started below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio399058.class.getName(), "Remote");
        Host.service(AudioService.class).setPlaylist(builder.addTracks(new String[]{uri}, new String[]{"Song"},
                new String[]{""}, new String[]{"remote"}).build());
        // Starting the screen with that playlist set is enough for the entry to be marked not
        // downloaded; the test waits for nothing else.
        Robolectric.buildActivity(Audio399058.class).setup();
        Host.await(() -> !cache.getItem(uri).downloaded);
    }

    @Test
    public void refusedAnswersAreErrors() {
        String page = base + "/page.mp3";
        String missing = base + "/missing.mp3";
        send("DOWNLOAD", page);
        send("DOWNLOAD", missing);
        // Both the HTML page and the 404 must end in ERROR. The page, though answered with 200,
        // leaves no file and no cache entry.
        Host.await(() -> cache.getItem(page).state == CacheItem.CacheState.ERROR
                && cache.getItem(missing).state == CacheItem.CacheState.ERROR);
        assertFalse(cache.isInCache(page));
        assertFalse(new File(cache.cacheMap.makePath(page)).exists());
    }
}
