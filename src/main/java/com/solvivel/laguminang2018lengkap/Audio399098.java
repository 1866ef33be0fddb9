/*
 * A playlist screen built around a shared player: it never plays audio itself. It sends start
 * intents to AudioService and redraws from the service's local broadcasts, and it follows or
 * steers the player only while the service holds the same playlist. Start-up runs in three steps.
 * onCreate chooses to load, expand or build the list. onStart binds the player and the cache and
 * registers the receivers. onServiceConnected hands over the playlist and starts any requested
 * autoplay. Shuffle and repeat modes live in shared preferences and override whatever a loaded
 * playlist carries.
 */
package com.solvivel.laguminang2018lengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Track list for one bundled playlist. Playback runs in the bound AudioService: this activity
 * sends it start intents, mirrors its state in the controls and listens to its local broadcasts.
 * The playlist comes from Audio399098_PlaylistManager (a saved file or the resource arrays), or
 * straight from resources when it cannot be expanded.
 */
public class Audio399098 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * LOAD, SAVE and EXPAND start Audio399098_PlaylistManager; the PLAYLIST_* and ERROR actions
     * come back as local broadcasts handled by PlaylistManagerReceiver.
     */
    static final String ACTION_EXPAND_PLAYLIST = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.solvivel.laguminang2018lengkap.Audio399098.PlaylistManager.broadcast.ERROR";

    /**
     * ACTION_START is the bind intent from onStart, and ACTION_PLAY goes into the
     * download-then-play PendingIntent. Ordinary play, pause and stop intents take their actions
     * from the bound service's getters instead.
     */
    private static final String ACTION_START = "com.solvivel.laguminang2018lengkap.audio.action.START";
    private static final String ACTION_PLAY = "com.solvivel.laguminang2018lengkap.audio.action.PLAY";
    /**
     * The cache actions are the fallback when no AudioCacheService is bound: a start intent
     * carrying the uri in EXTRA_FROM_URI requests what a direct call would.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.solvivel.laguminang2018lengkap.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.solvivel.laguminang2018lengkap.AudioCache.action.DELETE";

    /**
     * Player broadcasts. All are registered on one filter in onStart, and AudioServiceReceiver
     * acts on them only while the service holds this screen's playlist.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.solvivel.laguminang2018lengkap.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.solvivel.laguminang2018lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.solvivel.laguminang2018lengkap.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.solvivel.laguminang2018lengkap.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.solvivel.laguminang2018lengkap.broadcast.ERROR";

    /**
     * Answers from SetRingtoneService after setAsSound hands it an item; they are registered in
     * onStart with their own receiver.
     */
    private static final String RINGTONE_SET = "com.solvivel.laguminang2018lengkap.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.solvivel.laguminang2018lengkap.SetRingtoneService.ERROR";

    /**
     * Extra keys shared with the services and the manager; each must match the key the receiving
     * side reads.
     */
    private static final String EXTRA_TRACK_INDEX = "com.solvivel.laguminang2018lengkap.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.solvivel.laguminang2018lengkap.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.solvivel.laguminang2018lengkap.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.solvivel.laguminang2018lengkap.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.solvivel.laguminang2018lengkap.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solvivel.laguminang2018lengkap.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.solvivel.laguminang2018lengkap.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.solvivel.laguminang2018lengkap.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.solvivel.laguminang2018lengkap.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.solvivel.laguminang2018lengkap.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.solvivel.laguminang2018lengkap.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.solvivel.laguminang2018lengkap.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.solvivel.laguminang2018lengkap.extra.AUTOPLAY_INTENT";

    /**
     * Extras that setAsSound puts on the SetRingtoneService intent: the item itself, the playlist
     * folder and the RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.solvivel.laguminang2018lengkap.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.solvivel.laguminang2018lengkap.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.solvivel.laguminang2018lengkap.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Launch extra, read once in onCreate into pendingAutoPlayIndex. When it is absent the default
     * -1 is used, meaning no track was requested.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Context-menu group ids. Each entry's item id is the track index, so onContextItemSelected
     * reads the action from the group and the track from the id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * These group ids are distinct from the numeric groups 11 to 19 handled in
     * onContextItemSelected, so one switch serves all of them.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism.
     */
    static final int DIALOG_TRACK_INFORMATION = 2;
    /**
     * The context menu uses this id too; showing the dialog is what starts a fetch, through
     * onPrepareDialog.
     */
    static final int DIALOG_WAIT_GETTING_INFO = 3;
    /**
     * Result code for the system write-settings page; it is distinct from the permission request
     * codes 1..3.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE = 50;

    /**
     * Keys in the PLAYLIST_PREFS_FILENAME preferences; each stores the enum constant's name.
     */
    private static final String PREF_PLAYLIST_MODE_DEFAULT = "PLAYLIST_MODE";
    /**
     * The stored value is the enum constant's name. If a RepeatMode or ShuffleMode constant is
     * renamed, an older stored value makes valueOf throw.
     */
    private static final String PREF_REPEAT_MODE_DEFAULT = "REPEAT_MODE";
    /**
     * Extras read by Audio399098_PlaylistManager. The RES_ID extras carry resource array ids for
     * files, titles, descriptions and track types. PARAM_MAX_AGE_MILLISECS limits how old a saved
     * file may be.
     */
    static final String PARAM_FILENAME = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.FILENAME";
    static final String PARAM_FILES_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.FILES_RES_ID";
    static final String PARAM_TITLES_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.TITLES_RES_ID";
    static final String PARAM_DESCRIPTIONS_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PARAM_TRACK_TYPES_RES_ID = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PARAM_SAVE_AFTER_EXPANDING = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PARAM_MAX_AGE_MILLISECS = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the failure kind on an ACTION_ERROR broadcast; it is parsed with
     * PlaylistStatus.valueOf.
     */
    private static final String PARAM_STATUS = "com.solvivel.laguminang2018lengkap.PlaylistManager.extra.STATUS";

    /**
     * Name of the saved JSON playlist. It goes with every load, save and expand request and into
     * createLoadIntent, so all of them target the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio399098_playlist.json";
    /**
     * Asset folder of the tracks. It becomes the playlist's folder, and onPrepareDialog puts it in
     * front of asset uris before opening them.
     */
    private static final String PLAYLIST_FOLDER = "Audio399098/playlist_846937_702461_399098";
    /**
     * Preferences file for the shuffle and repeat modes; savePlaylistState uses the activity's own
     * preferences instead.
     */
    private static final String PLAYLIST_PREFS_FILENAME = "com.solvivel.laguminang2018lengkap.AudioActivity";
    private static final String EVENT_AUDIO = "Audio";
    private static final String PACKAGE_NAME = "com.solvivel.laguminang2018lengkap";

    /**
     * Bundle keys written in onSaveInstanceState and all read back in onCreate, not in
     * onRestoreInstanceState.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_CAN_REFRESH = "NeedRefreshAction";
    private static final String KEY_NOW_PLAYING_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    private static boolean initialized = true;
    /**
     * One static checker serves every instance; isParentReachable asks it instead of calling
     * getParentClass directly.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Last swatch colour from onToolbarSwatchReady, used as the background of the controls.
     */
    private int toolbarColor;
    /**
     * Text last put in the title view. It is kept even when the view is missing and is saved
     * across recreation. It is compared with the no_track string to tell whether a title is still
     * blank.
     */
    private String statusText;
    /**
     * Null until the player binding connects and again after onDestroy; nearly every use checks it
     * first, and onServiceDisconnected leaves it as it was.
     */
    private AudioService audioService;
    /**
     * The receiver fields double as registration flags: non-null means the receiver is registered
     * with broadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in cacheConnection's callbacks and cleared in onStop; onStart binds the cache again only
     * while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sync pass started on each cache connect; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. Every new result resets it to 0, and it is restored after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts the info dialog shows. Every path that opens DIALOG_TRACK_INFORMATION sets them first,
     * because onPrepareDialog only reads them. An empty or null text hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the menu choice until a result, a
     * cancel or a failure clears it. If it is present in the saved state, onCreate asks for a
     * fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the wait dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata query returned nothing. hasNewBadHtml rejects that
     * uri, so the dialog opens without querying it again. It survives recreation through the saved
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays are expandable. It decides whether the playlist goes through the
     * manager's load, save and expand cycle, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are ready. It is
     * reset to false after one attempt.
     */
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;
    /**
     * Set in onCreate from R.id.recycler. Later methods call getAdapter on it without a check, so
     * the layout must provide that view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu has not been created or lacks it. While a reload
     * runs, its action view is a ProgressBar.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress should show on the refresh item before that menu item exists;
     * onCreateOptionsMenu applies it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be open, and both of its close paths clear it. A
     * saved true makes onCreate request a playlist load with no age allowance.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected or a load it may be the same object the
     * service holds, so index moves made here can appear in the player's list as well.
     */
    private Playlist playlist;
    private AudioCacheListener pendingTask;
    /**
     * Cached views. onStop drops the seek bar and the title view, and the setters look them up
     * again when needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks ResourceUtils for the default title id; the share texts use it to
     * name the app.
     */
    int appNameResId = -1;
    /**
     * -1 means no sound request is waiting. Otherwise it holds 1, 2 or 3, which also serves as the
     * permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index for the waiting sound request; -1 when there is none.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Reread from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tints until applyThemeColors replaces both from the theme or the swatch.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True only from onServiceConnected until onServiceDisconnected or onStop; unbindService is
     * called only while it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set from the bindService call until onServiceConnected runs, so onStart does not bind a
     * second time.
     */
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu entries: onCreateTrackContextMenu adds an entry, and
     * onContextItemSelected acts on it, only when its switch is true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareMenu = true;
    /**
     * Visibility that the next blink tick applies; it flips after every tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();  // for dialog events and posting actions
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 when absent or already
     * consumed.
     */
    private int pendingAutoPlayIndex = -1;

    /**
     * Runs when the AudioService bind completes. The service may already hold a playlist from an
     * earlier screen. If the service is empty, it is given our playlist. If it holds the same
     * playlist, we adopt its object so both sides share one index and state. A different playlist
     * in the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // audioService may still be null after this line; every later step checks for that.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // This runs before the playlist hand-over below. If the service was empty, the
            // controls show the idle state until a later broadcast or update.
            updateControls();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // A paused player restarts the blinking clock that onStop ended.
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }
            // While the playlist is still loading, nothing is handed over. PlaylistManagerReceiver
            // does that when the list arrives, and refreshAdapter then handles autoplay.
            if (playlist != null && audioService != null) {
                Playlist playlistBefore = audioService.getPlaylist();
                if (playlistBefore == null || playlistBefore.size() == 0) {
                    // Set the playlist to the current playlist only if the service is empty
                    audioService.setPlaylist(playlist);
                    // Whenever this class hands the service a playlist, its error count is
                    // reset to 0 and auto-resume is turned off.
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(playlistBefore)) {
                    // Otherwise set the pointer to the playlist that the service has,
                    // if it is the same playlist
                    playlist = playlistBefore;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    // Points the list at the adopted object so the rows reflect the service's
                    // current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistBefore);
                    }
                }
                // Next we check if we need to start playing automatically.
                if (pendingAutoPlayIndex >= 0) {
                    // A requested track wins over plain autoplay. Both flags are cleared so the
                    // start happens only once.
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    // With no specific track requested, plain autoplay starts at index 0.
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }
            // The indicators follow the stored preferences, which may differ from what the
            // playlist carried.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // We've bound to the service; get a reference to the service
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.prefetch("Audio399098_cache.dat");
            // A new sync task starts on every connect, and onStop cancels it. The task reads
            // playlist, audioService and audioCacheService straight from this activity, so its
            // pass sees whatever has bound by then.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio399098.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A download listener waiting on the old connection is dropped with it.
            pendingTask = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until setCurrentTime has looked up the clock view.
            if (currentTimeView != null) {
                // blinkVisible holds the state to apply now. It flips after each tick, so visible
                // and invisible alternate at the timer's rate.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays, and stops rescheduling itself once it is
     * paused or stopped. A position of -1 means the player reports none, and the clock then reads
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // onStop sets seekBar to null, so a run after the screen stops neither updates the
            // clock nor reschedules itself.
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String posTxt = TimeFormatter.format(position);
                    setCurrentTime(posTxt);
                } else {
                    // The -1 goes to the seek bar too. ProgressBar clamps progress to its range,
                    // so the bar shows the start.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        // playTrackAt hands the whole playlist to the service together with the index. It does
        // nothing when the index has no adapter item or the service is not connected.
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sound path used when the app may write system settings. Storage permission is still
     * required. If it is missing, the request is parked in the pending fields, and the type value
     * itself serves as the permission request code, so onRequestPermissionsResult can finish the
     * job for the same track. If it is already granted, the sound is set at once and the pending
     * fields are cleared.
     */
    private void requestStoragePermission(int type, int trackPosition) {
        // Stored before the check, so the rationale dialog and the permission result can both find
        // the same type and track.
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackPosition;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale is requested after an earlier refusal, so the user sees the reason
            // before the system asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request is used as the request code; it
                                        // equals type at this point.
                                        ActivityCompat.requestPermissions(Audio399098.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative, or any other button, drops the waiting
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // Otherwise the system prompt appears at once, and the answer reaches
                // onRequestPermissionsResult with type as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request codes 1..3 map to the ringtone, notification and alarm sound types
            switch (type) {
                case 1:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set, so a later onActivityResult retry does not repeat it.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist; a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast answers. maxAgeMillis goes out as PARAM_MAX_AGE_MILLISECS, where 86400000 is 24 ×
     * 60 × 60 × 1000 ms, one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                this, Audio399098_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, maxAgeMillis);
        // The reply is a local broadcast, so only a playlistReceiver registered at that moment
        // (between onStart and onStop) receives it.
        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist audioServicePlaylist = null;
        if (playlist != null) {
            // Only turning shuffle on reorders anything here; switching to SEQUENTIAL just sets
            // the mode field.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // The service may hold a different Playlist object than ours, so the mode is applied to
        // both.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service shares our list, or already has the same order, the shuffle above
                // is enough; shuffling again would reorder it a second time.
                boolean different = true;
                if (playlist != null) {
                    // Without our playlist there is nothing to compare, so the service list is
                    // always shuffled.
                    different = ! (audioServicePlaylist.hasSameOrder(playlist));
                }
                if (different) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        // The indicator follows the new mode at once, before the preference is written.
        updateShuffleIndicator(mode);
        // The mode is persisted so getShuffleMode returns it on the next start; commit writes
        // synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE_DEFAULT, mode.name());
                editor.commit();
            }
        }
        // The menu items pass null and change the mode silently; the indicator button passes a
        // message that appears as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        // makeText with empty text creates the single instance. Later calls only replace its text
        // and show it again.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Active repeat states are tinted normalColor and OFF is tinted accentColor. An unknown value
     * gets the plain icon in accentColor and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        int color;
        // Callers always pass a value: getRepeatMode never returns null, and the other callers
        // pass constants. A null would make this switch throw.
        switch (repeat) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = normalColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int colorPrimary = ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary);
                repeatIcon.setColorFilter(colorPrimary);
                color = normalColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        // Shared ending for OFF, ONE_TRACK and ALL_TRACKS, so the tint chosen in the switch is the
        // one that remains.
        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service copy is set even when our playlist is null, so the mode also reaches whatever
     * the service plays.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        // Persisted like the shuffle mode, so getRepeatMode, the submenu checks and the next
        // playlist build read it back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE_DEFAULT, repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText is stored even when no view is found, so onSaveInstanceState still has the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // The cached view is dropped in onStop and in playTrackAt, so this lookup runs again after
        // either of them.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument; a back
        // press goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A textColor of -1 means the text colour is taken from the toolbar theme; any other
     * value is used directly. accentColor falls back to normalColor when no toolbar theme
     * resolves. Transport buttons and times get normalColor; the shuffle and repeat indicators get
     * accentColor.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int currentTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
            }
        } else {
            normalColor = textColor;
        }
        accentColor = normalColor;
        // The same theme lookup as above, repeated so the accent colour is also derived when an
        // explicit textColor was given.
        int currentTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, currentTheme), normalColor);
        }
        // The controls use the toolbar's text colour, while onToolbarSwatchReady gives their
        // background the toolbar swatch.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators start with accentColor. updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to normalColor.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    private void setTotalTime(String txt) {
        // Same lazy lookup as setCurrentTime; the cached view is kept across calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(txt);
        }
    }

    /**
     * Sound types are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Checks run
     * in order: storage mounted, playlist present, index valid, not a live stream, and for a
     * ringtone a device with telephony. Each failure ends in a toast; the work itself happens in
     * SetRingtoneService.
     */
    private void setAsSound(int track, int type) {
        String state = Environment.getExternalStorageState();
        // Any other state, read-only media included, stops here with the sound type's name in the
        // message.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An index that no longer fits leaves item null and ends in the item error toast. This
        // happens, for example, when the index was stored before a reload shortened the list.
        if (playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone is refused on devices without telephony, while notification and alarm
        // sounds are still allowed.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The folder goes along with the item. This screen likewise puts the folder in front of
        // asset uris when it opens them for track info.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(EXTRA_AUDIO_ITEM, item);
        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        // The result comes back as RINGTONE_SET or RINGTONE_ERROR through ringtoneReceiver.
        startService(intent);
    }

    /**
     * The current index is set even when nothing can play. Playback starts only when the adapter
     * has an item at that index and the service is connected. The service gets our playlist before
     * the play intent, so the index refers to the right list.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // Our index moves first, so the list marks the chosen row even when playback cannot
            // start.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackAtIndex = null;
        if (adapter != null) {
            // The adapter decides whether the index is playable. After refreshAdapter, or the
            // adoption in onServiceConnected, it shows the same playlist object.
            trackAtIndex = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackAtIndex != null) {
            if (audioService != null) {
                // The service gets our list even if it was playing another playlist, so a tap
                // always switches the player to this screen's list.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                // The play action comes from the service instance, and the intent targets that
                // instance's class, so it reaches the running service.
                Intent playerIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playerIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                startService(playerIntent);
                trackTitleView = null;  // update the title at the next update
                // A start without a binding also binds, so the controls follow the new track.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // The play intent doubles as the bind intent; serviceBindRequested keeps
                    // onStart from binding a second time in the meantime.
                    bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();  // update the display for the new track
                }
            }
        }
    }

    private void setCurrentTime(String txt) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(txt);
        }
    }

    private static String getEventName() {
        // For example, "Audio" gives "audio_event".
        String eventName = EVENT_AUDIO.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                // setAsSound and onRequestPermissionsResult pass only the three RingtoneManager
                // constants, so this class never reaches the throw.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * True only for a non-null html that differs from lastBadHtml; null always gives false.
     */
    private boolean hasNewBadHtml(String html) {
        if (html != null && ! html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks that
     * the local file exists.
     */
    private boolean isCachedFileAvailable(String localFile) {
        // Called from CacheSyncTask's background pass. For example, a localFile of "" or null
        // gives false without touching the file system.
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(localFile).exists();
    }

    /**
     * Ends the fetch step, as handleTrackMetadata does: the task and its item are forgotten, so
     * the progress dialog's cancel no longer reaches them.
     */
    void disableTrackInfoKeyHandling() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog opens at the top of its text.
     */
    void positionTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog's own listeners handle its keys: its button and Back both clear
     * showingTrackInfo (onCreateDialog), so nothing else is set up here.
     */
    void initTrackInfoKeyHandler() {
    }

    /**
     * Called with Shoutcast results and for streams with nothing to fetch. The fetch state is
     * cleared first, so onSaveInstanceState no longer stores the item and a recreation does not
     * fetch again. The dialog work runs on the handler created with the activity.
     */
    void handleTrackMetadata(final AudioItem item, final TrackMetadata loaded) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            Runnable exec = new Runnable() {
                @Override
                public void run() {
                    String shoutcast = "";
                    // The wait dialog is removed first, so the info dialog replaces it instead of
                    // opening on top of it.
                    removeDialog(DIALOG_WAIT_GETTING_INFO);
                    // TrackMetadata.empty() is compared by reference; only real metadata builds the
                    // stream details.
                    if (loaded != null && loaded != TrackMetadata.empty()) {
                        // Example: title "Song" with stream title "Live" gives "Song", two line
                        // separators, then "Live".
                        String newline = System.getProperty("line.separator");
                        // With a stream title, the heading becomes the track title, a blank line,
                        // then the stream title.
                        trackInfoTitle = (loaded.getStreamTitle().length() > 0) ?
                                item.title + newline + newline + loaded.getStreamTitle() : item.title;
                        // Any non-zero status counts as online.
                        int status = (loaded.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        // The stream block has one line per fact, each from its own format string:
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // then bitrate.
                        shoutcast = getString(status) + newline +
                                getString(R.string.metadata_current_listeners, loaded.currentListeners,
                                        loaded.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, loaded.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, loaded.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, loaded.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // This path has no tag data, so artist, album and year are blanked and their
                    // sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Every new result opens at the top, discarding any offset restored earlier.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog opens before the bad-uri check, so a failed query still shows the
                    // playlist's own title and description.
                    showDialog(DIALOG_TRACK_INFORMATION);
                    // A failed query records the uri, so the next request for it skips the query.
                    if (loaded == null && hasNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            };
            // Posting also moves the work onto the main thread when the result arrives on another
            // thread, because handler belongs to the thread that constructed the activity.
            handler.post(exec);
        }
    }

    /**
     * Same colour rule as the repeat icon: SHUFFLE uses normalColor, SEQUENTIAL uses accentColor.
     * SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }
        int color;
        // As with repeat, the argument comes from getShuffleMode or a constant and is never null
        // here.
        switch (mode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            case SHUFFLE:
                color = normalColor;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIndicators() {
        // Both indicators are read from the stored preferences, not from the playlist or the
        // service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looks up the seek bar on every call because onStop drops it. When the service is missing or
     * busy with another playlist, the controls show an idle state and the method returns before
     * the seek listener is attached.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Idle state: a disabled seek bar, the play button showing, zero times and the no_track
        // title.
        if (audioService == null || ! isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn so none keeps a playing marker from another list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            // The seek bar's range is the track duration, so getCurrentPosition values and
            // position broadcasts share its scale.
            seekBar.setMax(audioService.getDuration());
            // The service text replaces the title only when none is shown yet, so a title from a
            // broadcast or saved state is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String posTxt = TimeFormatter.format(position);
                setCurrentTime(posTxt);
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // A duration of -1 means it is unknown, and the total time shows 0:00.
            int duration = audioService.getDuration();
            if (duration != -1) {
                String durationTxt = TimeFormatter.format(duration);
                setTotalTime(durationTxt);
            } else {
                setTotalTime("0:00");
            }

            // The one-second updater is started only while playing; progressUpdater reschedules
            // itself from there.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // A track that is not prepared yet shows progress 0 and keeps the previous range and
            // times.
            seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on every call, so only one is attached at a
        // time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. A drag while another playlist plays only moves the clock
                // text.
                if (fromUser) {
                    if (audioService != null ) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        String posTxt = TimeFormatter.format(progress);
                        setCurrentTime(posTxt);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // updatePlayPauseButtons checks again that our playlist is the one playing.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * A playing service counts as not playing unless it plays our playlist. Exactly one of play
     * and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            if (! isCurrentPlaylistPlaying()) {
                isPlaying = false;
            }
        }
        // Looked up once and then cached. onStop does not drop these buttons, so they stay valid
        // while the activity lives.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        // Called for a paused player from onServiceConnected, from the Paused broadcast and after
        // a completed load.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Requires currentTimeView. The clock is left visible so a stop during the hidden half of a
     * blink does not leave it blank.
     */
    private void stopBlinking() {
        if (blinker == null || currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void resetProgress() {
        // Used for the Stopped broadcast; the seek bar is looked up here because onStop may have
        // dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The manager takes the playlist through a static setter, so it must be set before the save
     * intent is sent.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null,
                Audio399098.this, Audio399098_PlaylistManager.class);
        intent.putExtra(Audio399098.PARAM_FILENAME, PLAYLIST_FILENAME);
        Audio399098_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager answers with PLAYLIST_SAVED, or with an ERROR broadcast carrying
        // ERROR_SAVING, and this screen takes no action on either.
        startService(intent);
    }

    private boolean isCurrentPlaylistPlaying() {
        // Every broadcast, every control refresh and the prev and next buttons use this test. It
        // decides whether the screen follows the player or only its own list.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Stored in the activity's own preferences (getPreferences), not in PLAYLIST_PREFS_FILENAME. A
     * list with no fully visible row saves 0; refreshAdapter reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives the first row that is fully on screen.
            // Example: with row 3 partly visible and row 4 fully visible, 4 is saved.
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == RecyclerView.NO_POSITION) {
                savedIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedIndex);
                    if (playlist != null) {
                        // The player state is saved by its enum name together with the current
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The answer depends on the first name in R.array.activity_000_classes, supplied by
        // getParentClassNamesArray below.
        return parentHelper.isAvailable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_AUDIO;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio399098_activity_title);
    }

    /**
     * The stored preference always wins. The playlist and service values are consulted only when
     * no preferences object is available. A missing key gives SEQUENTIAL, and a stored name that
     * is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Example: a stored "SHUFFLE" gives ShuffleMode.SHUFFLE; an absent key reads the
            // default name and gives SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE_DEFAULT, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // valueOf never returns null, so mode stays null only when prefs is null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same rule as getShuffleMode: a missing key gives OFF, and an unknown stored name throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE_DEFAULT, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // All mode reads and writes go through this one file, so the indicators, the submenu and
        // newly built playlists agree.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILENAME, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * A swatchColor of -1 leaves the controls' background as it is; textColor goes to
     * applyThemeColors, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // The controls' background takes the toolbar colour, while applyThemeColors tints
            // their contents with the toolbar's text colours.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the playing track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or without a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validateState();
                // If the service holds neither our current playlist nor the same playlist as the
                // new one, it keeps its own list and this returns without handing anything over.
                if (! serviceList.isSameAs(playlist)) {
                    if (! serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise that item is looked up in the new list,
                    // first by item and then by uri. For example, if the playing track moved from
                    // index 3 to index 5 in the reloaded list, index 5 becomes current.
                    if (currentIndex == -1
                            || ! AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // The service's current item is looked up in the new playlist
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            // indexOfItem is tried first; indexOfUri is the fallback for a
                            // reloaded item that matches only by uri.
                            currentIndex = newPlaylist.indexOfItem(audioServiceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An item that was not found (-1) leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carries the service's play or pause state into the new list so the rows show the
                // right marker.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // If the service had no playlist, the new one is handed over without any index
            // matching.
            audioService.setPlaylist(newPlaylist);
            // Each handed-over list starts with an error count of 0.
            audioService.errorCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * All service broadcasts are dropped while the service plays another playlist, so this screen
     * never shows that list's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isCurrentPlaylistPlaying()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateStr = intent.getStringExtra(EXTRA_STATE);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track loads and the clock restarts at 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped puts the seek bar and the clock back to the start.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title once after a stop; a title that already reads no_track
                        // is kept.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls rereads the range and position and restarts the
                        // one-second updater, which stopped rescheduling while the player was
                        // paused.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The clock blinks until a Preparing, Stopped or Playing state stops it.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which puts the bar back at the start.
                    int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(newPosition);
                    String posTxt = TimeFormatter.format(newPosition);
                    setCurrentTime(posTxt);
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty text shows no_track. While the player is stopped, a real text is
                // replaced by an empty one unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String newTitle = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A broadcast without a message leaves the title unchanged.
                if (newTitle != null) {
                    setTrackTitle(newTitle);
                }
            }
        }
    }

    /**
     * Results from Audio399098_PlaylistManager. The playlist is read from the manager's static
     * holder, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Decided before playlist is replaced: the service counts as following this screen
                // when it holds no list or the same playlist as the old one.
                boolean playingThisPlaylist = false;
                if (audioService == null) {
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThisPlaylist = true;
                }
                // The stored preferences override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist arrives through the manager's static holder; a null there leaves
                // this screen's list and controls unchanged.
                Playlist newPlaylist = Audio399098_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // From here on the screen's playlist is the manager's object, so later saves
                    // and the adapter share it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before refreshAdapter, so the playing index is carried into
                    // the new list before its rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Writes the freshly loaded list back through the manager.
                    savePlaylistToService();
                    // playingThisPlaylist can only be true with a connected service, so audioService is
                    // non-null here.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Controls refresh after the hand-over, so they follow the service when it now
                    // plays this list.
                    updateControls();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be used, so one is built from the resource arrays
                // through an expand request.
                loadPlaylistFromResources();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as PLAYLIST_LOADED, with two differences. Nothing is saved here,
                // because the expand request already asked for a save. No control refresh or blink
                // check follows.
                boolean playingThisPlaylist = false;
                if (audioService == null) {
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio399098_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshSpinner();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                // An error broadcast without a status extra changes nothing.
                String statusStr = intent.getStringExtra(PARAM_STATUS);
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name. Only an
                    // expand failure stops the spinner; load and save failures are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
            } else if (RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Also clears progressPending so a later onCreateOptionsMenu does not show progress again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the item's normal icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Only the first entry matters, since getParentClass tries no other.
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    /**
     * Builds an empty playlist with the folder, modes and class-name id, places it in the manager,
     * and asks the manager to fill it from the four resource arrays and save it afterwards.
     * PLAYLIST_EXPANDED or ERROR answers.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null,
                getApplicationContext(), Audio399098_PlaylistManager.class);
        // The builder fixes folder, update mode, shuffle and repeat modes and id; the track data
        // comes from the arrays named in the extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is the class name, as in the direct build in onCreate.
        builder.id = getClass().getName();
        Audio399098_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(PARAM_FILES_RES_ID, R.array.Audio399098_track_files);
        intent.putExtra(PARAM_TITLES_RES_ID, R.array.Audio399098_track_titles);
        intent.putExtra(PARAM_DESCRIPTIONS_RES_ID, R.array.Audio399098_track_descriptions);
        intent.putExtra(PARAM_TRACK_TYPES_RES_ID, R.array.Audio399098_track_types);
        intent.putExtra(PARAM_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PARAM_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // Starts the refresh spinner; a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. The scroll
     * position comes from listIndex, which is 0 when never saved.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // this fills the first three arguments: it is the context, and the activity implements
            // both of PlaylistAdapter's listener interfaces.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio399098);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Swapping the playlist keeps the single adapter, so the list is not rebuilt from
                // an empty adapter.
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Example: a saved listIndex of 12 scrolls row 12 into view; with nothing saved,
                // the list goes to row 0.
                layoutManager.scrollToPosition(index);
            }
        }

        // Start playing after a playlist refresh
        if (playlist == null || audioService == null) {
            return;
        }
        // An autoplay request is only acted on once both the playlist and the service exist; the
        // early return above leaves both flags set for a later call.
        if (pendingAutoPlayIndex >= 0) {
            // A track was requested: play it unless the service is busy with this playlist
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: with the service stopped, the requested index plays. It also plays when the
            // service is paused on another playlist. When the service is paused on this playlist,
            // or is playing anything, nothing starts.
            if (audioService.isStopped()) {
                playTrackAt(pendingAutoPlayIndex);
            } else if (audioService.isPaused() && ! playingThisPlaylist) {
                playTrackAt(pendingAutoPlayIndex);
            }
            // The index is consumed whether or not it played, so a later refresh does not start it
            // again.
            pendingAutoPlayIndex = -1;
        } else {
            if (! autoPlayOnLoad) {
                return;
            }
            // Autoplay is on, start playing at the first position
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                // Same rule as above, applied to track 0.
                playTrackAt(0);
            } else if (audioService.isPaused() && ! playingThisPlaylist) {
                playTrackAt(0);
            }
        }
        // Only reached after an autoplay attempt; the early returns above leave autoPlayOnLoad
        // untouched.
        autoPlayOnLoad = false;
    }

    /**
     * Only expandable playlists reload on restart. EXPANDED rebuilds from resources; SAVED reloads
     * the saved file with a one-day limit. Any other status keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.clearQueuedAd();
            PlaylistStatus status = Audio399098_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * pendingTrackInfoItem is saved only while a fetch is running, and onCreate uses its presence
     * to force a fresh load. The scroll offset is read from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        // Saved even when null. A restored null makes every non-null uri count as new in
        // hasNewBadHtml.
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The spinner request is saved, so progress shows again on the refresh item after
        // recreation.
        outState.putBoolean(KEY_REFRESH_PROGRESS, progressPending);
        outState.putBoolean(KEY_CAN_REFRESH, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        // onCreate puts this text back in the title view right away.
        outState.putString(KEY_NOW_PLAYING_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate has already set the content view and the action bar, so the views below
        // can be looked up.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio399098_activity_title);

        // Inflating replaces the stub in the view hierarchy, so the button lookups below find the
        // controls it brings in.
        ViewStub container = (ViewStub) findViewById(R.id.music_controls);
        if (container != null) {
            container.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep the id given in the music_controls layout.
            container.setInflatedId(View.NO_ID);
            View inflated = container.inflate();
            if (inflated == null) {
                container.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton gotoButton = (ImageButton) findViewById(R.id.prev);
        if (gotoButton != null) {
            gotoButton.setOnClickListener(this);
        }
        gotoButton = (ImageButton) findViewById(R.id.next);
        if (gotoButton != null) {
            gotoButton.setOnClickListener(this);
        }

        gotoButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (gotoButton != null) {
            gotoButton.setOnClickListener(this);
        }
        gotoButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (gotoButton != null) {
            gotoButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip a relayout of itself when only its content
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once per instance; a recreated instance starts at -1 and looks it up again.
        if (appNameResId == -1) {
            appNameResId = ResourceUtils.getDefaultTitleId(this);
        }

        boolean haveSavedState = false;
        if (savedInstanceState != null) {
            // The state is read here, not in onRestoreInstanceState, which runs only after
            // onStart, because the playlist choice below needs these values now.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // Set only when a track-info fetch was interrupted by recreation.
            haveSavedState = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            // 0 when no offset was saved because the dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_NOW_PLAYING_TEXT);
            if (statusText != null) {
                // The saved now-playing text goes straight into the title view.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_CAN_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayOnLoad is always off at creation; only an explicit AutoPlayTrack extra
            // starts playback.
            pendingAutoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
        }
        autoPlayOnLoad = false;

        // While the manager is already loading, no second request is made; its broadcast will
        // deliver the playlist.
        if (! Audio399098_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio399098_track_types, R.array.Audio399098_track_files);
            if (playlistExpandable) {
                // Expandable playlists offer the refresh action
                needRefreshAction = true;
                // Accept a day-old saved playlist, unless track info is being restored
                long maxAge = 86400000L;
                boolean refreshNow = showingTrackInfo || haveSavedState;
                if (refreshNow) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built from the resources right away
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_FOLDER;
                // The builder returned by loadFromResources is the one that is configured and
                // built.
                Playlist.PlaylistBuilder loadedBuilder = builder.loadFromResources(this,
                        R.array.Audio399098_track_files,
                        R.array.Audio399098_track_titles, R.array.Audio399098_track_descriptions,
                        R.array.Audio399098_track_types);
                loadedBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                // No service is bound yet at this point, so refreshAdapter only shows the list and
                // autoplay waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // On recreation the flags come from the saved state; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio399098_track_types, R.array.Audio399098_track_files);
                // A list that is not expandable gets no refresh item.
                needRefreshAction = playlistExpandable;
            }
            // The manager's list is shown until its load or expansion reports.
            playlist = Audio399098_PlaylistManager.getCurrentPlaylist();
            refreshAdapter();
            // Shows progress for an expand that is already running.
            if (Audio399098_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is requested here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Each dialog is created once and reused; its content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog = null;
        switch (dialogType) {
            case DIALOG_TRACK_INFORMATION:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container; the
                // same view object is reused every time the dialog shows.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Both ways of closing clear showingTrackInfo, so a
                                            // recreation does not reopen the dialog.
                                            showingTrackInfo = false;
                                        }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            showingTrackInfo = false;
                                        }
                                })
                                .create();
                break;
            case DIALOG_WAIT_GETTING_INFO:
                // The indeterminate spinner has no progress value; it only waits for the fetch
                // that onPrepareDialog starts.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch and forgets the item, so no result dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog discards the cached instance, so the next showDialog
                            // builds a new one and onPrepareDialog starts a new fetch.
                            removeDialog(DIALOG_WAIT_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }
        return dialog;
    }

    /**
     * onPrepareDialog runs on every showDialog call, so the wait dialog starts a fresh fetch each
     * time it is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);
        switch (dialogType) {
            case DIALOG_TRACK_INFORMATION:
                // Each section (artist, album, year, stream, description) shows only with
                // non-empty text, including its heading and divider.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTv != null) {
                            artistTv.setText(trackInfoArtist);
                            artistTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTv != null) {
                            artistTv.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTv != null) {
                            albumTv.setText(trackInfoAlbum);
                            albumTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTv != null) {
                            albumTv.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTv != null) {
                            yearTv.setText(trackInfoYear);
                            yearTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTv != null) {
                            yearTv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTv != null) {
                            shoutcastTv.setText(trackInfoShoutcast);
                            shoutcastTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTv != null) {
                            shoutcastTv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTv != null) {
                            descriptionTv.setText(trackInfoDescription);
                            descriptionTv.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once the view is laid out
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved offset is restored only in this branch, that is, when a
                            // description is shown.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTv != null) {
                            descriptionTv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAIT_GETTING_INFO:
                // pendingTrackInfoItem keeps the item across recreation until a result or a cancel
                // clears it.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams query online metadata and files read their tags; both routes
                    // end in the info dialog.
                    if (item.type.isLiveStream()) {
                        // A live stream fetches Shoutcast data only when hasNewBadHtml accepts its
                        // uri. Otherwise the dialog opens with the playlist data alone.
                        if (hasNewBadHtml(item.uri)) {
                            // Reassigning the same item keeps it set, and saved with the instance
                            // state, while the query runs.
                            pendingTrackInfoItem = item;
                            OnlineInfoTask.Listener listener = new OnlineInfoTask.Listener() {
                                @Override
                                public void onInfoReceived(TrackMetadata info) {
                                    handleTrackMetadata(item, info);
                                }
                            };
                            OnlineInfoTask shoutcastTask = new OnlineInfoTask(listener);
                            // Stored so the wait dialog's cancel and onDestroy can stop the query.
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            // TrackMetadata.empty() takes the no-data branch of
                            // handleTrackMetadata. Because it is not null, that branch does not
                            // mark the uri as bad.
                            handleTrackMetadata(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                // Result path for files: closes the wait dialog, clears the fetch
                                // state, and falls back to the playlist title when the tags carry
                                // none.
                                removeDialog(DIALOG_WAIT_GETTING_INFO);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFORMATION);
                            }
                        };
                        // Bundled assets are read through an asset file descriptor; any other uri
                        // is fetched by RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // Assets sit under the playlist folder: folder "f" and uri "a.mp3"
                                // give "f/a.mp3". An empty or null folder leaves the uri as it is.
                                if (folder != null && ! "".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, for example when it is missing. AssetInfoTask closes
                                // any descriptor it receives.
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Posted so the wait dialog is removed after the current
                                // showDialog call has returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Example: an item with no description and the title
                                            // "Song" shows "Song" in the toast; with neither, it
                                            // shows the uri.
                                            String message;
                                            String description = item.description;
                                            if (description != null && description.length() > 0) {
                                                message = description;
                                            } else {
                                                String title = item.title;
                                                if (title != null && title.length() > 0) {
                                                    message = title;
                                                } else {
                                                    message = item.uri;
                                                }
                                            }
                                            Toast.makeText(Audio399098.this, message, Toast.LENGTH_LONG).show();
                                            showingTrackInfo = false;
                                            removeDialog(DIALOG_WAIT_GETTING_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask info = new RemoteInfoTask(listener);
                            trackInfoTask = info;
                            // The same listener receives the remote tags, so remote files and
                            // assets end in the same dialog path.
                            info.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so the wait dialog is closed once
                    // showDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showingTrackInfo = false;
                                removeDialog(DIALOG_WAIT_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The refresh item exists only when needRefreshAction is set; progress requested before the
     * menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)  {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The item is kept so updateRefreshMenu and stopRefreshSpinner can change its action
            // view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Defers to AndromoActivity's three-argument variant, which adds nothing and returns true,
        // so the inflated menu shows.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * When the menu item exists, it is updated now and the flag is cleared. Otherwise
     * progressPending keeps the request until onCreateOptionsMenu runs.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            // A ProgressBar as the action view replaces the item's icon with a spinner.
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes. Any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                // Example: a stored SHUFFLE checks shuffle_mode_on, and SEQUENTIAL checks
                // shuffle_mode_off.
                MenuItem item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the track index given in onCreateTrackContextMenu, and INVALID_POSITION (-1) goes to
     * super. Every known group ends in true after the switch, even when its checks fail; unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        if (selectedIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        AudioItem trackItem;
        String text;

        int group = item.getGroupId();
        switch (group) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // Each sound entry needs write-settings access first and storage permission
                // second. requestWriteSettingsPermission and requestStoragePermission keep the
                // type and track across those steps.
                if (showRingtoneOption) {
                    // Without write-settings access, the user is first sent to the system settings
                    // page, and onActivityResult retries on return.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (showShareOption) {
                    // If the share intent cannot be built, a toast shows and the method still
                    // returns true after the switch.
                    Intent intent = null;
                    if (playlist != null) {
                        trackItem = playlist.getItem(selectedIndex);
                        if (trackItem != null ) {
                            text = describeTrack(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceUtils.getAppName(this,
                                        appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null) {
                        // Showing the wait dialog makes onPrepareDialog start the metadata fetch
                        // for this item.
                        pendingTrackInfoItem = trackItem;
                        showDialog(Audio399098.DIALOG_WAIT_GETTING_INFO);
                    }
                }
                break;
            case 11:  // download, then play
                if (playlist != null) {
                    trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null && trackItem.isCacheable() && ! trackItem.type.isLiveStream()) {
                        // Every PendingIntent gets a fresh request code from IdGenerator. With a
                        // shared code and an equal intent, flags 0 would return the earlier
                        // PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = trackItem.title;
                        Intent autoIntent = new Intent(ACTION_PLAY, null,
                                Audio399098.this, AudioService.class);
                        autoIntent.putExtra(EXTRA_TRACK_INDEX, selectedIndex);
                        autoIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null) {
                            autoIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }
                        // The play intent carries what identifies the playlist and can reload it:
                        // its id, the manager's preference prefix and a PendingIntent for the load
                        // request.
                        autoIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio399098_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            autoIntent.putExtra(EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Audio399098_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_FILENAME);
                        autoIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent =
                                PendingIntent.getService(this, requestCode, autoIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound, the download is queued directly with
                            // the play intent attached. Otherwise the same request goes out as an
                            // ACTION_CACHE_DOWNLOAD start intent.
                            if (audioCacheService != null) {
                                // With the cache bound, the download is queued at once with the
                                // play intent attached.
                                audioCacheService.download(trackItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returns null; the item still counts as
                        // handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:  // download
                if (playlist != null) {
                    trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null && trackItem.isCacheable() && ! trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download: the uri is queued directly when the cache is
                            // bound, or otherwise sent as a start intent with autoplay off.
                            audioCacheService.enqueueDownload(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:  // cancel download
                // Cancelling works only through a bound cache service; there is no start-intent
                // route.
                if (playlist != null && audioCacheService != null) {
                    trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:  // play
                // Groups 14 and 15 both start the chosen track, as a row tap does.
                playTrackAt(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:  // pause
                // Pause and stop act only when the service plays our playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null) {
                    // Example: with the service playing this list at index 2, pausing row 2 sends
                    // the pause action, while pausing row 5 does nothing.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 17:  // stop
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        // Same conditions as for pause.
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 18:  // rewind to the start
                // The player is rewound only for the current track of our playlist. The cached
                // playback position is reset to 0 whenever the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(selectedIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        // For any other row, or another list, only the remembered position is
                        // reset, and only when the cache is bound.
                        audioCacheService.setPlaybackPosition(playlist.getTrackUri(selectedIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:  // remove download
                if (playlist != null) {
                    trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            // Removal goes to the bound cache directly, or otherwise as an
                            // ACTION_CACHE_DELETE start intent.
                            audioCacheService.deleteCached(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave handled false, so their result is whatever super returns.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always reports that there is no current track, whatever the player
                // state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so refreshAdapter returns to it after the
                // reload.
                savePlaylistState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text, in order of preference: the service's now-playing text plus the uri
                // of a remote item, else the playlist's current track, else the app name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        // Example: title "Song" and a remote item with uri "u" give the
                        // listening_to text for "Song", a space, then "u".
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // When the service is not prepared, the selected track of our list is
                    // described instead.
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are ignored until a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // handled is true even with no service, so the stop item is consumed either way.
                handled = true;
                break;
            default:
                break;
        }
        if (! handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
        } else {
            return true;
        }
        // Reached only when neither this switch nor super handled the item.
        return false;
    }

    /**
     * Transport buttons. Play hands our playlist to the service and starts at its current index.
     * Prev and next drive the service only when it plays our playlist; otherwise they move our
     * current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            Intent audioServiceIntent = null;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets our list even if it was playing another playlist, so play
                    // switches the player to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioServiceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int defaultTrack = 0;
                    if (playlist != null) {
                        // With no playlist, track 0 is requested.
                        defaultTrack = playlist.getCurrentIndex();
                    }
                    audioServiceIntent.putExtra(EXTRA_TRACK_INDEX, defaultTrack);
                    audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(audioServiceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    audioServiceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    audioServiceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    audioServiceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                } else if (this.playlist != null) {
                    // When the player is not on our list, only our selection moves and the rows
                    // are redrawn; the service is not told.
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    audioServiceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                } else if (this.playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Each tap toggles between the two shuffle modes and shows a toast for the new
                // one.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so this is always true
     * on those releases.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reports whether the user has allowed this app to modify
            // system settings.
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Asks the user to open the system write-settings page for this package. The pending request
     * is kept for onActivityResult and cleared on refusal or cancel.
     */
    private void requestWriteSettingsPermission(int type, int trackPosition) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" data uri scopes the settings page to this app.
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                // onActivityResult ignores the result code and calls
                                // canWriteSettings again to learn the outcome.
                                startActivityForResult(intent, Audio399098.REQUEST_CODE_MANAGE_WRITE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // True unless the device reports that it has no telephony radio
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so ringtones are refused only
        // when the phone type reads PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a return from the write-settings page is handled here. The retry still goes through the
     * storage-permission check in requestStoragePermission.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE) {
            if (canWriteSettings()) {
                // Retry the pending request now that settings may be written
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    // The stored type and track go through the storage path, which may ask the
                    // user once more.
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                // Still no access, so the waiting request is dropped.
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        // super runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1..3 are the sound requests from requestStoragePermission. The pending fields are
     * cleared afterwards for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionTrack was stored with the request, so the row the user
                    // originally chose is used.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The track-info entry appears only for a real item, and the ringtone entry only on devices
     * with telephony. An invalid index gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                // An index whose item is null still gets the sound and share entries, under a
                // generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The same telephony rule as in setAsSound, so the ringtone entry is not offered where
            // it would be refused.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_GROUP_ALARM,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_GROUP_SHARE,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "T", artist "R", year "Y", no album gives "T (R, Y)", and a remote item then
     * adds a space and its uri. Without a title only the uri is used. The result is always wrapped
     * in listening_to.
     */
    private String describeTrack(AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    // Example: album "A", artist "R" and year "Y" give "(A, R, Y)"; album and year
                    // alone give "(A, Y)".
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                text += title;
                if (trackItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + trackItem.uri;
                }
            } else {
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    text += trackItem.uri;
                }
            }
        }
        // The listening_to format always wraps the text, even when the text is empty.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Saves an expandable playlist unless a save is already running. Then it cancels the cache
     * sync, unbinds, and unregisters the receivers registered in onStart. Cached views are dropped
     * so the next update looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio399098_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }
        if (cacheSyncTask != null) {
            // After cancel, the pass stops at its next item check and onPostExecute skips the
            // redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Cleared together with serviceBound, so the next onStart binds again.
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            // Broadcasts sent while the screen is stopped are missed. On the next start,
            // updateControls and the rebind's onServiceConnected catch up from the service.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // A paused clock blinks again once the service reconnects on the next start.
        stopBlinking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so refreshAdapter can restore it later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels an unfinished track-info fetch and forgets its item before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Once the service reference is dropped, every later check treats the player as absent.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The same content ad call as in onCreate, made again once the posted delay has passed.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // Called by AndromoActivity.onCreate before any view lookup in this class.
        setContentView(R.layout.audio_main);
    }

    /**
     * retainingInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the player once per start; serviceBindRequested covers the gap until
     * onServiceConnected. Each receiver is registered only after onStop has cleared it, so none is
     * registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        Intent startPlayerIntent = null;
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            startPlayerIntent = new Intent(ACTION_START, null,
                    Audio399098.this, AudioService.class);
            startPlayerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates the service when needed; onServiceConnected completes the
            // setup.
            bindService(startPlayerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound after the player, so its task finds the player connected.
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls refresh from whatever service is already known, and a new bind refreshes
        // them again in onServiceConnected.
        updateControls();
    }

    // Reconciles the audio cache state with the playlist and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; the background pass reads the activity's fields
         * directly.
         */
        Audio399098 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // True when any cache mark changed; onPostExecute redraws only in that case.
            boolean synced = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Rules for each item: a downloaded mark stays only while keepDownloads is on and
                // the local file exists. A DOWNLOADED state without the mark either regains the
                // mark or drops to NONE.
                boolean keepDownloads = CachePolicy.keepDownloads();
                boolean resumeQueued = CachePolicy.resumeQueuedDownloads();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, nothing counts as current.
                    // isCurrent matters only together with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Each item checks isCancelled, so onStop can end the pass early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Example: a downloaded item whose local file has been deleted loses
                            // its downloaded mark.
                            if (cacheItem.downloaded) {
                                if (! (keepDownloads && activity.isCachedFileAvailable(cacheItem.localFile))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    synced = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.localFile)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }
                            CacheItem.CacheState newState = cacheItem.state;
                            // Start downloads for queued items
                            if (resumeQueued && newState ==
                                    CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((newState == CacheItem.CacheState.PLAYING
                                    || newState == CacheItem.CacheState.STREAMING)
                                    && (! playingThisPlaylist || ! isCurrent)) {
                                // A PLAYING or STREAMING mark that does not belong to the player's
                                // current item of this list is reset to STOPPED.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                synced = true;
                            }
                        }
                        // The current item's mark follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped player leaves the mark
                        // unchanged.
                        if (playingThisPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                synced = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri,
                                    CacheItem.CacheState.PAUSED);
                                synced = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded marks are reconciled; play-state marks
                    // stay as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (! (keepDownloads && activity.isCachedFileAvailable(cacheItem.localFile))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    synced = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.localFile)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }
                        }
                    }
                }
            }
            return synced;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the list alone; only a pass that changed something redraws
            // it.
            if (! this.isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
