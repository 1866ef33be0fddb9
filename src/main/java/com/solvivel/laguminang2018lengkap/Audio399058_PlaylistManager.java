/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in a private SharedPreferences file, so the static readStatus helpers can report
 * progress to other components. A successfully loaded or expanded playlist is kept in a static
 * field shared with the static getter and setter, and is also handed to AudioService. Cancel
 * requests skip the queue: onStartCommand sets a volatile flag and cancels the live loader and
 * builder, which the worker checks around its long steps.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio399058_PlaylistManager
    extends IntentService {

    /**
     * Action and broadcast names start with the string returned by getActionPrefix; the extra keys
     * below use a different prefix.
     */
    private static final String ACTION_LOAD = "com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.ERROR";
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
     * One day in milliseconds, used when a LOAD intent has no max-age extra; createLoadIntent
     * passes 0 instead, which turns the age check off.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance; LOAD and EXPAND replace it only on success, and
     * SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio399058_PlaylistManager() {
        super("Audio399058_PlaylistManager");
        // Sets only the in-memory status; the stored preference keeps its last written value until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        
        // LOAD
        //
        // Load the specified playlist file into a new playlist then broadcast success loading or 
        // failure loading.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            Playlist playlist = null;

            // Both null and empty names fail here without a load attempt; broadcastError leaves
            // out the filename extra only when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = load(filename, maxAge);
            
                // Bail out with an error broadcast if the loading process was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || 
                    (builder != null && builder.isCancelled())) {
                    // Checked before the null test, so a cancel reports CANCELLED_LOADING rather
                    // than NOT_LOADED even if load still returned a playlist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
        
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so receivers that call getCurrentPlaylist already
                    // see the new playlist.
                    currentPlaylist = playlist;
                    
                    // Send filename, if any, as well as the playlist ID
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Notify the interested components that loading the playlist has failed
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers can tell the cause from the status left by load, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

        // EXPAND
        //
        // Expand the current playlist with items from the specified array resources and, if requested, 
        // save it.
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                
                // Extract resource IDs for new playlist entries
                final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracksArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename gives null, and "".equals(null) is false, so the flag alone
                // decides; savePlaylist then reports ERROR_SAVING for the null name.
                final boolean saveAfterExpansion = (!"".equals(outputFilename) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Report the cancellation if the expansion process was cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
        
                // Build the expanded playlist from the array resources.
                } else if (playlist != null) {
                    Resources resources = getResources();
                    
                    if (resources != null) {
                        // Start from the current playlist's ID and name.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesArrayId);
                            String[] titles = resources.getStringArray(titlesArrayId);
                            String[] descriptions = resources.getStringArray(descsArrayId);
                            String[] trackTypes = resources.getStringArray(tracksArrayId);
                            
                            // Copy the remaining details from the current playlist.
                            builder.author = playlist.author;
                            builder.genre = playlist.genre;
                            builder.description = playlist.description;
                            builder.type = playlist.type;
                            builder.folder = playlist.folder;
                            builder.context = this;
                            
                            // addTracks returns the builder, so the chain ends in build(); a
                            // cancel that arrives during this call is caught just below.
                            expandedPlaylist = builder.
                                addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }
        
                // Checked before the result, so a builder cancel wins over both success and
                // failure.
                if (builder != null && builder.isCancelled()) {
                    // Report the cancellation of the builder.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService receives the expanded playlist before the broadcast is sent and
                    // before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        
                        // Send the playlist ID
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // A failed save here sets ERROR_SAVING after EXPANDED was already broadcast,
                    // so the expansion itself still stands.
                    if (saveAfterExpansion) {
                        savePlaylist(expandedPlaylist, outputFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

        // SAVE
        //
        // Save the current playlist to the specified file.
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and itself rejects a null current playlist or a null
            // or empty filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        // CANCEL
        //
        // Nothing to do here; cancelling is handled in onStartCommand().
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }
    
    /**
     * The status extra reflects whatever was set just before the call; the filename and ID extras
     * are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String id) {
        // Notify the interested components that an operation has failed
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (id != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        
        broadcastManager.sendBroadcast(errIntent);
    }
    
    /**
     * Returns null on cancel, failure, staleness or I/O error. After a cancel the status stays
     * LOADING; a failed read sets ERROR_LOADING.
     */
    private Playlist load(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so a slow read does not count toward the
                // file's age.
                final long then = System.currentTimeMillis();
                loader.readFrom(this, filename);
                
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                // Create a playlist from the loaded file only if its age is within 'maxAge'.
                final long diff = ((then - loader.timestamp));
                // With the default max age, a file stamped two days earlier gives diff 172800000 >
                // 86400000 and is STALE; a timestamp later than then gives a negative diff and is
                // STALE too, and a maxAge of 0 or less skips the check.
                if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                
                // FRESH is set only after a successful build, and AudioService gets the playlist
                // here even though the caller may still discard it after a cancel.
                playlist = loader.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                // Hand off the loaded playlist to the service
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before its superclass IOException; a
                // missing file gives NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing, so a CANCEL during the write marks this
            // loader cancelled, while onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null) {
                try {
                    loader.writeTo(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Send the filename
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    // ==========================================================
    // Cancel
    //
    // Cancel requests are handled here rather than in onHandleIntent(), which
    // processes one Intent at a time, so that they take effect immediately.
    // ==========================================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the worker even
        // while it is busy with an earlier intent.
        String action = null;
        
        if (intent != null) {
            action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the builder is
                    // cancelled through its own method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (builder != null) {
                    builder.cancel();
                }
                
                // The CANCEL intent is still passed to super below and can reach onHandleIntent,
                // where it does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // ==========================================================
    // Status
    // ==========================================================

    // Retrieve the status from the shared
    // preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Same preference file and key as setStatus; with no stored key the result is UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    // Save the status to the shared preferences.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the calling thread, so a readStatus right after
                // it sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ name, so receivers can filter on it.
     */
    public static String getActionPrefix() {
        return "com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // EXPANDING counts as loading here and, in isSaving, as saving too.
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 disables the staleness check in load, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio399058_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ==========================================================
    // Life cycle
    // ==========================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, so every broadcast in this class depends on onCreate having run first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leave a running save alone; otherwise cancel a running loader.
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING the loader is doing the write and is not cancelled;
            // otherwise a loader that has started or is in progress is marked CANCELLED.
            if (loader != null && (loader.isStarted() || loader.isInProgress())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // The builder is cancelled whatever the status is.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        
        super.onDestroy();
    }
}
