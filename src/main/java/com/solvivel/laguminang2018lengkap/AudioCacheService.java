package com.solvivel.laguminang2018lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hub for one audio file's cache. It keeps the current AudioCacheMap and starts the loader, saver,
 * downloader and updater services. It follows their progress through local broadcasts and
 * re-broadcasts the results as AudioCache.broadcast.* actions. Maps are shared through the static
 * registry, so they can outlive one instance of this service.
 */
public class AudioCacheService extends Service
    implements AudioCacheListener
{
    /// In memory cached path maps
    // this is a static variable so that it persists between service instances
    private static Map<String, AudioCacheMap> cacheMaps;

    /// Late initialized local broadcast manager
    LocalBroadcastManager localBroadcastManager;

    /// Status update listener
    private AudioCacheListener.StatusListener listener;

    /// Current audio file name
    private String currentFileName = "";

    /// Name of file that is hanging out in the background waiting to be loaded
    private String queuedFileName = "";

    /// Name of file currently loading
    private String loadingFileName;

    /// Name of file currently saving
    private String savingFileName;

    /// Time when the Saver last finished saving (ms)
    private long lastSaveTime;

    /// Time when the AudioCacheMap was last changed (ms)
    private long lastChangeTime;

    /// Keep track of pending files
    private Set<String> pendingDownloads;

    /// Active downloads
    private int activeDownloads;

    /// Notification manager
    private NotificationManager notificationManager;

    /// Notification builder
    private NotificationCompat.Builder notificationBuilder;

    // Worker receiver instances
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Reports the result of deleting cached files from the cache map.
     */
    AudioCacheMap.DeleteListener mapListener =
        new AudioCacheMap.DeleteListener() {
            // On failure the message names the paths, and the error broadcast is keyed by the URI.
            @Override
            public void onDeleted(final String fromUri, final String paths, boolean success)
            {
                if (success)
                {
                    broadcastDeleted(fromUri, paths);
                }
                else
                {
                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, paths));
                }
            }
        };

    // Current audio map to hold the data available for this song
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Register a cache with a file name
     */
    public static void registerCache(String fileName, AudioCacheMap map)
    {
        // Null or empty names are ignored, and a null map removes the entry. The registry is
        // static, so entries survive between service instances.
        if (fileName == null || fileName.length() == 0)
            return;

        // Init the static map instance if needed
        if (cacheMaps == null)
        {
            // ConcurrentHashMap rejects null keys and values. The checks above and the remove
            // branch keep both out.
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null)
        {
            if (map != null)
                cacheMaps.put(fileName, map);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Get a cache by file name
     */
    public static AudioCacheMap getCache(String fileName)
    {
        // This returns null for a null or empty name, or before anything has been registered.
        if (fileName == null || fileName.length() == 0)
            return null;
        if (cacheMaps == null)
            return null;

        return cacheMaps.get(fileName);
    }

    /**
     * Start saving the cache if there are any changes
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            // Start the saver
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Mark a file as not found
     */
    private static void markNotFound(Context context, String fileName)
    {
        // This writes "notfound_" + name, the same key prefetch reads. Nothing in this class
        // resets it. apply() writes in the background and reports no failure.
        if (fileName == null || fileName.length() == 0)
            return;

        SharedPreferences prefs =
            context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        String notFoundKey = "notfound_" + fileName;
        editor.putBoolean(notFoundKey, true);

        editor.apply();
    }

    /**
     * Activate cache saver if needed
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName == null || fileName.length() == 0)
            return;
        if (cacheMap == null)
            return;
        // Only one save per file name is in flight. A second request while it runs is dropped, not
        // queued. savingFileName is cleared by the saver receiver on SAVED, CANCELLED or ERROR,
        // and in onCreate and onDestroy.
        if (fileName.equals(savingFileName))
            return;

        // Start the saver
        Intent saver = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map must be registered under that
        // name before the saver starts.
        registerCache(fileName, cacheMap);
        saver.putExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME", fileName);
        // This is set before the start, so a repeat call arriving before the saver's broadcast
        // returns at the check above.
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Set the current file
     */
    private void setCurrentFile(String fileName, boolean merge)
    {
        // Fetch the default audio map instance to use for this file
        AudioCacheMap cacheMap = getCache(fileName);
        // With no registered map, an empty map becomes current at once and is registered for the
        // loader to find. When the loader's LOADED broadcast comes back for this name, this method
        // runs again with merge set. If the registered map is still the same object, the identity
        // check skips the merge.
        if (cacheMap == null)
        {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusListener = statusListener;

            // Needs to go in memory now so the loader has
            // a map to refer to.
            registerCache(fileName, this.cacheMap);

            // Start the loader now so when it's done
            // the cache map will have the correct state.
            startLoader(fileName);
        }
        else
        {
            // Set as current cache map
            cacheMap.deleteListener = mapListener;
            // Listeners are re-attached on every switch because maps from the static registry may
            // have had them cleared by an earlier instance's onDestroy.
            cacheMap.statusListener = statusListener;

            // Other cache exists so merge prior file into it unless
            // explicitly told to do otherwise.
            if (merge)
            {
                // The identity check keeps a map from being merged into itself.
                if (this.cacheMap != null && cacheMap != this.cacheMap)
                {
                    cacheMap.merge(this.cacheMap);
                }
            }

            // Replace service's cache held in memory with
            // this instance
            this.cacheMap = cacheMap;
        }

        // Set the current file
        currentFileName = fileName;
    }

    /**
     * Check if audio map has changed since save.
     */
    private boolean hasChanged()
    {
        // Strictly greater, so a change and a save in the same millisecond count as saved.
        // Example: change at 1000 and save at 1500 gives false; another change at 1600 gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Start the loader if needed
     */
    public final void prefetch(String fileName)
    {
        // fileName must not be null. The loader is started with MERGE_AND_DELETE, and its result
        // is handled by the first branch of the loader receiver. loadingFileName is not set here,
        // so a regular load of the same name is not blocked.
        if (fileName.length() > 0)
        {
            // Check preferences if filename has been marked not found
            boolean notFound = false;
            SharedPreferences prefs =
                getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                String notFoundKey = "notfound_" + fileName;
                notFound = prefs.getBoolean(notFoundKey, false);
            }

            // Don't prefetch the filename if it's already loaded, or if
            // the preferences say it isn't found.
            if (!notFound && !fileName.equals(currentFileName))
            {
                // Merge this with the current file cache and delete it
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME", fileName);
                loader.putExtra("com.solvivel.laguminang2018lengkap.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    /**
     * Get the notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // One builder is shared by every notification. Content text and progress set on it persist
        // until overwritten; download() resets the text to "" but leaves the progress bar as it
        // was.
        if (notificationBuilder == null)
        {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),
                                          "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Start saving the cache file associated with the given filename
     */
    private void saveToCache(String fileName)
    {
        // Another file's name saves the map registered under that name, if any.
        startSaver(fileName, fileName != null && !fileName.equals(currentFileName) ? getCache(fileName) : cacheMap);
    }

    /**
     * Add a URI to the list of pending downloads
     */
    private void addPending(String fromUri)
    {
        // This is a set, so adding a URI that is already pending changes nothing.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    // AudioCacheListener implementation

    /**
     * Set the loading status on a cache item and broadcast changes
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(fromUri, state);
        }
    }

    /**
     * Set the loading progress on a cache item and broadcast changes
     */
    public final void setCacheProgress(String fromUri, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Set the downloaded state of a cache item and broadcast changes
     */
    public final void setItemDownloaded(String fromUri, boolean downloaded)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Download the specified file and mark when done.
     * The startup is asynchronous
     */
    public final boolean download(String fromUri, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayIntent)
    {
        // If the URI is already queued then ignore this request
        if (isPending(fromUri))
            return true;

        // Set in notification text what's being download
        Notification waitingForQueue =
            getNotificationBuilder()
            .setContentText("")
            .build();

        // Map must exist to download things
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // Don't do anything if file is already downloaded
        // and the caller doesn't want a redownload.
        if (!overwrite && cacheMap.isInCache(fromUri))
        {
            String toPath = cacheMap.getPath(fromUri);
            // A map entry whose file is gone from disk falls through and is downloaded again.
            if (new File(toPath).exists())
            {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                // Re-broadcast that the file is loaded so
                // the UI knows the path.
                Intent loaded = new Intent();
                loaded.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                loaded.putExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI", fromUri);
                loaded.putExtra("com.solvivel.laguminang2018lengkap.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(loaded);
                return true;
            }
        }

        if (!CachePolicy.isCacheAvailable())
            return false;

        // QUEUED is one of the two states cancelDownload accepts, so a download can be cancelled
        // before the downloader reports DOWNLOADING.
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Ensure that the path exists
        new File(cacheMap.getDirectory()).mkdirs();
        // The path is made by the map and stored before the intent is built. TO_PATH below reads
        // it back from the map.
        String toPath = cacheMap.makePath(fromUri);
        cacheMap.setPath(fromUri, toPath);

        // Start the downloader
        Intent downloader =
            new Intent(this, FileDownloader.class);
        downloader.putExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI", fromUri);
        downloader.putExtra("com.solvivel.laguminang2018lengkap.extra.TO_PATH", cacheMap.getPath(fromUri));
        downloader.putExtra("com.solvivel.laguminang2018lengkap.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY", autoplay);
        // The file name travels with the download and comes back in every downloader broadcast.
        // The receiver uses it to tell whether the result belongs to the current file.
        downloader.putExtra("com.solvivel.laguminang2018lengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloader.putExtra("com.solvivel.laguminang2018lengkap.extra.TIMESTAMP",
                            System.currentTimeMillis());
        if (autoplayIntent != null)
        {
            downloader.putExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The downloader is never told to overwrite
        downloader.putExtra("com.solvivel.laguminang2018lengkap.extra.OVERWRITE", false);

        // Reject HTML responses, such as error pages
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        downloader.putStringArrayListExtra("com.solvivel.laguminang2018lengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        // Foreground notification for the download that starts now
        activeDownloads++;
        // Each download that is started raises activeDownloads. The receivers lower it when a
        // pending URI finishes, is cancelled or fails, and at 0 they save the map and remove the
        // notification. Example: two downloads give 2. When the first ends the count is 1 and the
        // notification stays; when the second ends it is 0.
        startForeground(R.id.audio_download_notification, waitingForQueue);

        // The URI is marked pending only after the downloader is started. From then on, isPending
        // at the top rejects repeat requests until a receiver removes the URI.
        startService(downloader);

        // Mark this file as queued
        addPending(fromUri);

        return true;
    }

    /**
     * Enqueue download of the specified file
     */
    public final boolean enqueueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Cancel download of the specified file
     */
    public final void cancelDownload(String fromUri)
    {
        // Only QUEUED or DOWNLOADING items are cancelled; other states are a no-op. The result
        // arrives later as the downloader's CANCELLED broadcast.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheItem.CacheState state = cacheMap.getStatus(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("com.solvivel.laguminang2018lengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI", fromUri);
            intent.putExtra("com.solvivel.laguminang2018lengkap.extra.TIMESTAMP",
                            System.currentTimeMillis());
            intent.putExtra("com.solvivel.laguminang2018lengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Delete the cached file which matches the given URI
     * The operation is asynchronous
     */
    public final boolean deleteCached(String fromUri)
    {
        // This returns false when there is no map, the URI is empty, the cache is unavailable or
        // the URI is not cached. Otherwise it returns true, even if a later delete fails; that
        // outcome is reported by a DELETED or ERROR broadcast.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if (!CachePolicy.isCacheAvailable() || !cacheMap.isInCache(fromUri))
        {
            return false;
        }

        final String path = cacheMap.getPath(fromUri);
        final String uri = fromUri;
        // A cached entry with no path returns true and is left untouched.
        if (path == null || path.length() <= 0)
        {
            return true;
        }

        // If the file is already gone, only the map is reset, and no DELETED broadcast is sent.
        if (!new File(path).exists())
        {
            // remove from map
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
        }

        // Deletion runs in the background. The callback updates the map that held the file, which
        // stays in the registry when this service is destroyed first.
        final AudioCacheMap map = cacheMap;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                if (success)
                {
                    // remove from map
                    map.setDownloaded(uri, false);
                    map.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastDeleted(uri, path);
                }
                else
                {
                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);

        return true;
    }

    /**
     * Get a cache item
     */
    public final CacheItem getItem(String fromUri)
    {
        // Without a map this returns CacheItem.empty(), not null.
        if (cacheMap != null)
        {
            return cacheMap.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    /**
     * Check if the specified URI has been downloaded.
     */
    public final boolean isDownloaded(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.hasItem(fromUri);
        return false;
    }

    /**
     * Synchronous check if the specified URI is in the cache.
     */
    public final boolean isInCache(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.isInCache(fromUri);
        return false;
    }

    /**
     * Store the playback position (ms) of the requested URI cache item
     */
    public final void setPlaybackPosition(String fromUri, int position)
    {
        if (cacheMap != null)
            cacheMap.setPlaybackPosition(fromUri, position);
    }

    /**
     * The downloaded file of a URI in any registered cache, or null
     */
    public static String getCachedFile(String fromUri)
    {
        if (cacheMaps == null || fromUri == null)
            return null;
        for (AudioCacheMap map : cacheMaps.values())
        {
            if (map.isInCache(fromUri))
                return map.getPath(fromUri);
        }
        return null;
    }

    /**
     * Get the path for the requested URI cache item
     */
    public final String getCachePath(String fromUri)
    {
        // Without a map this returns "", not null.
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);
        return "";
    }

    // Broadcast methods

    /**
     * Broadcast generic AudioCache error
     */
    final void broadcastError()
    {
        // Send error broadcast
        Intent err = new Intent();
        err.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.ERROR");
        err.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks the error as not tied to any file.
        err.putExtra("com.solvivel.laguminang2018lengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(err);
    }

    /**
     * Broadcast AudioCache error for a file
     */
    final void broadcastErrorFor(String fileName, String message)
    {
        // Send error broadcast
        Intent err = new Intent();
        err.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.ERROR");
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra("com.solvivel.laguminang2018lengkap.extra.ERROR_MESSAGE", message);
        err.putExtra("com.solvivel.laguminang2018lengkap.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(err);
    }

    /**
     * Broadcast loaded event for the given file
     */
    final void broadcastLoaded(String fileName)
    {
        // Send loaded broadcast
        Intent loaded = new Intent();
        loaded.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loaded);
    }

    /**
     * Broadcast cancelled event for the given file
     */
    final void broadcastCancelled(String fileName)
    {
        // Send cancelled broadcast
        Intent cancelled = new Intent();
        cancelled.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Broadcast download event
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Send local broadcast about download
        Intent downloaded = new Intent();
        downloaded.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.solvivel.laguminang2018lengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Broadcast delete event
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        // Send local broadcast about deletion
        Intent deleted = new Intent();
        deleted.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI", fromUri);
        deleted.putExtra("com.solvivel.laguminang2018lengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deleted);
    }

    /**
     * Set the current audio file
     */
    public final void switchFile(String fileName)
    {
        // fileName must not be null, because length() is called on it directly. An empty name is
        // ignored.
        if (fileName.length() <= 0)
        {
            return;
        }

        if (cacheMap != null)
        {
            // Only switch files if the file name changed
            if (fileName.equals(currentFileName))
            {
                return;
            }

            // Without a prior file name, merge the current map into the new file
            if (currentFileName == null || currentFileName.length() <= 0)
            {
                setCurrentFile(fileName, true);
                return;
            }

            // Keep the prior file's map in memory and save it
            registerCache(currentFileName, cacheMap);
            // This runs before setCurrentFile, so saveToCache still sees the prior file's map in
            // this.cacheMap.
            saveToCache(currentFileName);
        }

        setCurrentFile(fileName, false);
    }

    // Service methods

    /**
     * Checks if a URI is in the queue
     */
    final boolean isPending(final String uri)
    {
        // This is null-safe for both the set and the URI.
        return pendingDownloads != null &&
            uri != null &&
            pendingDownloads.contains(uri);
    }

    /**
     * Return binder object
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Initialize context helper class
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create the notification channel where needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26 on. The id "audio_cache" must match the
            // one given to the builder in getNotificationBuilder.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel =
                new NotificationChannel("audio_cache", name,
                                        NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Initialize cache map if necessary
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // statusListener is declared after cacheMap, so it is still null when the field
        // initializer builds the map. It can only be attached here, once all field initializers
        // have run.
        cacheMap.statusListener = statusListener;

        // Register for downloading broadcasts if needed
        if (downloaderReceiver == null) {
            IntentFilter getAudio = new IntentFilter("com.solvivel.laguminang2018lengkap.FileDownloader.broadcast.DOWNLOADED");
            getAudio.addAction("com.solvivel.laguminang2018lengkap.FileDownloader.broadcast.DOWNLOADING");
            getAudio.addAction("com.solvivel.laguminang2018lengkap.FileDownloader.broadcast.PROGRESS");
            getAudio.addAction("com.solvivel.laguminang2018lengkap.FileDownloader.broadcast.CANCELLED");
            getAudio.addAction("com.solvivel.laguminang2018lengkap.FileDownloader.broadcast.ERROR");
            getAudio.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, getAudio);
        }

        // Saver broadcasts
        if (saverReceiver == null) {
            IntentFilter saved = new IntentFilter("com.solvivel.laguminang2018lengkap.AudioCacheSaver.broadcast.SAVED");
            saved.addAction("com.solvivel.laguminang2018lengkap.AudioCacheSaver.broadcast.CANCELLED");
            saved.addAction("com.solvivel.laguminang2018lengkap.AudioCacheSaver.broadcast.ERROR");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saved);
                savingFileName = "";
            }
        }

        // Loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaded = new IntentFilter("com.solvivel.laguminang2018lengkap.AudioCacheLoader.broadcast.LOADED");
            loaded.addAction("com.solvivel.laguminang2018lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaded.addAction("com.solvivel.laguminang2018lengkap.AudioCacheLoader.broadcast.CANCELLED");
            loaded.addAction("com.solvivel.laguminang2018lengkap.AudioCacheLoader.broadcast.ERROR");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaded);
                loadingFileName = "";
            }
        }

        // Updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter updaterSaved = new IntentFilter("com.solvivel.laguminang2018lengkap.AudioCacheUpdater.broadcast.SAVED");
            updaterSaved.addAction("com.solvivel.laguminang2018lengkap.AudioCacheUpdater.broadcast.CANCELLED");
            updaterSaved.addAction("com.solvivel.laguminang2018lengkap.AudioCacheUpdater.broadcast.ERROR");
            updaterSaved.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterSaved);
            }
        }
    }

    /**
     * Cleanup context helper class
     */
    @Override
    public void onDestroy()
    {
        // Remove receiver for downloading broadcasts
        if (downloaderReceiver != null)
        {
            // Receivers are removed before the final save. The saver's SAVED broadcast then no
            // longer reaches this instance, so that save never updates lastSaveTime here.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Saver
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // Loader
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Updater
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Try to save one last time on destroy in case there
        // are any bits and pieces to take care of.
        saveIfChanged();

        // Cleanup references
        if (cacheMap != null)
        {
            // The final save above must start while cacheMap is still set. The map stays in the
            // static registry, so its listeners are cleared to stop it calling into this destroyed
            // instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Handle initialization calls
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With START_NOT_STICKY the system does not recreate this service after the process is
        // killed unless start requests are pending. A new instance starts with no pending
        // downloads and counter 0.
        final String action = intent.getAction();

        if (action.equals("com.solvivel.laguminang2018lengkap.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.solvivel.laguminang2018lengkap.AudioCache.action.SAVE_CACHE"))
        {
            // Save in-memory cache to disk
            String intentFileName = intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME");
            // Without a FILENAME extra, the current file name is used.
            if ((intentFileName == null || intentFileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
            {
                intentFileName = currentFileName;
            }
            final String fileName = intentFileName;
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // hasChanged is true.
            if (!intent.getBooleanExtra("com.solvivel.laguminang2018lengkap.extra.ONLY_IF_CHANGED", false) ||
                hasChanged())
            {
                // Start up the cache saver if needed
                saveToCache(fileName);
            }
        }
        else if (action.equals("com.solvivel.laguminang2018lengkap.AudioCache.action.LOAD_CACHE"))
        {
            // Load in-memory cache from disk
            String intentFileName = intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME");
            if ((intentFileName == null || intentFileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
            {
                intentFileName = currentFileName;
            }

            startLoader(intentFileName);
        }
        else if (action.equals("com.solvivel.laguminang2018lengkap.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.solvivel.laguminang2018lengkap.AudioCache.action.DOWNLOAD"))
        {
            // Start downloader to download and cache the given audio file
            final String fromUri = intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.solvivel.laguminang2018lengkap.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.solvivel.laguminang2018lengkap.AudioCache.action.DELETE"))
        {
            // Delete the cached file for the given URI
            deleteCached(intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the cache map state changes from internal cache operations.
     */
    AudioCacheListener.StatusListener statusListener =
        new AudioCacheListener.StatusListener() {
            // Every map status change moves lastChangeTime, which is what makes hasChanged true.
            // STATUS carries the enum name, so receivers compare strings.
            @Override
            public void onStatusChanged(final String fromUri, final CacheItem.CacheState state)
            {
                // Track last time this event happened
                lastChangeTime = System.currentTimeMillis();

                // Broadcast the status change
                Intent statusChangeBroadcast = new Intent();
                statusChangeBroadcast.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.STATUS_CHANGE");
                statusChangeBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                statusChangeBroadcast.putExtra("com.solvivel.laguminang2018lengkap.extra.STATUS", state.name());
                statusChangeBroadcast.putExtra("com.solvivel.laguminang2018lengkap.extra.FILE", fromUri);
                localBroadcastManager.sendBroadcast(statusChangeBroadcast);

                // Call the local callback for any class with a direct reference
                // to this service.
                if (listener != null)
                {
                    listener.onStatusChanged(fromUri, state);
                }
            }
        };

    /**
     * Receiver for audio caching
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        /**
         * Set state depending on broadcasts
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String intentAction = intent.getAction();

            if ("com.solvivel.laguminang2018lengkap.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
            {
                boolean mergeSuccess = false;

                final String fileName =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME");

                if (fileName == null || fileName.length() == 0)
                    return;

                // The flag is set only by prefetch. Loads started by startLoader come without it
                // and are applied only if their name is still current, so a load for a file
                // already switched away from is dropped.
                if (intent.getBooleanExtra("com.solvivel.laguminang2018lengkap.extra.MERGE_AND_DELETE", false))
                {
                    // Merge file if it isn't the current one
                    if (fileName.length() > 0 && !fileName.equals(currentFileName))
                    {
                        // Merge loaded audio cache into in memory audio cache
                        final AudioCacheMap map = getCache(fileName);
                        if (map != null)
                        {
                            if (map != null)
                            {
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;

                                if (map != cacheMap)
                                {
                                    if (cacheMap != null)
                                    {
                                        // merge is called on the loaded map with the current map
                                        // as its argument. The loaded map object is the one kept,
                                        // and it is re-registered under the current file name.
                                        map.merge(cacheMap);
                                    }
                                }

                                // The merged map becomes the current one
                                cacheMap = map;

                                // Register the merged map under the current file name
                                registerCache(currentFileName, cacheMap);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            final File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();

                            // Delete the file asynchronously
                            if (file.exists())
                            {
                                new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted)
                                        {
                                            // Result is ignored
                                        }
                                    }).execute(path);
                            }

                            // Marking the merged name not found stops prefetch from loading it
                            // again. The file itself is deleted just above, and the delete result
                            // is not checked.
                            markNotFound(AudioCacheService.this, fileName);

                            // Drop the merged file's cache map
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                            {
                                // fileName never equals currentFileName here (checked above). So
                                // this drops only the prefetched entry, not the map just
                                // registered under the current name.
                                cacheMaps.remove(fileName);
                            }

                            mergeSuccess = true;
                        }
                    }

                    // This makes hasChanged true, so the merged map is written out under the
                    // current name on the next saveIfChanged.
                    if (mergeSuccess)
                    {
                        // Track last time this event happened
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                    }
                }
                else if (fileName.equals(currentFileName))
                {
                    // Set the current audio cache to be the fetched cache.
                    setCurrentFile(fileName, true);

                    if (fileName.equals(queuedFileName))
                    {
                        queuedFileName = "";
                    }

                    // Mark time this event occurred
                    lastChangeTime = System.currentTimeMillis();

                    // Broadcast loaded
                    broadcastLoaded(fileName);

                    loadingFileName = "";
                }
            }
            else if ("com.solvivel.laguminang2018lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
            {
                final String fileName =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME");

                // Only startLoader sets loadingFileName; prefetch never does. Cancels from
                // prefetch loads therefore match nothing and are ignored.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.solvivel.laguminang2018lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
            {
                final String fileName =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME");

                if (intent
                    .getBooleanExtra("com.solvivel.laguminang2018lengkap.extra.MERGE_AND_DELETE",
                                     false))
                {
                    // If through merging, then mark the file name as not found
                    // in the shared preferences so it doesn't keep getting
                    // prefetched.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    // For a load started by startLoader, a missing cache file is reported as the
                    // generic error with an empty FILE extra.
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.solvivel.laguminang2018lengkap.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
            {
                final String fileName =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME");

                // Errors from prefetch loads (MERGE_AND_DELETE set) are ignored.
                if (!intent.getBooleanExtra("com.solvivel.laguminang2018lengkap.extra.MERGE_AND_DELETE",
                                            false))
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache saver
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        /**
         * Set state depending on broadcasts
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String intentAction = intent.getAction();

            if ("com.solvivel.laguminang2018lengkap.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
            {
                final String fileName =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME");

                // lastSaveTime is updated only on SAVED. After CANCELLED or ERROR, hasChanged
                // stays true, so the next saveIfChanged starts another save. Broadcasts for a name
                // other than savingFileName are ignored.
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Now only reset the time so that redundant saves don't occur
                    lastSaveTime = System.currentTimeMillis();

                    // Send local broadcast with name base in extra
                    Intent saved = new Intent();
                    saved.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFileName = "";

                    // Start the loader if it's waiting
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // A queued load starts only after the save has ended, whatever the
                        // outcome. The same step appears in all three branches.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.solvivel.laguminang2018lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
            {
                final String fileName =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // Start the loader if it's waiting
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.solvivel.laguminang2018lengkap.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
            {
                final String fileName =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    // Start the loader if it's waiting
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    };

    /**
     * Start loader unless it is already loading this file
     */
    final void startLoader(final String fileName)
    {
        if (fileName == null || fileName.length() == 0)
            return;
        // This guards against starting a second loader for the same name while one is running. The
        // guard only clears when a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast for that
        // name arrives.
        if (fileName.equals(loadingFileName))
            return;

        // Start the loader
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.solvivel.laguminang2018lengkap.extra.FILENAME", fileName);
        // This is set before startService so that a repeat call returns early at the guard.
        loadingFileName = fileName;
        startService(loader);

        // The queued file is now being loaded
        if (fileName.equals(queuedFileName))
        {
            // Clearing this keeps the saver receiver from starting the same queued load a second
            // time.
            queuedFileName = "";
        }
    }

    /**
     * Receiver for cache updater
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        /**
         * Set state depending on broadcasts
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The updater records downloads in cache files other than the current one. KEY holds
            // the URI and PATH the output path.
            final String intentAction = intent.getAction();

            if ("com.solvivel.laguminang2018lengkap.AudioCacheUpdater.broadcast.SAVED".equals(intentAction))
            {
                final String fromUri =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.KEY");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                final String outPath =
                        intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.PATH");

                // Start autoplay if intended
                if (intent.getBooleanExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY", false))
                {
                    PendingIntent playIntent =
                        intent.getParcelableExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY_INTENT");

                    // Download was a success, play if we were asked to
                    if (playIntent != null)
                    {
                        try
                        {
                            playIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // Something bad happened, but it can't be handled
                        }
                    }
                }

                // If the downloader receiver already handled this URI because the current map had
                // it, the URI is no longer pending. In that case only the DOWNLOADED broadcast is
                // sent, and the counter is not lowered twice.
                if (isPending(fromUri))
                {
                    // Remove from pending list
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);

                        // Reduce memory use if no more entries
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Send local broadcast about download
                    broadcastDownloaded(fromUri, outPath);

                    // Stop foreground process if all pending items accounted for
                    activeDownloads--;
                    // Going below 0 is clamped. In all receivers, reaching 0 saves a changed map
                    // and removes the notification.
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        // Save the cache map if it changed
                        saveIfChanged();

                        // Remove notification
                        stopForeground(true);
                    }
                }
                else
                {
                    // Send local broadcast about download
                    broadcastDownloaded(fromUri, outPath);
                }
            }
            else if ("com.solvivel.laguminang2018lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction))
            {
                final String fromUri =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.KEY");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!isPending(fromUri))
                    return;

                // Remove from pending list
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);

                    // Reduce memory use if no more entries
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }

                // Stop foreground process if all pending items accounted for
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;

                    // Save the cache map if it changed
                    saveIfChanged();

                    // Remove notification
                    stopForeground(true);
                }
            }
            else if ("com.solvivel.laguminang2018lengkap.AudioCacheUpdater.broadcast.ERROR".equals(intentAction))
            {
                final String fromUri =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.KEY");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!isPending(fromUri))
                    return;

                // Remove from pending list
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);

                    // Reduce memory use if no more entries
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }

                // Stop foreground process if all pending items accounted for
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;

                    // Save the cache map if it changed
                    saveIfChanged();

                    // Remove notification
                    stopForeground(true);
                }
            }
        }
    };

    /**
     * Receiver for downloading audio
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        /**
         * Respond to intent broadcast
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Downloader broadcasts are acted on when they belong to the current file, or when the
            // current map already knows the URI.
            String intentAction = intent.getAction();

            // Compute if the audio caching filename is the same
            // as the current audio caching filename.
            final String intentFileName =
                intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.AUDIO_CACHE_FILENAME");

            // This compares against currentFileName as it is when the broadcast arrives. If
            // switchFile ran between queueing and arrival, the result no longer counts as current.
            // It is then applied only if the current map already has the URI, and it is handed to
            // the updater for the file it was started for.
            final boolean intentForCurrentCache =
                intentFileName != null && intentFileName.equals(currentFileName);

            if ("com.solvivel.laguminang2018lengkap.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
            {
                String fromUri =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Ignore downloads that aren't for the current cache
                // unless the current map knows about the file.
                if (!intentForCurrentCache && !cacheMap.hasItem(fromUri))
                    return;

                String outPath =
                        intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.TO_PATH");

                // Map downloading state change for URI
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                // Track the download as pending
                addPending(fromUri);

                // Broadcast about downloading state
                Intent downloaded = new Intent();
                downloaded.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.DOWNLOADING");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                downloaded.putExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI", fromUri);
                downloaded.putExtra("com.solvivel.laguminang2018lengkap.extra.TO_PATH", outPath);
                localBroadcastManager.sendBroadcast(downloaded);
            }

            if ("com.solvivel.laguminang2018lengkap.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
            {
                String fromUri =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Update the map if the download is for the current cache,
                // or the map already knows about it.
                if (intentForCurrentCache || cacheMap.hasItem(fromUri))
                {
                    String outPath =
                            intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.TO_PATH");

                    // Set as downloaded in cache map
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Start Autoplay if intended
                    if (intent.getBooleanExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY", false))
                    {
                        PendingIntent playIntent =
                            intent.getParcelableExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY_INTENT");

                        // Download was a success, play if we were asked to
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Something bad happened, but it can't be handled
                            }
                        }
                    }

                    // This is read before the pending entry is removed below. After the removal
                    // isPending is false, so activeDownloads would never be lowered for this URI
                    // and the foreground notification would stay up.
                    boolean processPendingQueue =
                        intentForCurrentCache || isPending(fromUri);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);

                        // Reduce memory use if no more entries
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Send local broadcast about download
                    broadcastDownloaded(fromUri, outPath);

                    // Stop foreground process if all pending items accounted for
                    if (processPendingQueue)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Save the cache map if it changed
                            saveIfChanged();

                            // Remove notification
                            stopForeground(true);
                        }
                    }
                }

                // Have the updater mark the download in the cache file
                // the download was started for.
                if (!intentForCurrentCache)
                {
                    final String toPath = intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.TO_PATH");
                    if (intentFileName != null && intentFileName.length() > 0 &&
                        fromUri != null && fromUri.length() > 0 &&
                        toPath != null && toPath.length() > 0)
                    {
                        Intent updaterSave =
                            new Intent("com.solvivel.laguminang2018lengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                       getApplicationContext(),
                                       AudioCacheUpdater.class);
                        if (intent != null)
                        {
                            // The broadcast's extras are copied first, so the three puts below
                            // override any same-named keys from the downloader. Everything else
                            // the broadcast carries is passed on as is.
                            updaterSave.putExtras(intent.getExtras());
                        }
                        updaterSave.putExtra("com.solvivel.laguminang2018lengkap.extra.AUDIO_CACHE_FILENAME",
                                             intentFileName);
                        updaterSave.putExtra("com.solvivel.laguminang2018lengkap.extra.KEY", fromUri);
                        updaterSave.putExtra("com.solvivel.laguminang2018lengkap.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterSave);
                    }
                }
            }
            else if ("com.solvivel.laguminang2018lengkap.FileDownloader.broadcast.PROGRESS".equals(intentAction))
            {
                String fromUri =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!intentForCurrentCache && !cacheMap.hasItem(fromUri))
                    return;

                // Both values default to 0 when the extra is missing.
                long progress =
                    intent.getLongExtra("com.solvivel.laguminang2018lengkap.extra.PROGRESS_BYTES", 0);
                long total =
                    intent.getLongExtra("com.solvivel.laguminang2018lengkap.extra.TOTAL_BYTES", 0);

                // String of output file name for use in notification text display
                String outFileName = "";
                String outPath =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.TO_PATH");

                // Extract last component of file path
                if (outPath != null)
                {
                    outFileName = outPath;

                    // This takes the last path component, for example "a/b/song.mp3" gives
                    // "song.mp3". Backslashes are searched only when there is no '/', so "x\y.mp3"
                    // gives "y.mp3".
                    int slash = outFileName.lastIndexOf('/');
                    if (slash < 0)
                        slash = outFileName.lastIndexOf('\\');

                    if (slash >= 0)
                    {
                        outFileName = outFileName.substring(slash + 1);
                    }
                }

                // Set in notification text what's being download
                Notification notification =
                    getNotificationBuilder()
                    .setContentText(outFileName)
                    .setProgress((int) total, (int) progress, false)
                    .build();

                // This uses the same id as startForeground in download(), so it replaces the
                // foreground notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification,
                                           notification);
            }
            else if ("com.solvivel.laguminang2018lengkap.FileDownloader.broadcast.CANCELLED".equals(intentAction))
            {
                String fromUri =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!intentForCurrentCache && !cacheMap.hasItem(fromUri))
                    return;

                // The status is set before the pending check, so the map shows CANCELLED even for
                // downloads this service did not queue.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                // Skip processing if download was not started by this service
                if (!intentForCurrentCache && !isPending(fromUri))
                    return;

                // Remove from pending list
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);

                    // Reduce memory use if no more entries
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }

                // Stop foreground process if all pending items accounted for
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;

                    // Save the cache map if it changed
                    saveIfChanged();

                    // Remove notification
                    stopForeground(true);
                }
            }
            else if ("com.solvivel.laguminang2018lengkap.FileDownloader.broadcast.ERROR".equals(intentAction))
            {
                String fromUri =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!intentForCurrentCache && !cacheMap.hasItem(fromUri))
                    return;

                // As with CANCELLED, the map gets ERROR before the check for whether this service
                // queued the download.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                // Send error broadcast
                String errorFileName =
                    intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.ERROR_MESSAGE");

                // A non-empty ERROR_MESSAGE is sent in the FILE extra. Without one, the generic
                // error with an empty FILE is sent.
                if (errorFileName != null && errorFileName.length() > 0)
                {
                    Intent err = new Intent();
                    err.setAction("com.solvivel.laguminang2018lengkap.AudioCache.broadcast.ERROR");
                    err.addCategory(Intent.CATEGORY_DEFAULT);
                    err.putExtra("com.solvivel.laguminang2018lengkap.extra.FILE", errorFileName);
                    localBroadcastManager.sendBroadcast(err);
                }
                else
                {
                    broadcastError();
                }

                // Skip processing if download was not started by this service
                if (!intentForCurrentCache && !isPending(fromUri))
                    return;

                // Remove from pending list
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);

                    // Reduce memory use if no more entries
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }

                // Stop foreground process if all pending items accounted for
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;

                    // Save the cache map if it changed
                    saveIfChanged();

                    // Remove notification
                    stopForeground(true);
                }
            }
        }
    }
}
