/*
 * Shows a list of audio tracks with a transport bar (play, pause, previous, next, shuffle, repeat
 * and a seek bar), and controls playback by sending intents to a bound AudioService. The playlist
 * is built straight from resource arrays, or, when it is expandable, loaded, expanded and saved
 * through Audio233808_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver copies the service's state, position and
 * now-playing text into the views. Track context menus set a track as ringtone, notification or
 * alarm sound after a write-settings and then a storage permission step; they also share a track,
 * start or cancel downloads, and open a track-info dialog filled by background tasks. Shuffle and
 * repeat modes are stored in SharedPreferences and applied to both the activity's playlist and the
 * service's playlist. Binding and receivers are set up in onStart and torn down in onStop.
 */
package com.mivorio.dev674155.app715704;

import android.app.Dialog;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport views and as the track click and track
 * context-menu listener; refreshAdapter passes this activity to the PlaylistAdapter constructor
 * three times, which is how row clicks and context menus reach onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio233808 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about "material".
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * The activity's own playlist. It is null until it is built from resources in onCreate or
     * delivered by the playlist manager. It may also be swapped for the service's instance when
     * both describe the same playlist, so that both sides share one current index.
     */
    private Playlist playlist;

    /**
     * Names the SharedPreferences file that holds REPEAT_MODE and PLAYLIST_MODE. The list scroll
     * index, player state and current track go instead to getPreferences(0), which is a separate
     * file.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev674155.app715704.AudioActivity";

    /**
     * Action of the intent used to bind AudioService in onStart.
     */
    private static final String ACTION_START =
            "com.mivorio.dev674155.app715704.audio.action.START";

    /**
     * The actions AudioServiceReceiver is registered for in onStart. The strings must match what
     * the service broadcasts, or the receiver sees nothing.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED";

    private static final String BROADCAST_ERROR =
            "com.mivorio.dev674155.app715704.broadcast.ERROR";

    /**
     * Set to 0 on the bind intent in onStart and on the play intent sent by the play button.
     */
    private static final String EXTRA_PLAYER_TYPE =
            "com.mivorio.dev674155.app715704.extra.PLAYER_TYPE";

    /**
     * Carries a PlaybackState constant name. AudioServiceReceiver turns it back into an enum with
     * valueOf.
     */
    private static final String EXTRA_STATE =
            "com.mivorio.dev674155.app715704.extra.STATE";
    /**
     * Position in milliseconds that goes with BROADCAST_POSITION_CHANGED. It defaults to 0 when
     * absent.
     */
    private static final String EXTRA_SEEK_POSITION =
            "com.mivorio.dev674155.app715704.extra.SEEK_POSITION";

    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED";

    /**
     * Title text that goes with BROADCAST_NOW_PLAYING_TEXT_CHANGED. Empty or missing text shows as
     * the no_track string.
     */
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT";

    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE";

    /**
     * Index of the track to play, put on every play intent this activity sends.
     */
    private static final String EXTRA_TRACK_INDEX =
            "com.mivorio.dev674155.app715704.extra.TRACK_INDEX";

    /**
     * File name passed to the playlist manager for load, save and expand, so all three work on the
     * same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio233808_playlist.json";

    /**
     * Result broadcasts from SetRingtoneService, registered for in onStart.
     */
    private static final String BROADCAST_SET_RINGTONE_RINGTONE_SET =
            "com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_SET_RINGTONE_ERROR =
            "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR";

    // Special intent actions and extras for PlaylistManager
    private static final String BROADCAST_PREFIX = "com.mivorio.dev674155.app715704.Audio233808.PlaylistManager.";
    /**
     * The LOAD, SAVE and EXPAND actions write the prefix out in full rather than using
     * BROADCAST_PREFIX, so changing BROADCAST_PREFIX moves only the broadcast actions below.
     */
    private static final String PLAYLIST_MANAGER_LOAD        = "com.mivorio.dev674155.app715704.Audio233808.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_SAVE        = "com.mivorio.dev674155.app715704.Audio233808.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_EXPAND      = "com.mivorio.dev674155.app715704.Audio233808.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_LOADED      = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_NOT_LOADED  = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_SAVED       = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_EXPANDED    = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR       = BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Holds a PlaylistStatus constant name. PlaylistManagerReceiver parses it with valueOf on
     * ERROR broadcasts.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";

    private static boolean sFirstLaunch = true;

    /**
     * The last text given to setTrackTitle. It is kept in the saved-state bundle and compared
     * against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Set when the binding connects and cleared in onDestroy. Most calls into it are guarded for
     * null because the binding is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private CacheStore cacheService;

    private boolean cacheServiceBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 is passed to AppLabel for the fallback share text.
     */
    int shareLabelId = -1;

    /**
     * A pending type of -1 means no ringtone request is waiting. Types 1, 2 and 3 stand for
     * ringtone, notification and alarm and double as permission request codes. The item is a
     * playlist index. Every outcome of the permission flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerPreferences = PlayerType.STREAM;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from codes 1 to 3, which onRequestPermissionsResult uses for the storage permission.
     */
    private static final int PERMISSION_REQUEST_DATA = 50;

    /**
     * Actions and extras for starting AudioCacheService directly, used when no cache service is
     * bound.
     */
    private static final String BROADCAST_CACHE_PREFIX = "com.mivorio.dev674155.app715704.AudioCache.";
    private static final String CACHE_SERVICE_DOWNLOAD = BROADCAST_CACHE_PREFIX + "action.DOWNLOAD";
    private static final String CACHE_SERVICE_DELETE = BROADCAST_CACHE_PREFIX + "action.DELETE";

    private static final String CACHE_EXTRA_FROM_URI = "com.mivorio.dev674155.app715704.extra.FROM_URI";
    private static final String CACHE_EXTRA_AUTOPLAY = "com.mivorio.dev674155.app715704.extra.AUTOPLAY";

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the old one.
     */
    private Toast toast = null;

    /**
     * Both colors stay at these defaults until applyThemeColors replaces them. The controls use
     * primaryColor, and the shuffle and repeat indicators in their off state use iconTintColor.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind that is still pending is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags control both whether context-menu entries are added and whether a selection of
     * them is acted on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flips on every blinker tick, which alternates the current-time view between shown and
     * hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so runnables posted to it run on the activity's
     * thread, where the dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Ids passed to showDialog and removeDialog, and dispatched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Runs when the AudioService binding connects. It takes the service instance, syncs the seek
     * bar and indicators, and reconciles the service's playlist with the activity's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the service
            // instance; a different binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service on connect starts the time blinker, the same way a Paused state
            // broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null)
                    statusBlinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes over the activity's playlist without autoplay, so the
                // list becomes playable through the service without starting sound.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending expand request is served once by playing the first track, then
                // cleared.
                if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }

            // The indicators show the modes saved in preferences, not the service's modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, its reference is kept and it is asked for the cache file
     * named below.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio233808_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Shows or hides the current-time view on each tick; used while playback is paused.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text, then posts itself again after 1000 ms, but only while
     * the service reports playing. A pause or stop therefore ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means it is not known. The else branch passes -1 on, which
                    // SeekBar clamps to 0, and shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getFormattedTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean refreshPending;
    /**
     * Whether the playlist comes through the playlist manager (load, expand, save) rather than
     * being built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    private boolean pendingExpand;
    /**
     * Whether the options menu keeps the refresh item. It is true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * State of the track-info dialog: the item being fetched, the running task, and the texts and
     * scroll offset shown. All of it is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    private int toolbarColor;

    /**
     * Compared by isNewTitle against a live item's uri. When they are equal, no metadata fetch is
     * started and an empty result is shown instead. Saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Keys under which onSaveInstanceState writes state and onCreate reads it back.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Second step of setting a track as a sound, after write-settings access. It records the
     * pending request and then either asks for WRITE_EXTERNAL_STORAGE (after a rationale dialog
     * when Android wants one) or, if already granted, sets the sound at once. Type 1 sets a
     * ringtone, 2 a notification sound, 3 an alarm sound.
     */
    private void requestStoragePermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button requests the permission with the pending
                                // type as request code, so onRequestPermissionsResult can tell
                                // from the code which sound type to set.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio233808.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;
                                    // Declining or dismissing clears the pending request, so a
                                    // later permission result cannot act on a stale item.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        } else {
            // Permission is already held. A type outside 1 to 3 sets nothing, but the pending
            // fields are still cleared.
            switch (type) {
                case 1:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * as given. The answer arrives as a LOADED or NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver. onCreate passes one day normally and 0 when a track-info dialog is
     * being restored, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(PLAYLIST_MANAGER_LOAD, null, this,
                Audio233808_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * The pending task and item are cleared before posting, so a late cancel of the progress
     * dialog finds no task to cancel. The dialog work runs through mainHandler, which was created
     * on the activity's thread. A failed fetch (null info) only removes dialog 3 and shows a toast.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            // A null result posts the failure runnable. Otherwise the dialog texts are built here
            // and the info dialog is shown.
            mainHandler.post(trackInfo == null ? new Audio233808TrackInfoFailureRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    // The platform line separator is used both for the blank line between title
                    // and song and between the stream status lines.
                    final String property = System.getProperty("line.separator");
                    // TrackResult.empty() is compared by reference, so only that shared instance or
                    // null counts as having no stream data. In that case the dialog shows just the
                    // item title.
                    if ((trackInfo == null) || (trackInfo == TrackResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // When the stream reports a song, it is placed under the item title after
                        // a blank line. For example, title "Station" and song "Tune" give
                        // "Station", an empty line, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + property
                                    + property
                                    + trackInfo
                                    .getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Only live sources get the status block: online or offline, current and
                        // unique listeners, peak listeners, max listeners and bitrate, one per
                        // line with no trailing separator. Other items get an empty block, which
                        // onPrepareDialog hides.
                        trackInfoShoutcast = !item.source.isLive() ? "" : new StringBuilder()
                                .append(
                                        (trackInfo.online != 0) ? getString(R.string.metadata_status_online)
                                                : getString(R.string.metadata_status_offline))
                                .append(property)
                                .append(getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners)).append(property)
                                .append(
                                        getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners)).append(property)
                                .append(getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners)).append(property)
                                .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                                .toString();
                    }

                    // Artist, album and year are a remote file's tags (empty for a stream). The
                    // scroll position resets to the top.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    // The description always comes from the playlist item, not from the fetched
                    // info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTitle(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only while the service is playing this activity's playlist;
     * otherwise the play button is shown. Exactly one of the two is visible once both are found,
     * and each view is looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause =  (isPlaying && isPlaybackActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
               pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewTitle(String url) {
        boolean result = true;

        result = (url != null) && (!url.equals(lastBadHtml));

        return result;
    }

    /**
     * First step of setting a track as a sound on devices that gate system settings. After a
     * rationale, it opens the system screen for this package's write-settings access.
     * onActivityResult picks up PERMISSION_REQUEST_DATA and continues with
     * requestStoragePermission while the pending fields are still set.
     */
    private void requestWriteSettingsPermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev674155.app715704");
                        permissionIntent.setData(uri);
                        startActivityForResult(permissionIntent,
                                PERMISSION_REQUEST_DATA);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Looks the total-time view up lazily and caches it. Nothing happens if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * A color of -1 means the text color of the toolbar theme is used; any other value is used as
     * given. If the toolbar_theme attribute does not resolve (id 0), primaryColor keeps its
     * previous value and iconTintColor equals it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
        } else {
            primaryColor = color;
        }

        // The off-state tint for the indicators is the theme's secondary text color derived from
        // primaryColor, which sets off-modes apart from active ones.
        iconTintColor = primaryColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0)
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle),
                    primaryColor);

        // The transport buttons, title and times are tinted with primaryColor. The shuffle and
        // repeat indicators start at iconTintColor, and updateShuffleIndicator and
        // updateRepeatIndicator retint them by mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and, for ringtones only, that isPhoneIdle
     * holds. It then hands the item, the playlist folder and the type to SetRingtoneService. Each
     * failed check shows a toast. ringtoneType must be one of the three RingtoneManager types,
     * because getRingtoneTypeName throws for any other.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio233808.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE depends on isPhoneIdle; notification and alarm sounds
                    // skip this check.
                    if (!isPhoneIdle()
                            && ((ringtoneType == RingtoneManager.TYPE_RINGTONE))) {
                        Toast.makeText(Audio233808.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent =
                            new Intent(Audio233808.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio233808.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio233808.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio233808.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the current-time view up lazily and caches it. The blinker runnable uses the same
     * field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Marks index as current in the activity's playlist, hands that playlist to the service
     * without autoplay, and sends a play intent with the index. The item comes from the adapter,
     * so nothing plays until both the adapter and the service exist. If the service is not bound
     * yet, the same intent is used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(Audio233808.EXTRA_TRACK_INDEX, index);

            startService(intent);
            
            // Clearing the cached title view makes the next updateSeekBar fetch the service's
            // now-playing text, since it sets the title only while this field is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position; onContextItemSelected decodes both. Track info is
     * offered only when the row has an item, and ringtone also needs isPhoneIdle.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneIdle())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233808_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event": "Audio" in lower case followed by "_event".
     */
    private static String getEventSuffix() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Returning from the write-settings screen: if access is now granted and a request is pending,
     * it moves on to the storage permission step; if not, the pending request is dropped. super
     * runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_DATA:

                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) &&
                            (pendingPermissionItem != -1)) {
                        requestStoragePermission(pendingPermissionType,
                                pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and plays the playlist's current index, or
     * 0 without a playlist. Previous and next go through the service when it holds this playlist;
     * otherwise they only move the local selection and redraw the rows. The shuffle indicator
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * back to OFF.
     */
    @Override
    public void onClick(View v){
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(Audio233808.EXTRA_TRACK_INDEX,
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(Audio233808.EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventSuffix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaybackActive includes a non-null check on audioService, so the service calls
                // below do not hit null.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                switch (savedRepeatMode) {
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
    
    /**
     * The menu item id is the row position, set by menu.add, and the group id picks the action. A
     * position of -1 or an unknown group goes to super. Groups handled here report true even when
     * a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareString = getListeningText(selectedItem);
                                // An empty share text falls back to listening_to, formatted with
                                // AppLabel's result for shareLabelId.
                                if (shareString.length() == 0) {
                                    // With shareLabelId at -1, AppLabel gets the fallback value
                                    // described on that field.
                                    shareString = getString(R.string.listening_to,
                                            AppLabel
                                                    .get(Audio233808.this, shareLabelId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;

                case 6:
                    // Track Info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            item1.source.isLive();
                            trackInfoItem = item1;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                // Download and play. Only downloadable, non-live items qualify. A bound cache
                // service is called directly; otherwise AudioCacheService is started with the uri
                // and AUTOPLAY set to true.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            if (item1.isDownloadable() &&
                                    !item1.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(
                                            item1.uri, false, true);
                                } else {
                                    Intent cacheIntent =
                                            new Intent(
                                                    Audio233808.CACHE_SERVICE_DOWNLOAD,
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            Audio233808.CACHE_EXTRA_FROM_URI,
                                            item1.uri);
                                    cacheIntent.putExtra(
                                            Audio233808.CACHE_EXTRA_AUTOPLAY,
                                            true);
                                    startService(cacheIntent);
                                }

                                getEventSuffix();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Download only: the same path as group 11, but with autoplay false in both the
                // direct call and the intent.
                case 12:
                    // Download
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            if (item1.isDownloadable() &&
                                    !item1.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(
                                            item1.uri, false, false);
                                } else {
                                    Intent cacheIntent =
                                            new Intent(
                                                    Audio233808.CACHE_SERVICE_DOWNLOAD,
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            Audio233808.CACHE_EXTRA_FROM_URI,
                                            item1.uri);
                                    cacheIntent.putExtra(
                                            Audio233808.CACHE_EXTRA_AUTOPLAY,
                                            false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs a bound cache service. There is no intent path here.
                case 13:
                    // Stop download
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                    
                // Groups 14 and 15 both play the row through playTrackAt.
                case 14:
                    playTrackAt(position);
                    getEventSuffix();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);
                    getEventSuffix();
                    getActivityTitleForAnalytics();
                    break;
                    
                // Pause and stop (group 17) act only when the service holds this playlist and the
                // row is its current track; other rows are ignored.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart from the beginning. For the current track in the service's playlist it
                // seeks to 0 and, with a cache service, resets the stored value for the uri to 0.
                // For any other row it only resets that stored value, which needs the cache
                // service. The rows are redrawn only when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String url = playlist.getUri(position);
                                audioCacheService.putInt(url, 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                String url = playlist.getUri(position);
                                audioCacheService.putInt(url, 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                // Deleting a cached copy uses the bound cache service directly, or else starts
                // AudioCacheService with the DELETE action and the uri.
                case 19:
                    // Delete cache
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(item1.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent(
                                                Audio233808.CACHE_SERVICE_DELETE,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(
                                        Audio233808.CACHE_EXTRA_FROM_URI,
                                        item1.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Returns at once, so handled is not set to true for groups this activity does
                    // not know.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, restores the dialog and menu
     * state from the bundle, and then either starts a playlist load, builds the playlist from
     * resources, or waits for a load that is already running. It ends by attaching the ad banner,
     * recording the rotation and applying the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233808_activity_title);

        // setInflatedId(View.NO_ID) (View.NO_ID) leaves the inflated root with the id from its own layout.
        // If inflation yields nothing, the stub is hidden.
        final ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Looked up after the stub has been inflated, so the lookups also find views that the
        // controls layout adds.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not change the RecyclerView's own size, so it can skip relayout of
        // itself when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needRestore = false;

        if (savedInstanceState != null) {
           showingTrackInfo = savedInstanceState.getBoolean(
                    KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState
                        .getParcelable(KEY_GETTING_TRACK_INFO);
            // A restore is needed when a track-info dialog was open or a fetch was running. That
            // forces the playlist load below to use a max age of 0.
            needRestore = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState
                    .getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(KEY_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState
                    .getString(KEY_STATUS_TEXT);
            // Restores the title text before any service data arrives, so the title bar is not
            // blank after rotation.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState
                    .getBoolean(KEY_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState
                    .getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(KEY_IS_EXPANDABLE);
        }

        pendingExpand = false;
        // While the manager is already loading, a new request is not started, because its
        // broadcast will deliver the playlist. On a fresh start the expandable flag is still
        // computed, and a running expansion shows the refresh spinner.
        if (!Audio233808_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233808_track_types,
                    R.array.Audio233808_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 3600 * 1000 is 86,400,000 ms, one day; it fits in an int before being
                // widened to long.
                long maxAge = 24 * 3600 * 1000; // Keep playlist for 1 day
                if (showingTrackInfo || needRestore)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built in place from the four resource
                // arrays with the saved modes, and shown at once without going through the
                // manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio233808/playlist_715704_674155_233808";

                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio233808_track_files,
                        R.array.Audio233808_track_titles,
                        R.array.Audio233808_track_descriptions,
                        R.array.Audio233808_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233808_track_types,
                        R.array.Audio233808_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio233808_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes the controls take the toolbar theme's text color until onToolbarSwatchReady
        // supplies a color.
        applyThemeColors(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates a fresh view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. DIALOG_GETTING_INFO is an
     * indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = alertBuilder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_GETTING_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled, together with its item and the dialog.
                        // With no task, cancel leaves trackInfoItem as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is shown as an always-visible action or removed, depending on shareActionEnabled. The
     * refresh item is kept, and its pending spinner replayed, only when needRefreshAction is set;
     * otherwise refreshItem is nulled so showRefreshItem records the request as pending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running track-info fetch, drops the service reference and stops the blinker, so
     * posted ticks and task callbacks do not touch a destroyed activity through these fields.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (statusBlinker != null)
            statusBlinker.stop();
    }

    /**
     * Share builds its text from the service's now-playing text (ignoring empty text and the
     * no_track string), followed by the item's uri when showsUrl is true. Without a track in the
     * service it uses the local current item, and if the text is still empty it falls back to the
     * app label. Shuffle menu choices leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
            {
                String shareString = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.showsUrl())) {
                        if (shareString.length() > 0)
                            shareString += " ";
                        shareString += item1.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        shareString = getListeningText(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            AppLabel.get(this, shareLabelId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The list position is saved before the expansion replaces the playlist, so
            // refreshAdapter can scroll back to it.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventSuffix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shows the no_current_track toast and consumes the selection.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row, the player state and the current track each time the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;
    }

    /**
     * For DIALOG_TRACK_INFO, the title falls back to track_has_no_title. Artist, album, year,
     * stream status and description are each shown with their heading and divider only when the
     * text is non-empty; otherwise all three views are gone. For DIALOG_GETTING_INFO, the fetch
     * for trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleText != null) {
                            if ((trackInfoTitle == null)
                                    || (trackInfoTitle.length() == 0)) {
                                titleText
                                        .setText(getString(R.string.track_has_no_title));
                            } else {
                                titleText.setText(trackInfoTitle);
                            }
                        }

                        View artistHeading = (View) trackInfoView.findViewById(
                                R.id.artist_heading);
                        View artistLine = (View) trackInfoView.findViewById(
                                R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(
                                R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistText != null)
                                artistText.setVisibility(View.GONE);
                        }

                        View albumHeading = (View) trackInfoView.findViewById(
                                R.id.album_heading);
                        View albumLine = (View) trackInfoView.findViewById(
                                R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(
                                R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumText != null)
                                albumText.setVisibility(View.GONE);
                        }

                        View yearHeading = (View) trackInfoView.findViewById(
                                R.id.year_heading);
                        View yearLine = (View) trackInfoView.findViewById(
                                R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(
                                R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearText != null)
                                yearText.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = (View) trackInfoView.findViewById(
                                R.id.shoutcast_heading);
                        View shoutcastLine = (View) trackInfoView.findViewById(
                                R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(
                                R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) &&
                                (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null)
                                shoutcastText.setVisibility(View.GONE);
                        }

                        View descriptionHeading = (View) trackInfoView.findViewById(
                                R.id.description_heading);
                        View descriptionLine = (View) trackInfoView.findViewById(
                                R.id.description_line);
                        TextView descriptionText = (TextView)
                                trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) &&
                                (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(
                                                R.id.scrollview);

                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has been
                                    // laid out; scrolling before layout would have no content
                                    // height to scroll within.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live items fetch stream metadata, unless isNewTitle rejects the uri, in which case
            // an empty result is shown at once. Asset items read tags from the packaged file.
            // Other items are queried as remote streams. Each task result ends in showTrackInfo.
            case DIALOG_GETTING_INFO:
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewTitle(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio233808TrackLoadCallback(this, item));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackResult trackInfo) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        if (item.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(new Audio233808TrackInfoReadyListener(this, item));
                            trackInfoTask = metadataTask;
                            try {
                                String url = item.uri;
                                // The asset path is the playlist folder, a slash and the uri, or
                                // the uri alone when the folder is null or empty. For example,
                                // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = ((folder != null) && !"".equals(folder))
                                        ? folder + "/" + url : url;
                                metadataTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(path)
                                });
                            } catch (IOException e) {
                                // A missing asset still closes out the request: the fallback
                                // shows the item's title and description instead of the tags.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ item.uri });
                        }
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes. A repeat mode
     * without its own entry checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the selected shuffle menu item if it can be found
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleModeItem =
                            subMenu.findItem(R.id.shuffle_mode_off);
                else
                    shuffleModeItem =
                            subMenu.findItem(R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int selectedId = 0;

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                switch (savedRepeatMode) {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending sound type (1 ringtone, 2 notification, 3 alarm). A grant
     * sets the pending item as that sound, and an empty or denied result sets nothing. Other codes
     * go to super, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart. The manager's status decides the action:
     * EXPANDED starts a new expansion, SAVED reloads the saved file up to one day old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus result =
                    Audio233808_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000); // Keep playlist for 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's current scroll offset is read from the live view, so a reopened dialog returns
     * to where the user was. If no dialog is showing, only the last stored offset field is kept
     * and it is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = (View)trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_PENDING, refreshPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reloads the player type, binds AudioService unless a bind is already done or pending, and
     * registers the three receivers. Each receiver is created only when its field is null, which
     * prevents a second registration. updateSeekBar then shows whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerPreferences = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent(ACTION_START, null, this,
                        AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
           }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Audio233808.BROADCAST_STATE_CHANGED);
            intentFilter.addAction(Audio233808.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(Audio233808.BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(Audio233808.BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(Audio233808.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    Audio233808.BROADCAST_SET_RINGTONE_RINGTONE_SET);
            setRingtoneFilter.addAction(Audio233808.BROADCAST_SET_RINGTONE_ERROR);
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    Audio233808.PLAYLIST_MANAGER_LOADED);
            playlistFilter.addAction(Audio233808.PLAYLIST_MANAGER_NOT_LOADED);
            playlistFilter.addAction(Audio233808.PLAYLIST_MANAGER_SAVED);
            playlistFilter.addAction(Audio233808.PLAYLIST_MANAGER_EXPANDED);
            playlistFilter.addAction(Audio233808.PLAYLIST_MANAGER_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, and unregisters each receiver. The cached title view and seek bar are dropped so
     * they are looked up again after the next start, and the refresh spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio233808_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A toolbar color of -1 leaves the controls background alone. titleColor goes to
     * applyThemeColors, where -1 again means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * stop handling still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrackAt.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventSuffix();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores a base playlist with the storage key, saved modes and owner class as the manager's
     * current playlist. It then asks the manager service to expand it from the four resource
     * arrays and to save afterwards, and shows the refresh spinner. The spinner is hidden on an
     * EXPANDED broadcast or on an ERROR carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_EXPAND, null, getApplicationContext(),
                Audio233808_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio233808/playlist_715704_674155_233808";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio233808_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233808_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233808_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233808_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233808_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist. It then
     * scrolls to the saved list index. A pending expand starts the first track only if the service
     * is stopped, or paused on a different playlist, so running playback is not interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio233808));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences storedValues = getPreferences(0);
            if (storedValues != null) {
                int listIndex = storedValues.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingExpand && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingExpand = false;
            }
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. valueOf throws IllegalArgumentException for a
     * stored name that is not a constant of the enum. The playlist and service fallbacks run only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences(
                Audio233808.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
     * key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences(
                Audio233808.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible (-1), together
     * with the playlist's playback state and current index. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this activity. Transport and
     * seek actions check it before going through the service.
     */
    private boolean isPlaybackActive() {
        return (audioService != null)
                && (playlist != null)
                &&  playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no special access exists, so this is always true there; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    Settings.System.canWrite(this)));
    }

    /**
     * True when no TelephonyManager is available or the device reports a phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * in refreshPending for onCreateOptionsMenu to replay.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * activity's playlist. Its max is the track duration, and progress and times are filled in,
     * with -1 shown as "0:00". The progress loop starts when the service is playing. A new change
     * listener is installed on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getFormattedTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(getFormattedTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar mSeekBar, int mSeekValue, boolean mUser) {
                        // Only user drags seek. Position broadcasts and the updater set progress
                        // with fromUser false, so they do not feed back into seekTo.
                        if (mUser && (audioService != null)) {
                            if (isPlaybackActive())
                                audioService.seekTo(mSeekValue);
                            setCurrentTimeText(getFormattedTime(mSeekValue));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar mSeekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar mSeekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds the listening_to text: the title, then (artist, album, year) with empty parts
     * skipped, then the url when the item has a share url. An empty title falls back to the url
     * alone. For example, title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)".
     * A null item, or one with neither title nor url, gives "".
     */
    private String getListeningText(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            itemText = audioItem.title;
            if ((itemText == null) || (itemText.length() == 0)) {
                String url = audioItem.uri;
                if ((url == null) || (url.length() == 0))
                    itemText = "";
                else
                    itemText = audioItem.uri;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Example: title "Intro" with only year "2001" gives "Intro (2001)"; artist "Band"
                // and year "2001" give "Intro (Band, 2001)".
                if (hasArtist || hasAlbum || hasYear) {

                    itemText += " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemText += album;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                if (audioItem.showsUrl()) {
                    if (itemText.length() > 0)
                        itemText += " ";
                    itemText += audioItem.uri;
                }
            }
        }

        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist, then starts the save.
     * The manager answers with a SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_SAVE, null, this,
                Audio233808_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio233808_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Keeps the service's current track selected when the service is switched to the given playlist
    private void linkServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist does not match this activity's, it must at least be
                // the same playlist as newPlaylist, or the service is left unchanged. The
                // service's index is kept only if it points at the item the service is playing;
                // otherwise that item is looked up in newPlaylist, first by identity and then by
                // uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if ((selectedIndex == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedIndex = newPlaylist.indexOf(item);
                            if (selectedIndex == -1)
                                selectedIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex))
                        newPlaylist.setCurrentIndex(selectedIndex);
                }
                // The service's playback state is copied even when the playlists matched, so
                // newPlaylist's state agrees with the service before it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor. SEQUENTIAL and any other mode
     * reset the drawable and use the dimmer iconTintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The activity's playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
     * reshuffled only if there is no local playlist or its order differs from the local one, so a
     * shared instance is not shuffled twice. The mode is then saved, and a toast is shown only for
     * non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Assign the shuffle mode to the activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences(
                Audio233808.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use primaryColor with their own drawables. OFF, and any other
     * value, shows the plain repeat icon in iconTintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and preferences, in that
     * order. A toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(
                Audio233808.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    private static String getFormattedTime(int timeMillisecs) {
        return (TimeFormatter.format(timeMillisecs));
    }

    /**
     * The cache service maps a url to a file path, and the check passes only if that file exists.
     * A missing service or an empty url gives false without touching the file system.
     */
    private static boolean cacheFileExists(Audio233808 activity, String url) {
        return (activity.audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(activity.audioCacheService.getValue(url)).exists();
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }

        return name;
    }

    /**
     * Background pass that brings the cache records of every playlist row in line with the disk
     * and the service's playback. activity must be set before execute, because doInBackground
     * reads it without a check. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233808 activity;

        @Override
        protected Object doInBackground(Object[] arg0) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean listMatches = (activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist()));
                    // When the lists differ, the shared empty item stands in for the playing item.
                    // The active checks below also require listMatches, so no row is treated as
                    // active then.
                    final AudioItem activeItem =
                            (listMatches ?  activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int track = 0; (track < trackCount) && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String url = item.uri;
                            boolean isActiveItem = item.isSameTrack(activeItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag survives only while caching is enabled and
                                    // the cache file is still on disk. Otherwise it is cleared, so
                                    // the row no longer claims an offline copy.
                                    boolean valid = useCache;
                                    if (valid) {
                                        valid = cacheFileExists(activity, url);
                                    }
                                    if (!valid) {
                                        activity.audioCacheService.putBoolean(url, false);
                                        changed = true;
                                    }
                                }
                                // Queued rows start downloading when auto-download is on. Rows
                                // still marked as playing or streaming that are not the active
                                // track are reset to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(item.uri,
                                                false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING)) {
                                    boolean active = (listMatches && isActiveItem);
                                    if (!active) {
                                        activity.audioCacheService.putItem(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active row's record is set from the service: STREAMING or
                            // PLAYING while it plays, depending on isStreaming, or PAUSED when
                            // paused; a stopped service leaves it as it is.
                            if (listMatches && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.
                                                putItem(url,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached flags are checked.
                    // Playback statuses are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int track = 0; (track < trackCount) && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean valid = useCache;
                                    if (valid) {
                                        valid = cacheFileExists(activity, url);
                                    }
                                    if (!valid) {
                                        activity.audioCacheService.putBoolean(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass changed at least one record and was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Empty or null text shows nothing. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_SET_RINGTONE_RINGTONE_SET.equals(action)) {
                BROADCAST_SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the saved modes, link it
     * to the service and redraw. LOADED also saves the playlist, resyncs the seek bar and restarts
     * the blinker if the service is paused. NOT_LOADED falls back to expanding from resources, and
     * ERROR with ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service was idle or
                // holding the old playlist; in that case the new playlist is also handed to the
                // service after linking.
                boolean activePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist =
                        Audio233808_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlaybackActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (statusBlinker != null)
                                statusBlinker.start();
                        }
                    }
                }
            } else if (PLAYLIST_MANAGER_NOT_LOADED.equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays. That request itself asks the manager to save after expanding.
                expandPlaylist();
            } else if (PLAYLIST_MANAGER_EXPANDED.equals(action)) {
                boolean activePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist =
                        Audio233808_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if (!PLAYLIST_MANAGER_SAVED.equals(action)
                    && PLAYLIST_MANAGER_ERROR.equals(action)) {
                String extraValue = intent
                        .getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
                if (extraValue != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. State changes
     * update the title, buttons, seek bar and blinker and then redraw the rows. Position updates
     * move the seek bar. Now-playing text sets the title. Errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String extra = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // AudioService.PlaybackState.valueOf throws on a missing or unknown EXTRA_STATE value.
                    switch (AudioService.PlaybackState.valueOf(extra)) {
                        // Preparing shows the pause button, stops the blinker with the time
                        // visible, and resets progress to zero.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (statusBlinker != null)
                                if (currentTimeView != null) {
                                    statusBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null)
                                if (currentTimeView != null) {
                                    statusBlinker.stop();
                                    currentTimeView
                                            .setVisibility(View.VISIBLE);
                                }
                            // On stop, a title other than the no_track string is blanked, leaving
                            // an empty title bar.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (statusBlinker != null)
                                if (currentTimeView != null) {
                                    statusBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            break;

                        // Paused shows the play button and starts the blinker, which the other
                        // states stop.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null)
                                statusBlinker.start();
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(getFormattedTime(position));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String extra = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // Empty text shows no_track. While the service is stopped, non-empty text is
                    // replaced by an empty title unless the title already reads no_track, matching
                    // the Stopped state handling above.
                    if ((extra == null) || (extra.length() == 0)) {
                        extra = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        extra = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(extra);
                } else if (!BROADCAST_TRACK_CHANGED.equals(action)
                        && BROADCAST_ERROR.equals(action)) {
                    String extra = intent
                            .getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (extra != null) {
                        setTrackTitle(extra);
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop, which also cancels its loops through isCancelled.
     */
    private CacheSyncTask cacheSyncTask;

}
