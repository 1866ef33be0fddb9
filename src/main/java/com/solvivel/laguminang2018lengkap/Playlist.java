/*
 * Holds an ordered set of AudioItems plus descriptive fields and playback modes, with currentIndex
 * marking the track being played and order holding a permutation of item indices for shuffled
 * play. PlaylistBuilder assembles the items from resource arrays, expanding .m3u playlist files
 * into tracks, and build hands them to the private constructor. PlaylistLoader saves a playlist as
 * JSON and turns a saved file back into a playlist through the same builder. Item access and
 * navigation are synchronized on the playlist, while the mode fields are volatile, so other
 * threads see changes without taking the lock.
 */
package com.solvivel.laguminang2018lengkap;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, shared by a screen, its playlist manager and the audio
 * service. In SHUFFLE mode next and previous follow a shuffled order of the same items.
 */
class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum UpdateMode { AUTOMATIC, MANUAL }

    /** MANUAL for the controls, TRACK_ENDED when the service moves on at the end of a track. */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Descriptive fields, filled by build or by buildPlaylist and saved as they are by writeTo.
     */
    String id;
    String title;
    String author;
    String genre;
    String description;
    String type;
    String coverImage;
    long lastModified;
    String baseUrl;
    String artist;
    String album;
    String artworkUrl;
    String folder;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    /**
     * Volatile, so a change made by one thread is seen by readers on other threads that do not
     * hold the playlist's lock.
     */
    volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    volatile RepeatMode repeatMode = RepeatMode.OFF;
    volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Fixed at construction and never changed afterwards, so order's length always equals
     * items.size(); build passes in a copy of the builder's list.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1: the identity after construction, reshuffled by shuffle, and read
     * by getPlayOrder only in SHUFFLE mode.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex stores any value without a range check, and
     * getCurrentItem then gives null.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order, e.g. [0, 1, 2] for three items.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when an entry of the arrays is a playlist file, which the playlist manager expands.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Returns at the first type that names a playlist file; an empty array gives false.
        for (String typeName : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Type.fromName(typeName) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static void validateState() {
    }

    synchronized int size() {
        return items.size();
    }

    synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    synchronized AudioItem getCurrentItem() {
        // Null when no track is current or when the stored index is out of range.
        return getItem(currentIndex);
    }

    synchronized int getCurrentIndex() {
        return currentIndex;
    }

    synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    synchronized boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1 too.
        return index != -1 && index == currentIndex;
    }

    synchronized String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    synchronized int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicates the lowest index is returned; -1 when
            // nothing matches.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its items. */
    boolean isSamePlaylist(Playlist other) {
        // Two playlists that both have a null id also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same list: this very object, as handed to the service. */
    boolean isSameAs(Playlist other) {
        return other == this;
    }

    /** The same playlist with the same items, in the same order. */
    synchronized boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // The cheap checks come first; then the items are compared pairwise with isSameAs, and
        // finally the stored orders with Arrays.equals.
        if (!isSamePlaylist(other) || other.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.getItem(i))) {
                return false;
            }
        }
        return java.util.Arrays.equals(order, other.copyOrder());
    }

    private synchronized int[] copyOrder() {
        // A clone, so the caller cannot change this playlist's order.
        return order.clone();
    }

    /** A new random order of the same items, used while shuffleMode is SHUFFLE. */
    synchronized void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        // A fresh Random on each call; the result is copied into the existing array, so order
        // keeps its length.
        Collections.shuffle(shuffled, new Random());
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** The order that next and previous follow. */
    synchronized int[] getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Callers get a copy in both modes, so the navigation below works on a snapshot.
            return order.clone();
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Where currentIndex sits in the given order, or -1 when it is not there, e.g. when no track
     * is current.
     */
    private int positionInOrder(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK stays on it; past the last track
     * ALL_TRACKS and a manual move wrap to the first, and the end of the last track with OFF
     * returns false and leaves the index as it is.
     */
    synchronized boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends, so a manual next still advances; the index
        // must also be valid, otherwise the normal move runs.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = getPlayOrder();
        // With no current track the position is -1 + 1 = 0, so the first track in play order is
        // chosen.
        int position = positionInOrder(playOrder) + 1;
        // Example with three items in SEQUENTIAL mode and currentIndex 2: the position is 3, so a
        // TRACK_ENDED move with OFF returns false, while ALL_TRACKS or a MANUAL move sets the
        // index to 0.
        if (position >= playOrder.length) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // In SHUFFLE mode with order [2, 0, 1] and currentIndex 0, the position is 2 and the index
        // becomes order[2] = 1.
        currentIndex = playOrder[position];
        return true;
    }

    /** Moves to the previous track, from the first to the last. */
    synchronized boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = getPlayOrder();
        // Repeat modes play no part here. From the first track, or with no current track, the
        // position drops below 0 and wraps to the last one, e.g. to index 2 of three in SEQUENTIAL
        // mode.
        int position = positionInOrder(playOrder) - 1;
        currentIndex = playOrder[position < 0 ? playOrder.length - 1 : position];
        return true;
    }

    /**
     * Builds a playlist from a screen's four arrays. The playlist managers build on their worker
     * thread, where addTracks expands every playlist-file entry into the tracks it lists.
     */
    static class PlaylistBuilder {
        /**
         * The states of one build: PENDING until the first addTracks, RUNNING while adding,
         * FINISHED after build, and CANCELLED from cancel at any time.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;
        private static final int CANCELLED = 3;

        String id;
        String title;
        String author;
        String genre;
        String description;
        String type;
        String coverImage;
        long lastModified;
        String baseUrl;
        String artist;
        String album;
        String artworkUrl;
        String folder;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /** Reads bundled playlist files; set by the playlist managers. */
        Context context;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the adding loops between entries
         * and between the lines of a playlist file.
         */
        private volatile int state = PENDING;
        /**
         * Set by any failed playlist-file read and never cleared, so build returns null even when
         * the other entries succeeded.
         */
        private boolean failed;

        PlaylistBuilder(Context context) {
            this.context = context;
        }

        /**
         * context stays null here, while expanding a bundled playlist file reads its assets
         * through context.
         */
        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the arrays' entries as they are, without expanding playlist files. */
        PlaylistBuilder loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // files sets the count; a shorter titles, descriptions or types array yields empty
            // strings through entry.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.fromName(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the arrays' entries, expanding each playlist file into its tracks. A failed read
         * makes build return null; cancel stops between entries.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING; a cancelled builder stays CANCELLED
            // and adds nothing.
            if (state == PENDING) {
                state = RUNNING;
            }
            // A failed playlist file does not stop the loop; the remaining entries are still
            // added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type itemType = AudioItem.Type.fromName(entry(types, i));
                if (itemType != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), itemType));
                    continue;
                }
                try {
                    // The playlist entry itself becomes no item: its tracks take its description,
                    // and its title is not used.
                    expand(files[i], entry(descriptions, i));
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // An empty string for a missing array or for an index past its end.
            return array != null && index < array.length ? array[index] : "";
        }

        /** Reads an .m3u: "#EXTINF:seconds,title" lines name the track on the next line. */
        private void expand(String file, String description) throws IOException {
            InputStream in;
            // Only http and https lists are fetched; any other name is an asset path, placed under
            // folder when folder is set, e.g. folder "lagu" and file "a.m3u" open "lagu/a.m3u".
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // Any status but 200 throws, which addTracks records as a failed build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String trackTitle = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Song" gives the title "Song"; without a comma the title is
                        // null, and the track's own line becomes its title.
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = line;
                        if (remote && !line.contains("://")) {
                            uri = new URL(new URL(file), line).toString();
                        }
                        // The type follows the final uri: http or https gives REMOTE, anything
                        // else gives ASSET.
                        boolean network = uri.startsWith("http://") || uri.startsWith("https://");
                        items.add(new AudioItem(uri, trackTitle != null ? trackTitle : line, description,
                                network ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET));
                        // Cleared so that a title line applies only to the next track line.
                        trackTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** The playlist, or null when the builder was cancelled or a playlist file failed. */
        Playlist build() {
            // A cancelled builder, or one with a failed playlist file, yields null, and its state
            // is left unchanged.
            if (isCancelled() || failed) {
                return null;
            }
            state = FINISHED;
            // The playlist gets its own copy of the items, so later changes to the builder do not
            // reach it.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.genre = genre;
            playlist.description = description;
            playlist.type = type;
            playlist.coverImage = coverImage;
            playlist.lastModified = lastModified;
            playlist.baseUrl = baseUrl;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artworkUrl = artworkUrl;
            playlist.folder = folder;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A SHUFFLE playlist gets a new random order here, including one rebuilt from a saved
            // file.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        void cancel() {
            state = CANCELLED;
        }

        boolean isCancelled() {
            return state == CANCELLED;
        }

        boolean isPending() {
            return state == PENDING;
        }

        boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The write time is stored
     * with it and read back as timestamp.
     */
    static class PlaylistLoader {

        enum LoaderState { IDLE, STARTED, IN_PROGRESS, DONE, FAILED, CANCELLED }

        /**
         * Written by the loading thread and by whoever cancels; setState leaves CANCELLED in
         * place, so later progress updates through it do not undo a cancel.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * The saved write time in milliseconds, or 0 when the file has none.
         */
        long timestamp;
        /**
         * The playlist to write, or the one built from the file; json stays null until a read
         * parses a file.
         */
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        boolean isInProgress() {
            return state == LoaderState.IN_PROGRESS;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** True when the file was read but holds no playlist. */
        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Throws FileNotFoundException when the file is missing, IOException when it is not JSON. */
        void readFrom(Context context, String filename) throws IOException {
            setState(LoaderState.STARTED);
            FileInputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                setState(LoaderState.IN_PROGRESS);
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked before each 8 KiB read; a cancelled read returns below without
                // parsing, so json keeps its earlier value.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                // Set directly rather than through setState; the error is then thrown with the
                // JSON exception as its cause.
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // Valid JSON without an "items" key marks the loader FAILED without throwing.
            if (!json.has("items")) {
                setState(LoaderState.FAILED);
                return;
            }
            timestamp = json.optLong("timestamp");
            setState(LoaderState.DONE);
        }

        Playlist buildPlaylist(Context context) {
            if (json == null) {
                // Without a parsed file this returns the playlist given to the constructor, or
                // null for a loader made without one.
                return playlist;
            }
            PlaylistBuilder builder = new PlaylistBuilder(context);
            // writeTo leaves out fields that were null, since Android's JSONObject.put removes a
            // key for a null value, and optString's null fallback brings them back as null.
            builder.id = json.optString("id", null);
            builder.title = json.optString("title", null);
            builder.author = json.optString("author", null);
            builder.genre = json.optString("genre", null);
            builder.description = json.optString("description", null);
            builder.type = json.optString("type", null);
            builder.coverImage = json.optString("coverImage", null);
            builder.lastModified = json.optLong("lastModified");
            builder.baseUrl = json.optString("baseUrl", null);
            builder.artist = json.optString("artist", null);
            builder.album = json.optString("album", null);
            builder.artworkUrl = json.optString("artworkUrl", null);
            builder.folder = json.optString("folder", null);
            // Missing modes fall back to AUTOMATIC, SEQUENTIAL and OFF; an unknown name makes
            // valueOf throw IllegalArgumentException.
            builder.updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.AUTOMATIC.name()));
            builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // A missing uri, title, description or type reads as an empty string through
                // optString.
                AudioItem item = new AudioItem(object.optString("uri"), object.optString("title"),
                        object.optString("description"), AudioItem.Type.fromName(object.optString("type")));
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                builder.items.add(item);
            }
            // This builder is never cancelled and expands nothing, so build returns a playlist
            // here, and it replaces the loader's stored one.
            playlist = builder.build();
            return playlist;
        }

        void writeTo(Context context, String filename) throws IOException {
            setState(LoaderState.STARTED);
            JSONObject object = new JSONObject();
            try {
                // The write time goes into the file and comes back as timestamp through readFrom.
                object.put("timestamp", System.currentTimeMillis());
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("author", playlist.author);
                object.put("genre", playlist.genre);
                object.put("description", playlist.description);
                object.put("type", playlist.type);
                object.put("coverImage", playlist.coverImage);
                object.put("lastModified", playlist.lastModified);
                object.put("baseUrl", playlist.baseUrl);
                object.put("artist", playlist.artist);
                object.put("album", playlist.album);
                object.put("artworkUrl", playlist.artworkUrl);
                object.put("folder", playlist.folder);
                object.put("updateMode", playlist.updateMode.name());
                // Only the mode names are saved, not the shuffled order itself.
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject itemObject = new JSONObject();
                    itemObject.put("uri", item.uri);
                    itemObject.put("title", item.title);
                    itemObject.put("description", item.description);
                    // The type goes in by its typeName, which buildPlaylist passes to
                    // AudioItem.Type.fromName.
                    itemObject.put("type", item.type.typeName);
                    itemObject.put("artist", item.artist);
                    itemObject.put("album", item.album);
                    itemObject.put("year", item.year);
                    array.put(itemObject);
                }
                object.put("items", array);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The whole document is built before the file is opened, so a JSONException or a
            // cancel leaves any earlier file as it was.
            if (isCancelled()) {
                return;
            }
            setState(LoaderState.IN_PROGRESS);
            // MODE_PRIVATE replaces an existing file of that name.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(object.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(LoaderState.DONE);
        }
    }
}
