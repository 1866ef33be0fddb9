/*
 * Turns load, expand and save requests into playlist state that other components can see: the
 * working playlist lives in a static field, and the last outcome is kept as a status name that
 * static helpers read back from preferences through any context. Loading reads a file with a
 * PlaylistLoader, rejects it when too old and otherwise publishes it; expanding builds a new
 * playlist from the static one plus string-array resources and can then chain into a save. A
 * cancel intent is caught in onStartCommand before it is queued, and it flags the live loader and
 * expander through volatile fields that the worker thread checks after each step. The status is
 * always updated before a broadcast is sent, because error and not-loaded broadcasts copy the
 * current status into their extras.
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

/**
 * IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread. Each result is reported through localBroadcastManager.sendBroadcast(...) and persisted as a status
 * in shared preferences.
 */
public class Audio399098_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, so
     * it does not wait behind queued work.
     */
    private static final String ACTION_LOAD = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through the local broadcast manager; they share the getActionPrefix()
     * prefix with the request actions.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix() does not match them.
     */
    private static final String EXTRA_FILENAME = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file that holds the single "STATUS" entry written by updateStatus and read by
     * readStatus.
     */
    private static final String PREFS_FILE_NAME = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static String getActionPrefix() {
        return "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.";
    }

    /**
     * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist; EXPAND and SAVE work from whatever it holds.
     */
    private static Playlist loadedPlaylist;                 
    /**
     * In-memory copy of the last status, which broadcastError and the not-loaded broadcast read,
     * and which onDestroy checks.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by onStartCommand and read on the worker thread; it is not reset
     * afterwards, so later requests to this instance see it as cancelled.
     */
    private volatile boolean cancelled;                         
    /**
     * Volatile because onStartCommand and onDestroy flag it from the main thread while the worker
     * thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;            
    private volatile Playlist.PlaylistBuilder expander;         

    /**
     * Obtained in onCreate, so nothing may broadcast before the service is created.
     */
    private LocalBroadcastManager localBroadcastManager;    

    
    /**
     * The name passed to super labels the worker thread.
     */
    public Audio399098_PlaylistManager() {
        super("Audio399098_PlaylistManager");
    }

    
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio399098_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means a cached file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    
    // Loads the playlist file; a non-positive max age accepts a file of any age.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The status stays UNKNOWN, and the result stays null, if an exception is caught before
        // either is set.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age measures how old the file's
                // timestamp was when loading began.
                long now = System.currentTimeMillis();
                loader.readFrom(this, filename);
                // A cancelled read returns null without setting a status, so the previous status
                // stays in place. A failed read sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) 
                {
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                else {
                    // Example: with a max age of 86400000 and a timestamp two days old, the age is
                    // 172800000, which exceeds the limit, so the result is STALE; a negative age
                    // means the timestamp lies in the future and is also treated as stale.
                    long age = now - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        status = PlaylistStatus.STALE;
                        updateStatus(status);
                        return null;
                    }
                    // FRESH is set only after the build returns; a runtime exception in the build
                    // leaves the status at LOADING.
                    playlist = loader.buildPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    updateStatus(status);
                    
                    // The audio service hears about the playlist before the caller stores it in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }

            }
            catch (FileNotFoundException fnfe) 
            {
                // A missing file is reported as NOT_FOUND and not as a loading error, so listeners
                // can tell the two apart.
                status = PlaylistStatus.NOT_FOUND;
                updateStatus(status);
            }
            catch (IOException ioe) 
            {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                updateStatus(status);
            }
        }
        return playlist;
    }

    
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        PlaylistStatus newStatus;
        final SharedPreferences data = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if ((data != null) && data.contains("STATUS")) {
            String tmp = data.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            newStatus = PlaylistStatus.valueOf(tmp);
        }
        else {
            newStatus = status;
        }
        return newStatus;
    }

    
    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    
    // Expanding counts as loading as well.
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        final boolean isLoading = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return isLoading;
    }

    
    // Expanding counts as saving as well.
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        final boolean isSaving = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return isSaving;
    }

    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        final boolean isExpanding = (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails at once with ERROR_SAVING, and no file is written.
        if ((playlist == null) 
            || (filename == null)
            || ("".equals(filename))) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // The loader is wrapped around the playlist being written and stored in the field, so a
        // cancel intent or onDestroy can see it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.writeTo(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                // SAVED is persisted before listeners are told, so a receiver that calls
                // readStatus already sees it.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio399098_PlaylistManager.EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    
    // Keeps the status in memory and persists it for readStatus().
    private void updateStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it right after this call.
        this.status = status;
        final SharedPreferences data = this.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (data != null) {
            final SharedPreferences.Editor dataEditor = data.edit();
            if (dataEditor != null) {
                dataEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call on another thread sees the new
                // value once this returns.
                dataEditor.commit();
            }
        }
    }

    
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call updateStatus before this to report
        // the right cause.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before onHandleIntent runs, since every result path broadcasts through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        
        // A loader used for saving is left alone, so a write already under way is not marked
        // cancelled when the service stops.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
            && (loader.isStarted() || loader.isInProgress())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is running or still pending is cancelled; one that has finished
        // keeps its state.
        if ((expander != null)
            && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A redelivered or empty start can pass a null intent.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any check, so isLoading() reports true for the whole
            // request, including the failure paths.
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day only when the extra is absent.
            long maxAgeMillis = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS
            );

            if ((filename == null) || ("".equals(filename))) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            
            // Runs synchronously on the worker thread; a cancel intent arriving meanwhile can only
            // flag the loader.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked before the null result, so a cancelled read reports
            // CANCELLED_LOADING and not NOT_LOADED.
            if ((this.cancelled) 
                || ((loader != null) && loader.isCancelled())
                || ((this.expander != null) 
                    && this.expander.isCancelled()
                )
            ) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
        
            // The status extra tells listeners whether the file was stale, missing or unreadable.
            if (playlist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            else if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes the shared source for later EXPAND and SAVE
                // requests.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } 
        else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // Expanding works on the shared playlist, so a LOAD or setCurrentPlaylist must come
            // first.
            Playlist sourcePlaylist = Audio399098_PlaylistManager.loadedPlaylist;
            if (sourcePlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = sourcePlaylist.id;
            
            // Each resource id defaults to 0 when absent; getStringArray throws
            // Resources.NotFoundException for an id that is not valid, so callers must supply all
            // four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test and then fails inside savePlaylist with
            // ERROR_SAVING; only an empty string skips the save entirely.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            
            Playlist expandedPlaylist = null;
            // A cancel that arrived before expansion began stops it without touching resources.
            if (this.cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, sourcePlaylist.id);
                return;
            }
            else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    
                    // The new builder keeps the source playlist's id and title, so listeners still
                    // find the playlist under the same id.
                    expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Metadata is copied from the source, so the expanded playlist differs
                        // only in the tracks that are added.
                        expander.description = sourcePlaylist.description;
                        expander.coverImage = sourcePlaylist.coverImage;
                        expander.author = sourcePlaylist.author;
                        expander.lastModified = sourcePlaylist.lastModified;
                        expander.folder = sourcePlaylist.folder;
                        expander.context = this;
                        // The four arrays go to addTracks together, and the builder has to match
                        // their entries up by position.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during the build wins over any result, so a half-built playlist is never
            // published.
            if ((expander != null) && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, playlistId);
                return;
            }
        
            if (expandedPlaylist != null) {
                // EXPANDED is set before the audio service and listeners are told.
                updateStatus(PlaylistStatus.EXPANDED);

                
                AudioService.onPlaylistExpanded(expandedPlaylist);
            
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the shared one, so a later SAVE writes the
                // expanded version.
                loadedPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Saving runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                // first and then PLAYLIST_SAVED or ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again once its checks pass, so this earlier write only
            // covers the gap until then.
            updateStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is shared at the moment, which may have been set by
            // setCurrentPlaylist and not by a load.
            savePlaylist(loadedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which lets a cancel
        // reach work that is already running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first, so the worker sees it even if the loader or expander has
                // not been created yet.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once the queue empties, and onDestroy then cancels any
                // loader or expander that is still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

}
