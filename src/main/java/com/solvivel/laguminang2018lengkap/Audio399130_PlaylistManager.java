/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome by local broadcast. Each status change is stored in a volatile
 * field and committed to a private SharedPreferences file, so other components can query it
 * through the static readers without a service instance. The loaded or expanded playlist lives in
 * a static field that outlives the service. Expand and save work only on that field, so a load or
 * setCurrentPlaylist must fill it first. Cancel intents are acted on in onStartCommand on the main
 * thread, which flags the running work and stops the service.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio399130_PlaylistManager extends IntentService {

    /**
     * This is also the SharedPreferences file name; getActionPrefix returns it with a trailing
     * dot.
     */
    private static final String PREFERENCE_PREFIX = "com.solvivel.laguminang2018lengkap.Audio399130.PlaylistManager";

    private static final String ACTION_LOAD = "com.solvivel.laguminang2018lengkap.Audio399130.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.solvivel.laguminang2018lengkap.Audio399130.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.solvivel.laguminang2018lengkap.Audio399130.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.solvivel.laguminang2018lengkap.Audio399130.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solvivel.laguminang2018lengkap.Audio399130.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvivel.laguminang2018lengkap.Audio399130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvivel.laguminang2018lengkap.Audio399130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.solvivel.laguminang2018lengkap.Audio399130.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.solvivel.laguminang2018lengkap.Audio399130.PlaylistManager.broadcast.ERROR";

    /**
     * LOAD reads FILENAME and MAX_AGE_MILLISECS. EXPAND reads the four resource ids, FILENAME and
     * SAVE_AFTER_EXPANDING. SAVE reads only FILENAME.
     */
    private static final String EXTRA_FILES_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, by a cancel intent. Nothing in this instance resets it.
     */
    private volatile boolean cancelled;

    /**
     * Point at the most recent builder and loader, so a cancel arriving on the main thread can
     * reach the work that is running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist survives this service being destroyed when its queue empties.
     */
    private static Playlist currentPlaylist;

    public Audio399130_PlaylistManager() {
        super("Audio399130_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off in loadPlaylist. An intent without this extra gets
     * the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio399130_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns a built playlist only when the read was neither cancelled nor failed and was fresh
     * enough. Otherwise it returns null, and the status (except after a cancel) says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {

            // Taken before the read, so time spent reading does not add to the measured age.
            long now = System.currentTimeMillis();

            loader.readFrom(this, filename);
            // A cancelled read returns null without changing the status, so it stays LOADING
            // unless the caller changes it. A failed read sets ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds the
            // limit and the result is STALE. A timestamp in the future gives a negative age and is
            // also STALE. A maxAgeMillis of zero or less skips the check.
            long age = now - loader.timestamp;
            if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // AudioService hears of the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
     * an expand runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status was ever written. The stored string goes to valueOf, which
     * throws IllegalArgumentException for anything that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
                (PREFERENCE_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PREFERENCE_PREFIX + ".";
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // On a null playlist or an empty name, the error broadcast is sent with the filename as
        // given, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader. onDestroy leaves it alone while the status is SAVING, but a
        // cancel intent still marks it CANCELLED.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.writeTo(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus called right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(
                PREFERENCE_PREFIX,
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcaster is set whenever a send
        // happens.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Marks a load still started or in progress as cancelled, and cancels a pending or running
        // expand, when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isStarted() || loader.isInProgress())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is set before the filename is checked, so an empty name moves straight from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L
            );

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist p = loadPlaylist(filename, maxAge);

            // Any cancel flag wins over the load result. A cancelled read leaves the status at
            // LOADING, and it is replaced here with CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (p != null) {
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so a receiver calling getCurrentPlaylist sees the
                // new playlist.
                currentPlaylist = p;
                result.putExtra(EXTRA_FILENAME, filename);
                result.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcaster.sendBroadcast(result);
            } else {
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(result);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist p = null, playlist = currentPlaylist;
            String playlistID = null;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistID = playlist.id;

            // Each id defaults to 0 when missing. All four extras must name string-array
            // resources, or getStringArray throws.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // "".equals(null) is false, so a null filename with the flag set still leads to
            // savePlaylist, which then reports ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // This is checked before any resources are read, so a cancel that arrived during an
            // earlier intent stops the expand at once.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder keeps the current playlist's id and title and copies its base
                    // URL, artist, album, artwork and folder. The four resource arrays are then
                    // passed to addTracks before build.
                    expander = new Playlist.PlaylistBuilder(
                            playlist.id,
                            playlist.title
                    );
                    if (expander != null) {
                        String[] tracks = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        Playlist.PlaylistBuilder playlistExpander = expander;
                        playlistExpander.baseUrl = playlist.baseUrl;
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.album = playlist.album;
                        playlistExpander.artworkUrl = playlist.artworkUrl;
                        playlistExpander.folder = playlist.folder;
                        playlistExpander.context = this;
                        p = playlistExpander.addTracks(tracks, titles,
                                descriptions, trackTypes).build();
                    }
                }
            }

            // Catches a cancel from onStartCommand or onDestroy that arrived while build was
            // running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (p != null) {
                // If a save follows, the status moves on from EXPANDED to SAVING and then to SAVED
                // or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(p);
                if (p != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    result.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcaster.sendBroadcast(result);
                }

                if (saveAfterExpanding) {
                    savePlaylist(p, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again when its inputs pass. A null currentPlaylist turns
            // this into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as the intent arrives, so a cancel takes effect while an earlier
        // intent is still inside onHandleIntent.
        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without a start id stops the service even if more intents are queued.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
