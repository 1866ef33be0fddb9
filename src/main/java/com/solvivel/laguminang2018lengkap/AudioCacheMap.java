/*
 * Keeps the per-uri cache records of one cache file in insertion order and converts them to and
 * from JSON. Getters and the record creator item() hold the map's lock, while the setters change
 * the fetched record's volatile fields outside it; setStatus also tells the status listener.
 * fromJson is used by the loader and updater, toJson by the saver and updater.
 */
package com.solvivel.laguminang2018lengkap;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tracks of one cache file by uri. Downloads go to the app's folder on external storage.
 * Every status change goes to the status listener.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String fromUri, String paths, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheListener.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores a NONE record on first use, so a setter on an unknown uri adds an entry
     * that hasItem then sees.
     */
    private synchronized CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Takes in the other map's items; this map's own entries win. */
    synchronized void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map's records go in as the same CacheItem objects, not copies, so later
        // changes through either map show in both; e.g. this has A, other has A and B, and only B
        // is added.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    void setStatus(String fromUri, CacheItem.CacheState state) {
        item(fromUri).state = state;
        // The volatile listener is read once into a local so it cannot turn null between the check
        // and the call, which runs on the caller's thread.
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    void setPlaybackPosition(String fromUri, int position) {
        item(fromUri).playbackPosition = position;
    }

    /** Downloaded, with its file in place. */
    synchronized boolean isInCache(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The file check goes to the file system on each call, so a downloaded record whose file
        // was deleted counts as not cached.
        return item != null && item.downloaded && item.localFile != null && new File(item.localFile).exists();
    }

    synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.localFile : null;
    }

    void setPath(String fromUri, String path) {
        item(fromUri).localFile = path;
    }

    /** A file in the cache folder named after the uri's hash, keeping its extension. */
    String makePath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        name = query >= 0 ? name.substring(0, query) : name;
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return getDirectory() + File.separator + Integer.toHexString(fromUri.hashCode()) + extension;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.solvivel.laguminang2018lengkap/cache/audio").getPath();
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unknown uris get the shared empty record, which is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The map as a cache file's JSON: uri, state, downloaded, local file and playback position. */
    synchronized String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            // Progress is not written and reads back as zero; a null localFile drops its key,
            // since JSONObject.put removes a key given null, and fromJson's null default restores
            // it.
            value.put("state", item.state.name());
            value.put("downloaded", item.downloaded);
            value.put("localFile", item.localFile);
            value.put("playbackPosition", item.playbackPosition);
            object.put(entry.getKey(), value);
        }
        return object.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject object = new JSONObject(json);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject value = object.getJSONObject(uri);
            CacheItem item = map.item(uri);
            // A missing state becomes NONE, but an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.state = CacheItem.CacheState.valueOf(value.optString("state", CacheItem.CacheState.NONE.name()));
            item.downloaded = value.optBoolean("downloaded");
            item.localFile = value.optString("localFile", null);
            item.playbackPosition = value.optInt("playbackPosition");
        }
        return map;
    }
}
