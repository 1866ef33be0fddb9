/*
 * Plays the tracks of a bound screen's Playlist through one MediaPlayer at a time. Screens set the
 * playlist through the binder and send ACTION intents to onStartCommand; play picks the source
 * (asset, cached file or network), prepareAsync leads to onPrepared, which starts playback and the
 * foreground notification, and onCompletion advances the playlist or stops. Every change of state,
 * track, title, seek or error goes out as a local broadcast with the default category. A PLAY for
 * a playlist not yet loaded is parked in the pending fields until a manager's worker thread calls
 * onPlaylistLoaded.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer. The screens bind to it, hand it their playlist
 * and drive it with intents; it reports through local broadcasts and keeps playing, in the
 * foreground, when the screen is left.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.solvivel.laguminang2018lengkap.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, for the playlist managers' hooks; null while none runs. */
    private static volatile AudioService instance;

    /** Failures counted on the current playlist. */
    public int errorCount;

    /**
     * Work posted here runs on the main thread, so onPlaylistLoaded changes the playlist and
     * player there like onStartCommand does, not on the manager's worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlayerState playerState = PlayerState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume;
    private AudioItem currentItem;
    private String trackTitle;
    /** A PLAY that waits for its playlist to be loaded: the playlist's id and the track. */
    private String pendingPlaylistId;
    /**
     * -1 until a PLAY is parked; it is only read when a loaded playlist's id matches
     * pendingPlaylistId.
     */
    private int pendingTrack = -1;

    /** Called from a playlist manager's worker thread once a playlist is loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist a parked PLAY waits for is taken; a late or unrelated
                    // load, or one after the request was dropped and pendingPlaylistId cleared, is
                    // ignored. The track is read before the pending id is cleared.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        int track = service.pendingTrack;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(track);
                    }
                }
            });
        }
    }

    /**
     * Called from a playlist manager's worker thread with the expanded list. The screen hands the
     * expanded list over itself, keeping the playing track.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        trackTitle = getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and falls through to START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int track = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: playlist a is set and PLAY asks for track 2 of b with a load intent; b and
            // 2 are parked, b's title is broadcast at once and the load intent is sent. A PLAY
            // lacking id or load intent, or naming the playlist already set, plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: it is loaded first, and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                setTrackTitle(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request, so a later load of that playlist
                    // will not start playback.
                    pendingPlaylistId = null;
                }
            } else {
                play(track);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // Playback restarts only when the move succeeds; otherwise the current track keeps its
            // state.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** True while the current track plays from the network rather than from a file. */
    boolean isStreaming() {
        return streaming;
    }

    /** True when a track is loaded, so its duration and position are known. */
    boolean isPrepared() {
        return prepared;
    }

    int getCurrentPosition() {
        // -1 while no track is prepared, including during Preparing, so callers must check before
        // showing a position.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // A seek before preparation is ignored and not broadcast.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            send(intent);
        }
    }

    String getTrackTitle() {
        return trackTitle;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays a track of the playlist: a paused current track resumes, any other starts from the
     * beginning.
     */
    private void play(int track) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(track)) {
            // Example: a 3-track list with current index 1 asked for track 5 plays track 1; with
            // no valid current index it plays track 0.
            track = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(track);
        if (item == null) {
            return;
        }
        // Resume needs the same index and the same item object; any other track, or the same one
        // after a stop or failure, which clear prepared, is built anew.
        if (playerState == PlayerState.Paused && prepared && playlist.getCurrentIndex() == track && item == currentItem) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(track);
        // The old player is released before the new one is made, so two players never exist at
        // once.
        releasePlayer();
        currentItem = item;
        setTrackTitle(item.title);
        // TRACK_CHANGED goes out before preparation, so screens learn of the change even if the
        // source then fails.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String localFile = AudioCacheService.getCachedFile(item.uri);
            streaming = false;
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder when it has one, e.g. folder
                // songs and uri a.mp3 open songs/a.mp3.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // Closed in finally, whether setDataSource took the descriptor or threw.
                    descriptor.close();
                }
            } else if (localFile != null && new File(localFile).exists()) {
                player.setDataSource(localFile);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            setState(PlayerState.Preparing);
            // Playback starts in onPrepared, not here; Preparing is broadcast first.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed source setup stops and reports through fail, with the exception's message
            // or, lacking one, its toString.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // Only a playing track pauses, so a pause during Preparing is ignored.
        // stopForeground(false) ends foreground status but leaves the notification up.
        if (playerState == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        // prepared drops first so position and duration report -1 from here on.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlayerState.Playing);
        // The foreground notification starts only once a track actually plays.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            // currentItem is cleared so the resume check in play cannot match, and a repeated
            // track starts from the beginning.
            currentItem = null;
            play(playlist.getCurrentIndex());
        } else {
            // With no next track, playback stops and the notification goes away.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance the playlist.
        return true;
    }

    /** A track that fails is counted, playback stops, and then the error is reported. */
    private void fail(String message) {
        errorCount++;
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        // The error is broadcast after the Stopped state, so screens see the stop first.
        send(intent);
    }

    private void setTrackTitle(String title) {
        // A null or empty title shows the no_track text.
        trackTitle = TextUtils.isEmpty(title) ? getString(R.string.no_track) : title;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle);
        send(intent);
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type is always the STREAM constant's ordinal, whatever the source.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        send(intent);
    }

    private void send(Intent intent) {
        // Receivers' filters must list the default category, since an intent carrying a category
        // matches only filters that include it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification needs its channel to exist, so the channel is created
        // before each build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.listening_to, trackTitle))
                .setOngoing(true)
                .build();
    }
}
