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
 * Implements the click listener for its own controls and the adapter's track-click and track
 * context-menu callbacks, so the PlaylistAdapter created in refreshPlaylistView calls back into
 * this activity directly.
 */
public class Audio399058 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" key
     * with this activity as context.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it keeps its last
     * value after an unbind in onStop; most uses null-check it before calling the service.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop or a disconnect.
     * serviceBinding is set before bindService so onStart does not issue a second bind while the
     * first is still pending; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The list shown by the adapter and given to the service. It is replaced by the service's own
     * instance when onServiceConnected finds the same playlist there, and by the playlist
     * manager's current list when a load or expansion is broadcast.
     */
    private Playlist playlist;
    /**
     * Null until cacheConnection connects. Context-menu cache actions call it directly when it is
     * set and otherwise send intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheListener;
    /**
     * Background reconciliation started each time the cache service connects; onStop cancels it
     * and drops the reference.
     */
    private CacheStateTask cacheTask;

    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager:
     * onStart registers only null ones and onStop unregisters and nulls them, so repeated starts
     * never register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * Refresh action item from the last onCreateOptionsMenu, or null when the menu is not built
     * yet or the item was removed because refreshNeeded is false.
     */
    private MenuItem refreshItem;

    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * True only while a refresh spinner was requested but refreshItem did not exist yet;
     * onCreateOptionsMenu replays it once the item is found, stopRefreshProgress clears it, and it
     * is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays; it decides between a
     * manager-loaded and a resource-built list and whether onStop and onRestart talk to the
     * playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * Starting tint for active and inactive controls; applyThemeColors replaces both at the end of
     * onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int swatchColor;

    private boolean retainingConfig;

    /**
     * Feature switches for the context and options menus; each gates both adding an entry and
     * acting on it when chosen.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    /**
     * Blink phase of the current-time label: true while the label is hidden.
     */
    private boolean currentTimeHidden = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task listeners run on
     * the UI thread, where dialogs may be removed and shown.
     */
    private final Handler handler = new Handler();
    /**
     * One reused toast, so repeated mode toggles replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Auto-play requests, consumed once both the service and the playlist exist. autoPlayTrack
     * comes from the AutoPlayTrack intent extra, -1 for none, and wins over autoPlayPending, which
     * plays track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * URI of the last live stream whose online metadata came back null, so hasNewBadHtml skips
     * fetching it again. Volatile so a write made on any thread is seen by the UI thread; saved
     * across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Content of the track-info dialog, written by fillTrackInfo or the file-info listener, read
     * by onPrepareDialog and saved in the instance-state bundle; a null or empty field hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be open; cleared by its OK button or cancel, saved
     * across recreation, and when set onCreate loads an expandable playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched, non-null only during the progress-dialog step; saved as a
     * parcelable so a recreated activity still sees a fetch in progress.
     */
    AudioItem infoItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Managed dialog ids for showDialog and onCreateDialog; they are a separate namespace from the
     * permission request codes, so the shared value 2 does not collide.
     */
    static final int TRACK_INFO_ID = 2;
    static final int GETTING_TRACK_INFO_ID = 3;

    /**
     * Instance-state keys; onSaveInstanceState and onCreate must use the same text for each, or
     * the value reads back as null, false or 0.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Keys in the activity's getPreferences(0) file: savePlaybackState writes all three, and
     * refreshPlaylistView reads the list index back to restore scrolling.
     */
    private static final String listIndexKey = "listIndex";
    private static final String playerStateKey = "playerState";
    private static final String currentTrackKey = "currentTrack";

    /**
     * Keys in the getPrefs file; the stored values are enum constant names that getShuffleMode and
     * getRepeatMode parse with valueOf.
     */
    private static final String playlistModeKey = "PLAYLIST_MODE";
    private static final String repeatModeKey = "REPEAT_MODE";

    /**
     * Permission flow ids. Each PERMISSION_* id is parked in pendingType and reused as the
     * requestPermissions request code, so onRequestPermissionsResult can map it back to a
     * RingtoneManager type; REQUEST_WRITE_SETTINGS_ID marks the write-settings screen's result.
     */
    private static final int PERMISSION_RINGTONE_ID = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND_ID = 2;
    private static final int PERMISSION_ALARM_SOUND_ID = 3;
    private static final int REQUEST_WRITE_SETTINGS_ID = 50;
    /**
     * The ringtone request waiting on a permission step: the PERMISSION_* id and the track
     * position, both -1 when nothing waits. Each cancel, refusal or completion resets both.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Resource id from ResourceUtils.getDefaultTitleId, used to name the app in share text when no
     * track text is available.
     */
    int defaultStationId = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service that is read with get() on every
            // connect; the later steps check audioService for null before touching it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar and buttons first reflect
            // whatever list the service already holds.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Three outcomes: the service's non-empty list is the same playlist, so the activity
            // adopts that instance and both share one object; the service has no list or an empty
            // one, so it receives the activity's; or it holds a different playlist, which is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Whenever the service takes on this playlist, here and in the other hand-over
                    // paths, its errorCount is reset and auto-resume is turned off.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // Pending auto-play runs only inside this block, where playlist and service both
                // exist; an explicit track index wins, otherwise autoPlayPending starts track 0,
                // and each request is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Repaints the shuffle and repeat icons from the stored modes now that the service is
            // present.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last value until onDestroy, and
            // serviceBinding is left as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Calls switchFile and prefetch with fixed file names, then starts CacheStateTask with
            // this activity set before execute, because doInBackground reads the activity's fields
            // through it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.prefetch("Audio399058_cache.dat");
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio399058.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and listener are cleared; onStart binds again while cacheBound
            // is false.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Until setCurrentTimeText has looked the label up it is null, and a tick does nothing
            // and leaves the phase unchanged.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run reschedules itself on the seek bar
     * only when isPlaying is true, so a pause, or a null seekBar after onStop, ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getCurrentPosition();
                    // -1 means the position is unknown; the label then shows 0:00.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the event name by lowercasing "Audio" and appending "_event", which gives
     * "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio399058_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Parent activity class names come from the shared activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() { return Audio399058.parentChecker.isAvailable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers the three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio399058_activity_title);
        // Fills the controls stub with the music_controls layout; the button lookups below depend
        // on this inflation happening first.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own layout id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is optional in the layout, so a missing button simply gets no listener;
        // onClick dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, which is used without a null check;
        // setHasFixedSize lets the list skip relayout when items change but its own size does not.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the id as not yet resolved.
        if (defaultStationId == -1) {
            defaultStationId = ResourceUtils.getDefaultTitleId(this);
        }
        boolean trackInfoPending;
        // When restoring, trackInfoPending becomes true if the info dialog was showing or a fetch
        // was under way, which later makes an expandable playlist load with a max age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A saved infoItem means a fetch was running when the activity was torn down.
            infoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (infoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the last status line back before any service update arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }
        // AutoPlayTrack is a track index; a missing extra gives -1, meaning no auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // If the playlist manager is not busy the list is set up now; otherwise the manager's
        // current list is shown until its broadcast arrives.
        if (!Audio399058_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio399058_track_types, R.array.Audio399058_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Asks the manager to load the saved playlist file, passing a max age of 86400000
                // ms (24 hours) normally and 0 when track info was showing or being fetched; the
                // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four parallel resource
                // arrays under a fixed asset folder, with shuffle and repeat modes taken from the
                // stored preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio399058/playlist_846937_702461_399058";
                Playlist.PlaylistBuilder trackBuilder = builder.loadFromResources(this, R.array.Audio399058_track_files,
                        R.array.Audio399058_track_titles, R.array.Audio399058_track_descriptions,
                        R.array.Audio399058_track_types);
                trackBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandability flags are worked out here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio399058_track_types,
                        R.array.Audio399058_track_files);
            }
            // The manager's list is shown until its load or expansion reports.
            playlist = Audio399058_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistView();
            // An expansion already in progress gets its spinner back.
            if (Audio399058_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take colors from the toolbar theme, because no swatch color
        // is known yet.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is requested again when the delayed ad load fires.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When both buttons exist exactly one is visible: pause only when the service is playing and
     * its playlist is this one, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With the menu item present the spinner is shown at once and nothing is deferred; without it
     * progressRunning records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean shouldStart = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            shouldStart = false;
        }
        progressRunning = shouldStart;
    }

    /**
     * Restores the plain refresh icon and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * True whenever the bound service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist; nothing happens before the service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.solvivel.laguminang2018lengkap.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.solvivel.laguminang2018lengkap.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go to the service as intents through startService rather than as
                // direct calls.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist it moves the track; otherwise only the
                // local cursor moves and the list is redrawn so the highlight follows, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                Playlist.ShuffleMode playlistMode = this.getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode(playlistMode, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(playlistMode, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Menu group ids double as action codes for onContextItemSelected, and each item id is the
        // track position, so the handler knows both the action and the track.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs the item itself, so it is offered only when getItem returns
                // one.
                menu.add(6, position, 0, this.getString(R.string.audio_context_menu_track_info));
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, this.getString(R.string.audio_context_menu_ringtone));
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, this.getString(R.string.audio_context_menu_notification_sound));
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, this.getString(R.string.audio_context_menu_alarm_sound));
            }
            if (shareEnabled) {
                menu.add(4, position, 0, this.getString(R.string.audio_context_menu_share));
            }
        }
    }

    /**
     * Before Android M there is no write-settings permission to check, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Takes a RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. It does not
     * take the PERMISSION_* ids. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    /**
     * Only a reported PHONE_TYPE_NONE means no telephony; a missing TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * Back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the ringtone chain when system settings are not writable: the request is
     * parked in pendingType and pendingTrack, and OK opens the system write-settings screen for
     * this package, whose return lands in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int menuItemId) {
        pendingType = ringtoneType;
        pendingTrack = menuItemId;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.solvivel.laguminang2018lengkap");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ID);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(prompt, listener, cancelListener);
    }

    /**
     * Second step of the ringtone chain. With storage permission granted it sets the sound at
     * once; otherwise it asks, after a rationale dialog when the system suggests one, and
     * onRequestPermissionsResult finishes with pendingTrack.
     */
    private void requestStoragePermission(final int ringtoneType, final int menuItemId) {
        pendingType = ringtoneType;
        pendingTrack = menuItemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the PERMISSION_* id here, so it serves
                                // as the request code.
                                ActivityCompat.requestPermissions(Audio399058.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(prompt, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the flow id to a RingtoneManager type, for example
            // PERMISSION_NOTIFICATION_SOUND_ID (2) to TYPE_NOTIFICATION, which is what
            // setAsRingtone and getRingtoneTypeName expect.
            switch (ringtoneType) {
                case PERMISSION_RINGTONE_ID: {
                    setAsRingtone(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_NOTIFICATION_SOUND_ID: {
                    setAsRingtone(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_ALARM_SOUND_ID: {
                    setAsRingtone(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request is done, so the parked values are cleared.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen the result code is not used: access is checked again
        // and, if granted, the parked request continues to the storage step, otherwise it is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_ID) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestStoragePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 means no track and
        // goes straight to the superclass.
        int itemId = item.getItemId();
        boolean handled = false;
        Intent intent = null;
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 differ only in the sound type: each checks write-settings access
                // first, then storage permission, before setAsRingtone runs.
                case 1: {
                    handled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_RINGTONE_ID, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE_ID, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    handled = true;
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_NOTIFICATION_SOUND_ID, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND_ID, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    handled = true;
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_ALARM_SOUND_ID, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM_SOUND_ID, itemId);
                        }
                    }
                    break;
                }
                // Share builds the text from the chosen track, falls back to naming the app, and
                // sends it as plain text to any ACTION_SEND handler.
                case 4: {
                    handled = true;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String nowPlayingText = getNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    String station = ResourceUtils.getAppName(this, defaultStationId);
                                    nowPlayingText = getString(R.string.listening_to, station);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Track info stores the item and opens the progress dialog; onPrepareDialog starts
                // the fetch for it.
                case 6: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            infoItem = selectedItem;
                            this.showDialog(GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                }
                // Download then play, for cacheable non-live items only: a play intent for the
                // track is wrapped in a PendingIntent and handed to the cache service as the
                // download's resume intent.
                case 11: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && (!selectedItem.type.isLiveStream())) {
                                // PendingIntents whose intents differ only in extras match and get
                                // reused, so each one here gets its own request code from
                                // IdGenerator.next.
                                int queuedCacheDownloadId = IdGenerator.next();
                                Playlist queuedCachePlaylist = playlist;
                                String queuedItemTitle = selectedItem.title;
                                intent = new Intent("com.solvivel.laguminang2018lengkap.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.solvivel.laguminang2018lengkap.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.solvivel.laguminang2018lengkap.extra.PLAYER_TYPE", 0);
                                if (queuedCachePlaylist != null) {
                                    intent.putExtra("com.solvivel.laguminang2018lengkap.extra.PLAYLIST_ID", queuedCachePlaylist.id);
                                }
                                String managerPrefix = Audio399058_PlaylistManager.getActionPrefix();
                                intent.putExtra("com.solvivel.laguminang2018lengkap.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                                if (queuedItemTitle != null && (!queuedItemTitle.isEmpty())) {
                                    intent.putExtra("com.solvivel.laguminang2018lengkap.extra.TITLE", queuedItemTitle);
                                }
                                // The play intent also carries a PendingIntent that asks the
                                // manager to load the saved playlist file.
                                Intent playlistIntent = Audio399058_PlaylistManager.createLoadIntent(this, "Audio399058_playlist.json");
                                PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                                intent.putExtra("com.solvivel.laguminang2018lengkap.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                                PendingIntent intentToResume = PendingIntent.getService(this, queuedCacheDownloadId, intent, 0);
                                if (intentToResume != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY true and
                                    // the resume intent attached.
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true, intentToResume);
                                    } else {
                                        intent = new Intent("com.solvivel.laguminang2018lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY", true);
                                        intent.putExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY_INTENT", intentToResume);
                                        startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Queues a download without playing, again only for cacheable non-live items.
                case 12: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && (!selectedItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    String uri = selectedItem.uri;
                                    cacheService.enqueueDownload(uri);
                                } else {
                                    intent = new Intent("com.solvivel.laguminang2018lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.solvivel.laguminang2018lengkap.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it this choice does nothing.
                case 13: {
                    handled = true;
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Both groups play the chosen track.
                case 14:
                case 15: {
                    playTrack(itemId);
                    handled = true;
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                case 16: {
                    handled = true;
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    handled = true;
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Restart from the beginning: for the service's current track it seeks to 0 and
                // also resets the cached position; for another track it only resets the position
                // kept by the cache service. The list is redrawn only if something was reset.
                case 18: {
                    handled = true;
                    boolean positionReset = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly or, without a bound service, through a DELETE
                // intent.
                case 19: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                String uri = selectedItem.uri;
                                cacheService.deleteCached(uri);
                            } else {
                                intent = new Intent("com.solvivel.laguminang2018lengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solvivel.laguminang2018lengkap.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups are passed to the superclass.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar when enabled and removed from the menu otherwise.
        if (shareMenuEnabled) {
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
        // Refresh stays only when refreshNeeded; the item is remembered for spinners, and a
        // spinner requested before the menu existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text priority: the service's prepared track title, plus the URI for remote
            // items; else the playlist's current item; else a line naming the app.
            case R.id.share: {
                String nowPlayingText = "";
                AudioItem currentItem = null;
                String trackTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getTrackTitle();
                    // A title equal to the no_track placeholder counts as no title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(selectedItem);
                }
                if (nowPlayingText.length() == 0) {
                    String station = ResourceUtils.getAppName(this, defaultStationId);
                    nowPlayingText = getString(R.string.listening_to, station);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Repeat choices apply only with a playlist; without one handled stays false and the
            // superclass sees the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Shuffle choices leave handled false, so the superclass is also asked and its answer
            // becomes the return value.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Saves scroll and playback state first, then rebuilds the list through the manager,
            // which shows the spinner.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }

        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu shows, the radio item matching each stored mode is checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Picks shuffle_mode_off for SEQUENTIAL and shuffle_mode_on for any other mode.
                int offId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(offId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the PERMISSION_* id; a grant runs setAsRingtone for the parked
        // track, while a refusal or an empty result does nothing.
        switch (requestCode) {
            case PERMISSION_RINGTONE_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_SOUND_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_SOUND_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf throws IllegalArgumentException on a name
     * that is not a RepeatMode constant. The fallbacks to the playlist, then the service, then OFF
     * run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefStr = prefs.getString(repeatModeKey, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(prefStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the icon and stores it; a
     * null or empty message, as passed from the options menu, means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(repeatModeKey, repeatMode.name());
                // commit writes synchronously, so the stored mode is on disk before the next read.
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefStr = prefs.getString(playlistModeKey, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(prefStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the local list every time, even if it was already
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        // When SHUFFLE is chosen, the service's list is reshuffled only if its order differs from
        // the local list's, or if there is no local list.
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            boolean shuffle = true;
            if (playlist != null) {
                shuffle = !otherPlaylist.hasSameOrder(playlist);
            }
            if (shuffle && shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                otherPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(playlistModeKey, shuffleMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * OFF is drawn in the inactive color, ONE_TRACK swaps to the repeat-one icon, ALL_TRACKS uses
     * the plain icon; the color filter set after the switch replaces any set inside it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color = activeColor;
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the current icon and only tints it
     * active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color = activeColor;
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved whenever the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog preparedDialog) {
        super.onPrepareDialog(id, preparedDialog);
        // Fills the info dialog from the trackInfo fields; onCreateDialog must have inflated
        // trackInfoView first.
        if (id == TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced by the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, the trackInfoShoutcast block and description all follow one
                // pattern: heading, divider and text are shown when the value is non-empty, and
                // all three are hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, restoring
                            // trackInfoScrollY, which onSaveInstanceState recorded or the fetch
                            // paths reset to 0.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_ID) {
            // Starts the fetch for infoItem: live streams may try online metadata, other items
            // read tags from an asset or a remote file. Each listener below removes the progress
            // dialog on the handler before showing anything.
            final AudioItem itemRequestingTrackInfo = this.infoItem;
            if (itemRequestingTrackInfo != null) {
                if (itemRequestingTrackInfo.type.isLiveStream()) {
                    // A stream whose last online fetch returned nothing is not fetched again and
                    // gets TrackMetadata.empty(), which fillTrackInfo turns into just the item
                    // title and description; a null URI also takes this path.
                    boolean tryHttp = hasNewBadHtml(itemRequestingTrackInfo.uri);
                    if (tryHttp) {
                        this.infoItem = itemRequestingTrackInfo;
                        OnlineInfoTask.Listener onlineListener = new OnlineInfoTask.Listener() {
                            @Override
                            public void onInfoReceived(TrackMetadata metadata) {
                                // A null answer records this URI as bad before the dialog is
                                // shown.
                                if (metadata == null) {
                                    lastBadHtml = itemRequestingTrackInfo.uri;
                                }
                                handleTrackMetadata(itemRequestingTrackInfo, metadata);
                            }
                        };
                        OnlineInfoTask onlineTask = new OnlineInfoTask(onlineListener);
                        infoTask = onlineTask;
                        onlineTask.execute(itemRequestingTrackInfo.uri);
                    } else {
                        this.handleTrackMetadata(itemRequestingTrackInfo, TrackMetadata.empty());
                    }
                } else {
                    this.infoItem = itemRequestingTrackInfo;
                    // The file listener clears the fetch state at once, then swaps the progress
                    // dialog for the info dialog on the handler, using the item title when the
                    // tags give none and the description from the item.
                    TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_ID);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : itemRequestingTrackInfo.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = itemRequestingTrackInfo.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    };
                    // Assets live under the playlist folder: with folder F and uri "track.mp3" the
                    // path opened is "F/track.mp3", and an empty or null folder uses the uri
                    // alone.
                    if (itemRequestingTrackInfo.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        infoTask = assetTask;
                        try {
                            String uri = itemRequestingTrackInfo.uri;
                            String suri = uri;
                            String folder = playlist.folder;
                            if (folder != null && (!"".equals(folder))) {
                                suri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(suri);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // An unreadable asset clears the fetch state and shows an error toast
                            // instead of the info dialog.
                            e.printStackTrace();
                            infoTask = null;
                            this.infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_ID);
                                        Toast.makeText(Audio399058.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask fileTask = new RemoteInfoTask(fileListener);
                        infoTask = fileTask;
                        fileTask.execute(itemRequestingTrackInfo.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == TRACK_INFO_ID) {
            // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
            // scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo, which onPrepareDialog and
            // onSaveInstanceState consult.
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if (id == GETTING_TRACK_INFO_ID) {
            // Indeterminate wait dialog; cancelling it cancels the running task and removes the
            // dialog, so the next request builds a fresh one through onCreateDialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        infoItem = null;
                        removeDialog(GETTING_TRACK_INFO_ID);
                    }
                }
            });
            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Ends the fetch step, as handleTrackMetadata does: the task and its item are forgotten, so
     * the progress dialog's cancel no longer reaches them.
     */
    void disableTrackInfoKeyHandling() {
        infoTask = null;
        infoItem = null;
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
     * Ends a stream-info fetch: task state is cleared immediately on the calling thread, and the
     * dialog swap is posted to the main-thread handler because the caller may be a task listener.
     */
    void handleTrackMetadata(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_ID);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_ID);
                }
            });
        }
    }

    /**
     * Only the title, trackInfoShoutcast and description can come out non-empty, so the artist,
     * album and year sections stay hidden for streams.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Song" give "Radio", two line
            // separators, then "Song"; an empty stream title leaves just "Radio".
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
            // Five lines: online or offline from status (any non-zero value is online), current
            // and unique listeners, peak, maximum, then bitrate, joined by the line separator with
            // none after the last.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while one is still pending; BIND_AUTO_CREATE creates
        // the service for this binding if it is not running.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent initServiceIntent = new Intent("com.solvivel.laguminang2018lengkap.audio.action.START", null, this, AudioService.class);
            initServiceIntent.putExtra("com.solvivel.laguminang2018lengkap.extra.PLAYER_TYPE", 0);
            bindService(initServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound after the player, so its task finds the player connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts from the service: state, now-playing text, position, track changes
        // and errors, all delivered by LocalBroadcastManager on the main thread.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solvivel.laguminang2018lengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solvivel.laguminang2018lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solvivel.laguminang2018lengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solvivel.laguminang2018lengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solvivel.laguminang2018lengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solvivel.laguminang2018lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solvivel.laguminang2018lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // While audioService is still null this paints the idle state; onServiceConnected repaints
        // once the binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving.
        boolean savePlaylist = playlistExpandable && !Audio399058_PlaylistManager.isSaving(this);
        if (savePlaylist) {
            savePlaylist();
        }
        // The scan checks isCancelled between tracks, so cancelling here stops it at the next
        // track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up afresh later; a null seekBar also stops progressUpdater rescheduling
        // itself.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
        // A paused clock blinks again once the service reconnects on the next start.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the controls bar keeps its background, but the text colors are still
        // applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // -1 means no toolbar text color was given, so the toolbar theme's text color is used when
        // the attribute resolves; otherwise activeColor keeps its previous value.
        if (textColor == -1) {
            int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = textColor;
        }
        // Inactive starts equal to active and becomes the theme's secondary text color when the
        // toolbar theme resolves.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed here; the indicator updates recolor them by mode
        // afterwards.
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // infoItem is saved only while a fetch is running, so its absence on restore means none
        // was.
        if (infoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, infoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view; when that view is not
        // available the offset is not saved and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressRunning);
        outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True for a non-null URL other than lastBadHtml; null gives false, so a null URL is never
     * fetched online.
     */
    private boolean hasNewBadHtml(String url) {
        boolean has = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                has = true;
            }
        }
        return has;
    }

    /**
     * A cached file counts as present only with the cache service bound, a non-empty path and the
     * file on disk; CacheStateTask calls this off the main thread.
     */
    private boolean isCachedFileExisting(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * Builds the share line: the title with any artist, album and year in brackets, then the URI
     * for remote items, or just the URI when there is no title; the result is always wrapped in
     * listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With title T: artist "A" and year "Y" give "T (A, Y)"; album "B" alone gives "T
                // (B)"; year alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append a space and the URI, so "T (A)" with URI u becomes "T (A)
                // u".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI stands alone, and with neither the text stays empty
                // before wrapping.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void savePlaybackState() {
        if ((layoutManager != null)) {
            // Stores the first fully visible row, with -1 (no such row) turned into 0, for
            // refreshPlaylistView's scroll restore.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt(listIndexKey, position);
                    // Player state and current index are written only when a playlist exists.
                    if (playlist != null) {
                        String stateName = playlist.playerState.name();
                        int currentTrack = playlist.getCurrentIndex();
                        prefsEdit.putString(playerStateKey, stateName);
                        prefsEdit.putInt(currentTrackKey, currentTrack);
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Rebuilds the playback panel from the service. With the service on this playlist the bar is
     * enabled, sized and positioned once prepared, and seeking is wired up; otherwise everything
     * resets to the idle look and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                boolean enableControls = audioService.isPrepared();
                if (enableControls) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service title replaces the status line only when the title view is not
                    // cached yet or the status is missing or equals no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        int defaultProgress = 0;
                        seekBar.setProgress(defaultProgress);
                        setCurrentTimeText("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormatter.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Each call made while playing posts another progressUpdater run a second
                    // later.
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service holds this playlist; the
                // time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Idle look: disabled bar at zero, play button, zero times, no_track title and a
                // steady clock.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends LOAD to the manager with the playlist file name and maxAgeMillis as MAX_AGE_MILLISECS;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.action.LOAD", null, this, Audio399058_PlaylistManager.class);
        String playlistFilename = "Audio399058_playlist.json";
        loadIntent.putExtra("com.solvivel.laguminang2018lengkap.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.solvivel.laguminang2018lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.action.SAVE", null, this, Audio399058_PlaylistManager.class);
        String playlistFilename = "Audio399058_playlist.json";
        saveIntent.putExtra("com.solvivel.laguminang2018lengkap.PlaylistManager.extra.FILENAME", playlistFilename);
        // The manager saves its current playlist, so it is set before the SAVE intent is sent.
        Audio399058_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so it can be saved and reapplied
        // later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void setTotalTimeText(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Moves the cursor first, then reads the item back through the adapter; nothing plays
            // without an adapter row or a bound service.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.solvivel.laguminang2018lengkap.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Forces setTrackTitle to look the title view up again.
                titleView = null;
                // If the connection has dropped, the play intent is also used to bind again;
                // otherwise the panel refreshes at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onTrackClicked(int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so playback of
            // another list never repaints this screen.
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (playingCurrentPlaylist) {
                if ("com.solvivel.laguminang2018lengkap.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.STATE");
                    // The STATE extra must be a PlayerState constant name; valueOf throws if it is
                    // missing or unknown.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title and the pause button, and zeroes the clock
                        // before the first position arrives.
                        case Preparing: {
                            if (audioService != null) {
                                String title = audioService.getTrackTitle();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        // Stopped re-finds the seek bar if onStop dropped it, and clears the title
                        // to an empty string unless it already shows no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                String title = "";
                                setTrackTitle(title);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Redrawn after every state change so row highlights follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.solvivel.laguminang2018lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are skipped while seekBar is null, between onStop and the
                    // next updatePlaybackUi.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.solvivel.laguminang2018lengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.solvivel.laguminang2018lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; a real text arriving while the service is stopped
                    // is blanked when a title is already showing.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped) {
                            boolean statusAvailable = (statusText != null) && (!statusText.equals(getString(R.string.no_track)));
                            if (statusAvailable) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.solvivel.laguminang2018lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.solvivel.laguminang2018lengkap.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title line.
                    String message = intent.getStringExtra("com.solvivel.laguminang2018lengkap.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Mode preferences live in this named file, apart from the getPreferences(0) file used for
     * scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        String prefFile = "com.solvivel.laguminang2018lengkap.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefFile, 0);
        return prefs;
    }

    private void setAsRingtone(int trackIndex, final int ringtoneType) {
        // Each failed check shows its own toast: storage must be mounted, the index valid, the
        // item not a live stream, and telephony present for TYPE_RINGTONE.
        boolean externalStorageState = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageState) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // ringtoneType is a RingtoneManager type here, as getRingtoneTypeName
                        // requires.
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        boolean telephonySupported = hasTelephony();
                        if (!telephonySupported && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        } else {
                            // The actual work is handed to SetRingtoneService with the item, the
                            // playlist folder and the type.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.solvivel.laguminang2018lengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.solvivel.laguminang2018lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.solvivel.laguminang2018lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvivel.laguminang2018lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solvivel.laguminang2018lengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED adopts the manager's list with the stored modes, hands it to the service,
            // shows and saves it, then refreshes the panel and blinking.
            if ("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the list is replaced: the service is updated only when bound and
                // holding no list or the same playlist as the old local one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio399058_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistToService carries the service's position and player state into
                    // the new list before it is shown.
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                        if (playingCurrentPlaylist) {
                            AudioService.PlayerState state = audioService.getPlayerState();
                            if (state == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: rebuild it from the resource arrays.
                expandPlaylist();
            } else if ("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED follows the LOADED steps without saving here, because the expansion
                // intent already asked the manager to save, and it ends the spinner.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio399058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must be a PlaylistStatus name; only ERROR_EXPANDING matters here, ending
                // the spinner.
                String statusString = intent.getStringExtra("com.solvivel.laguminang2018lengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void syncPlaylistToService(Playlist newPlaylist) {
        // Hands newPlaylist to the service after carrying over its position and player state;
        // callers pass the field playlist itself, so the isSameAs check compares the service's
        // list with this same list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // If the service's list does not match, it is replaced only when it is the same
                // playlist as the new one (isSamePlaylist). In that case its current position is carried
                // over to the new list.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Recovery order: keep the service list's index if its item is the service's
                    // current item; else look that current item up in the new list with
                    // indexOfItem, then indexOfUri; else -1. Example: index -1 with the current
                    // URI at position 4 of the new list sets the new list to 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state whenever the service holds a list.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached unless the early return fired, including when the service had no list at
            // all.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void expandPlaylist() {
        // Rebuilds the list through the manager: it seeds the manager with a playlist made by the
        // builder alone with folder, modes and id, passes the four resource array ids, and asks it
        // to save afterwards; EXPANDED or ERROR broadcasts follow.
        Intent expandIntent = new Intent("com.solvivel.laguminang2018lengkap.Audio399058.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio399058_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio399058/playlist_846937_702461_399058";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio399058_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.solvivel.laguminang2018lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio399058_track_files);
        expandIntent.putExtra("com.solvivel.laguminang2018lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio399058_track_titles);
        expandIntent.putExtra("com.solvivel.laguminang2018lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio399058_track_descriptions);
        expandIntent.putExtra("com.solvivel.laguminang2018lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio399058_track_types);
        String playlistFilename = "Audio399058_playlist.json";
        expandIntent.putExtra("com.solvivel.laguminang2018lengkap.PlaylistManager.extra.FILENAME", playlistFilename);
        expandIntent.putExtra("com.solvivel.laguminang2018lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is shown now or deferred until the menu exists.
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        // Shows the current playlist, restores the saved scroll row, and settles auto-play once
        // both the playlist and the service exist.
        if (recyclerView == null) return;
        // The adapter is created once with this activity as click and menu listener; later calls
        // only swap its playlist.
        if ((recyclerView.getAdapter() == null)) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio399058));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt(listIndexKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or paused on another playlist,
                // so a paused session of this same playlist is not restarted; the request is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stops only once the label has been looked up, and forces it visible so a stopped blink
        // does not leave it hidden.
        if (blinkTimer != null && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored; the toast is created once with empty text and then reused.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                String emptyToastText = "";
                toast = Toast.makeText(Audio399058.this, emptyToastText, Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a stop, an expandable list is refreshed according to the manager's saved status:
        // EXPANDED expands again and SAVED reloads the file with a 24-hour max age; other statuses
        // do nothing.
        if (playlistExpandable) {
            AdManager.clearQueuedAd();
            PlaylistStatus playlistStatus = Audio399058_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info task and drops the service reference before the superclass tears
        // down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Reconciles the cache state of every playlist track with the files on disk and the player state.
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; doInBackground reads this activity's playlist and both services
         * through it.
         */
        Audio399058 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (currentPlaylist != null && activity.cacheService != null) {
                // CachePolicy decides whether downloads are kept on storage and whether queued
                // downloads may resume.
                boolean storageAvailable = CachePolicy.keepDownloads();
                boolean downloadAllowed = CachePolicy.resumeQueuedDownloads();
                if (activity.audioService != null) {
                    // isCurrent below only matters together with playingThisPlaylist, so with
                    // another playlist no track is treated as current.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops between tracks once onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Downloaded flag set but downloads not kept or the file gone: the
                                // flag is cleared. State DOWNLOADED without the flag: the flag is
                                // set if the file exists, else the state drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileExisting(cacheItem.localFile))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.localFile)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start once CachePolicy allows downloading, and
                                // only for cacheable items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A track left PLAYING or STREAMING that is not the service's
                                    // current track of this playlist is marked STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged in any other state.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the disk checks run; a track already consistent, or in
                    // any state other than DOWNLOADED without the flag, is skipped with continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.localFile)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.localFile)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
