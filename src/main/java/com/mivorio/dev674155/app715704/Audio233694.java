/*
 * Shows a list of audio tracks and controls a separately running playback service, partly through
 * a bound reference and partly through start intents. The service's broadcasts keep the seek bar,
 * time labels, title and play/pause buttons in step with it. The track list is either built
 * straight from resource arrays or loaded, expanded and saved by a playlist manager service, whose
 * broadcasts replace the activity's list and re-sync the player's copy. Context-menu actions set a
 * track as a ringtone, notification or alarm sound after a settings and storage permission chain,
 * share a track, manage downloads, or open a track-info dialog filled by background tasks. Shuffle
 * and repeat modes persist in a private preferences file and are read back whenever a list is
 * built or a menu is drawn. Receivers and the service binding are set up in onStart and released
 * in onStop.
 */
package com.mivorio.dev674155.app715704;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is itself the click listener for the control buttons and the track-click and
 * context-menu listener handed to the list adapter, so all of these call back into this one
 * instance.
 */
public class Audio233694 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Preferences file that holds the shuffle and repeat modes. List scroll position and current
     * track go to the activity's own preferences instead, in savePlaylistPosition.
     */
    private static final String FILENAME_SETTINGS = "com.mivorio.dev674155.app715704.AudioActivity";
    /**
     * Both keys store an enum constant's name, which is read back with valueOf, so renaming a
     * ShuffleMode or RepeatMode constant makes a previously stored value throw on the next read.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for managed dialogs used with showDialog and removeDialog: the first shows the gathered
     * track details, the second is the progress dialog whose preparation starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Group ids for context-menu entries. The first three also serve as runtime permission request
     * codes in requestStoragePermissionAndSet and onRequestPermissionsResult, so they must stay
     * distinct from each other for the result to pick the right sound type.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    /**
     * The track-info entry's group, matched in onContextItemSelected to open the progress dialog.
     */
    protected static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so a rotation keeps an
     * open or pending track-info dialog and the last rejected page.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound action only for this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRunDone = true;

    /**
     * Shared by every instance of this activity, because the field is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * The activity's own list. The service keeps its own reference, which may be this same object
     * after onServiceConnected adopts it, or a separate list.
     */
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showStatusToast and then reused, with only its text replaced on each
     * call.
     */
    private Toast toast = null;
    /**
     * Placeholder tints used only until applyColorTheme runs, which onCreate calls at its end.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Mirrors the last text given to setTrackTitle; it is saved in the instance state and compared
     * against the no_track string when the player stops.
     */
    private String statusText;
    /**
     * Passed to AppLabel.get to name the app in the fallback share text when no track text can be
     * built.
     */
    int shareLabelId = -1;

    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy; onStop unbinds but
     * leaves the reference in place.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioReceiver;
    /**
     * bindRequested is set just before bindService, so a second onStart or playTrackAt does not
     * bind again while the connection is still pending; onStop clears both flags together.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each flag both decides whether its entry is added to the context menu and is checked again
     * when the entry is chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe a list the playlist manager must expand; it decides
     * whether onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter bind starts playback at track 0 and then
     * clears the flag.
     */
    private boolean needsPlaylistSync;
    private boolean retainingInstance;

    /**
     * The options-menu refresh item, whose action view is expanded to show progress while the
     * manager expands the list; null until the menu exists or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu consumes it. It
     * is saved in the instance state, so a rotation during an expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it becomes true whenever the list is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Phase of the paused-time blink: each run shows the time label when true, hides it when
     * false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the thread that constructs it, and used to post dialog work
     * from background callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Sound action waiting on a permission or settings screen, as a menu group id and a track
     * index; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private CacheConnectionHandle pendingCacheLoad;
    private CacheSyncTask cacheSyncTask;
    private int rotation = -1;
    /**
     * Details shown by the track-info dialog. They are saved and restored with the instance, so a
     * recreated dialog shows the same text at the same scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so after recreation the
     * progress dialog restarts the lookup for it.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a value written by a lookup callback on another thread is seen by the main
     * thread. hasNewHtml compares a track uri against this field.
     */
    volatile String lastBadHtml;
    /**
     * Toggles the current-time label to make it blink while playback is paused. The label stays as
     * the runnable left it until the code that stops the blink sets it visible again.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                // Starting with blinkOn false, the first run hides the label and sets the flag,
                // the second shows it and clears it, and so on.
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and current-time label from the service once and reschedules itself a
     * second later for as long as the service reports playing.
     */
    private Runnable progressUpdater = new Runnable(){
        public void run(){
            if(audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));

                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // The chain ends on the first run after playback pauses or stops;
                    // updateSeekBar starts it again.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reacts to the playlist manager's broadcasts by swapping in the list it loaded or expanded,
     * moving the player onto it when the player had no list or the same one, and managing the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved list was read from the JSON file; the manager hands it over through its
            // static getLoadedPlaylist rather than in the intent.
            if("com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the new playlist replaces the current one
                boolean playlistInSync = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences and are forced onto the loaded list, so toggles
                // made since the file was written take precedence over what the file held.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio233694_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs while the service still holds its old list, so it can
                    // carry the current track's position across before the adapter shows the new
                    // list.
                    syncPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the adopted list back through the manager, which also stores it as
                    // the manager's loaded list.
                    savePlaylistToService();
                    // Only a service that had no list, or the same list, is moved onto the new
                    // one; a service playing another screen's list keeps it.
                    if(playlistInSync && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Re-reads duration and position, since the seek bar is enabled only while the
                    // service plays this list.
                    updateSeekBar();

                    // Resume blinking if the service is paused on this playlist
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkController != null) {
                            blinkController.start();
                        }

                    }
                }
            } else if("com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was saved or it was too old, so the list is rebuilt from the resource
                // arrays through the manager.
                requestPlaylistExpand();
            } else if("com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Checked before the new playlist replaces the current one
                boolean playlistInSync = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio233694_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if(playlistInSync && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Runs whether or not a list arrived, so a finished expansion always stops the
                // refresh spinner.
                hideRefreshAction();
            } else if(!"com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The STATUS extra must hold a PlaylistStatus name, because valueOf throws on
                    // an unknown one; only ERROR_EXPANDING changes anything, by stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list, passing the age limit beyond which it is
     * treated as stale. onCreate passes 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, or 0 while a
     * track-info dialog is involved.
     */
    private void loadPlaylistIfStale(long maxAgeInMilliseconds) {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.action.LOAD",
                null,
                this,
                Audio233694_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233694_playlist.json");
        loadIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * The current list is stored through the static setter before the SAVE intent starts the
     * manager, and the intent itself carries only the file name.
     */
    private void savePlaylistToService() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.action.SAVE",
                null,
                this,
                Audio233694_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233694_playlist.json");
        Audio233694_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Updates the controls from the player's broadcasts, but only while the service's list is this
     * activity's list; events about another screen's playback are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Are we playing this activity's playlist? If not, ignore these events
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState, because valueOf throws on null or an
                // unknown name.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    // The seek bar is looked up again because onStop clears the field and the
                    // broadcast can arrive before updateSeekBar runs.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayControls(false);

                        // Stop blinking
                        if(blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it holds a real track's text; no text at
                        // all or the no-track placeholder is left as it is.
                        if(statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Leave text alone
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // The title is taken straight from the service because a new track is
                    // starting. The bar and clock are zeroed because the previous track's position
                    // no longer applies.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        // Stop blinking
                        if(blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset seekbar and currentTimeView to 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // updateSeekBar sets the bar's maximum to the new track's duration and
                        // restarts the once-a-second progress chain.
                        updateSeekBar();
                        updatePlayControls(true);

                        // Stop blinking
                        if(blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Passing false shows the play button, and blinking the clock marks the
                        // paused position.
                        updatePlayControls(false);

                        // Start blinking
                        if(blinkController != null) {
                            blinkController.start();
                        }

                        break;

                    }
                    default: {
                        break;
                    }
                }

                // Redraws every row after a state change, so each row's playing or paused look
                // follows the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {

                // The bar gets the position from the broadcast directly, with no call into the
                // service.
                if (seekBar != null) {

                    int pos = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));

                }
            } else if("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track placeholder. Non-empty text is
                // dropped while the player is stopped and the title already holds real text, so a
                // stopped player shows a blank title.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if(audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if(!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Never registered by this activity
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both service connections are created here, so they exist before onStart first passes
     * audioConnection to bindService.
     */
    public Audio233694() {
        super();

        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder must be a ServiceBinder whose reference still points to the service;
                // the cast and the get are not checked.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                // With the service known, the bar can be enabled, its maximum set and the progress
                // chain started; a paused service also starts the clock blinking.
                updateSeekBar();
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(blinkController != null) {
                        blinkController.start();
                    }
                }

                // Was service started before we initialized the playlist?
                if(playlist != null) {
                    if(audioService != null) {
                        Playlist loadedPlaylist = audioService.getPlaylist();

                        // A service with no list, or an empty one, receives this activity's list.
                        // setAutoPlay(false) keeps it from starting playback just because a list
                        // arrived.
                        if(loadedPlaylist == null  || loadedPlaylist.size() == 0) {
                            // Hand our playlist to the service, but don't re-set the track position
                            audioService.setPlaylist(playlist);
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                        } else {
                            // For the same playlist the activity adopts the service's object, so
                            // both work on one instance and the adapter shows the service's
                            // current index and state.
                            if(playlist.isSamePlaylist(loadedPlaylist)) {
                                playlist = loadedPlaylist;
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter listAdapter = (PlaylistAdapter)trackList.getAdapter();
                                if(listAdapter != null) {
                                    listAdapter.setPlaylist(loadedPlaylist);
                                }
                            }
                        }

                        // Playback starts at track 0 only when a sync was requested; the flag is
                        // cleared so a later reconnect does not restart it.
                        if(needsPlaylistSync) {
                            playTrackAt(0);
                            needsPlaylistSync = false;
                        }
                    }
                }

                // Indicators show the saved modes, not the service's, because preferences are what
                // the menus and toggles read.
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps pointing at the old service until
                // onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // On connection the cache service is pointed at this screen's cache file.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                cacheService.requestCache("Audio233694_cache.dat");

            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Reset to the disconnected state
                cacheBound = false;
                pendingCacheLoad = null;
            }
        };
    }

    /**
     * Returns "audio_event", the lowercased type name with a suffix.
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233694_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Names of the classes allowed as this screen's parent, from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233694_activity_title);

        // Inflate the music controls into their stub; hide the stub if nothing was inflated.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is optional in the layout, so listeners are attached only to buttons that
        // exist.
        playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout, because this and many later calls use trackList
        // without a null check.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // True when a track-info dialog was open or a lookup was running at save time; it
            // changes the staleness limit below.
            trackInfoPending = showingTrackInfo || (pendingInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                // Restores the title text before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsPlaylistSync = false;

        // Let's determine whether to expand the playlist, or to load a saved version.
        if(!Audio233694_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233694_track_types, R.array.Audio233694_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                // If track info is being shown, reload the playlist immediately
                boolean updateWithinDay = !showingTrackInfo && !trackInfoPending;
                // With updateWithinDay true a saved list younger than 86,400,000 ms (one day) is
                // accepted; otherwise the limit is 0.
                loadPlaylistIfStale(updateWithinDay ? 1000 * 60 * 60 * 24 : 0);
            } else {

                // Build the playlist from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233694/playlist_715704_674155_233694";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio233694_track_files,
                        R.array.Audio233694_track_titles,
                        R.array.Audio233694_track_descriptions,
                        R.array.Audio233694_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                // Creates the adapter, restores the scroll position and, if a sync is pending with
                // a service present, may start playback.
                bindPlaylistAdapter();
            }
        } else {
            // A busy manager leaves the expandable and refresh flags at their restored values,
            // except on a fresh start, where they are computed from the arrays.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233694_track_types, R.array.Audio233694_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio233694_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyColorTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int headerTextColor, int panelBackgroundColor) {
        if(headerTextColor != -1) {
            toolbarColor = headerTextColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(panelBackgroundColor);
    }

    /**
     * Sets activeColor and inactiveColor and tints every control with them. -1 selects the toolbar
     * theme's text color, and the inactive tint is the theme's secondary text color derived from
     * the active one.
     */
    private void applyColorTheme(int statusBarColor) {

        // The sentinel is compared as an int, so an opaque white 0xFFFFFFFF, which equals -1, also
        // takes the theme path.
        if (statusBarColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, resId);
                activeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            activeColor = statusBarColor;
        }

        // Without a resolvable toolbar theme both tints end up the same.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, resId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
        }

        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if(playButtonImage != null) {
            playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if(pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if(trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView rewindButton = (ImageView)findViewById(R.id.prev);
        if(rewindButton != null) {
            rewindButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView forwardButton = (ImageView)findViewById(R.id.next);
        if(forwardButton != null) {
            forwardButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for an enabled mode.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled so its callback does not touch dialogs of a destroyed
        // activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        if(blinkController != null) {
            // Stops the blink runnable so it no longer fires after the activity is gone.
            blinkController.stop();
        }
    }

    /**
     * Moves the list's current index to position, hands the whole list to the service and starts
     * it with the play action and that track index. It binds first if no binding exists yet.
     */
    private void playTrackAt(int position) {
        PlaylistAdapter listAdapter;
        if(playlist != null) {
            // The index moves even when nothing is played below, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(position);
        }
        listAdapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem audioItem = null;
        if(listAdapter != null) {
            audioItem = (AudioItem)listAdapter.getItem(position);
        }
        // Playback needs both an adapter item at position and a service reference; without either,
        // only the index changed.
        if(audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            final Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", position);

            startService(serviceIntent);

            // Clearing the cached title view makes updateSeekBar set the title again from the
            // service's now-playing text.
            trackTitleView = null;

            // The play intent doubles as the bind intent. Setting bindRequested first keeps
            // onStart from binding a second time before the connection arrives.
            if(!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if(position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, as checked by hasTelephony.
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start the service
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent serviceIntent = new Intent(
                    "com.mivorio.dev674155.app715704.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // PLAYER_TYPE 0 is sent to the service on every bind.
            serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts
        if(audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is already bound, the controls catch up at once; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio233694_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the pending action and track, then asks the user to confirm opening the system
     * write-settings screen. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The settings screen is opened for this app's package; the answer
                            // arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Before API 23 no runtime grant exists, so the answer is always true there; from API 23 it is
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending pair, then ensures WRITE_EXTERNAL_STORAGE. When already granted it sets
     * the sound at once and clears the pair; otherwise onRequestPermissionsResult finishes the job
     * using the stored track index.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first; the permission is requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The anonymous listener reads the request code from the
                                        // field, which still holds the value stored at the top of
                                        // this method.
                                        ActivityCompat.requestPermissions(
                                                Audio233694.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed -- we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission has already been granted
            switch (requestCode) {
                case RINGTONE_MENU_GROUP_ID:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_GROUP_ID:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP_ID:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before starting SetRingtoneService it checks external storage, a playlist, a valid index and
     * a non-live item, plus telephony for ringtones. Each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioItem;
                if(playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if(audioItem != null) {
                    if(audioItem.source.isLive()) {
                        // A live stream has no fixed file to install, so it is refused with a
                        // message naming the sound type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type; its outcome is broadcast as RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch(soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        // Other request codes are left to the superclass, which also sees this one after it is
        // handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int shareIconResId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(shareIconResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            // The item is kept so showRefreshAction and hideRefreshAction can expand or collapse
            // its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if(shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int menuId = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(menuId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuId;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(menuId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field, because onPrepareDialog fills it on each show and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            // Removing the dialog makes the next showDialog build it anew.
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section follows the same rule: its heading, divider line and text
                // are shown only when the value is non-empty, and otherwise all three are hidden.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would have no content height to scroll into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {

            // Nothing to load: just dismiss the progress dialog
            final AudioItem item = pendingInfoItem;
            // With nothing to look up, the dialog is removed on a later message, after showDialog
            // has finished showing it.
            if(item == null) {
                if(handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            } else {
                // Live streams are queried only when hasNewHtml finds the uri different from
                // lastBadHtml; otherwise the dialog opens with an empty result.
                if (item.source.isLive()) {
                    if(hasNewHtml(item.uri)) {
                        pendingInfoItem = item;

                        MetadataFetchTask loader = new MetadataFetchTask(new Audio233694TrackLoadCallback(this, item));
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // File tracks are looked up either from the app's assets or by a stream info
                    // task, and the task is kept in trackInfoTask so cancel and onDestroy can stop
                    // it.
                    pendingInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackResult trackResult) {
                            showTrackInfo(item, trackResult);
                        }

                        // Records the page that could not be parsed; the value is saved in the
                        // instance state.
                        public void onBadHtml(AudioItem loadedItem, String html) {
                            lastBadHtml = html;
                        }
                    };
                    if (item.isAsset()) {
                        MetadataTask loader = new MetadataTask(new Audio233694TrackInfoCallback(this, item));
                        trackInfoTask = loader;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetFilename = url;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetFilename = folder + "/" + url;
                            }
                            loader.execute(getAssets().openFd(assetFilename));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                final String text = item.title;
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        if(text != null && text.length() > 0) {
                                            Toast.makeText(Audio233694.this, text + ": Error opening media file.", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(Audio233694.this, "Error opening media file.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask loader = new StreamInfoTask(listener);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object data = super.onRetainCustomNonConfigurationInstance();
        return data;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio233694_PlaylistManager.isBusySaving(this)) {
            savePlaylistToService();
        }


        // The cache sync is cancelled; its loop checks isCancelled between tracks and its result
        // is ignored once cancelled.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds an established or still pending binding. bindRequested is reset so the next
        // onStart binds again.
        if(serviceBound || bindRequested) {
            // A binding that is requested but still pending must also be unbound, because
            // bindService registered the connection.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false; // if unbinding, should not be bound
        }

        // Each receiver is unregistered and its field nulled, which lets the next onStart register
        // a fresh one.
        if(audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after a restart, because updateSeekBar and setTrackTitle
        // recover them with findViewById.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        if(pendingInfoItem != null) {
            outBundle.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        }

        outBundle.putString(LAST_BAD_HTML, lastBadHtml);
        outBundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read from the open dialog so the restored dialog reopens at
        // the same spot.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_MENU_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_MENU_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;

        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            switch (item.getGroupId()) {

                // Each sound entry first needs the write-settings grant; without it the settings
                // screen is offered and the storage step follows from onActivityResult.
                case RINGTONE_MENU_GROUP_ID:
                    if (ringtoneMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(RINGTONE_MENU_GROUP_ID, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_MENU_GROUP_ID, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(NOTIFICATION_MENU_GROUP_ID, trackIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP_ID, trackIndex);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(ALARM_MENU_GROUP_ID, trackIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_MENU_GROUP_ID, trackIndex);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP_ID:
                    if (shareMenuEnabled) {
                        Intent tintent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String msgText = buildNowPlayingText(audioItem);
                                // An item that gives no text falls back to a generic listening
                                // line naming the app.
                                if(msgText.length() == 0) {
                                    msgText = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                                }

                                tintent = new Intent(Intent.ACTION_SEND);
                                tintent.setType("text/plain");
                                tintent.putExtra(Intent.EXTRA_TEXT, msgText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (tintent != null) {
                            startActivity(tintent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if(trackItem != null) {
                            // The chosen item becomes pendingInfoItem, and showing the progress
                            // dialog makes onPrepareDialog start its lookup.
                            trackItem.source.isLive();
                            pendingInfoItem = trackItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // A bound cache service downloads directly; otherwise an intent starts
                // AudioCacheService with the uri. The autoplay argument and extra are true here
                // and false for download-only.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // A download can be cancelled only through the bound cache service; without
                    // one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and stream both go through playTrackAt, so the service decides how the
                // source is opened.
                case 14: // play
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // stream
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this list and the chosen row is
                // its current index; otherwise the entry does nothing.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                        // Only pause if this track is the one being played.
                        if (playingThisPlaylist) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                        // Only stop if this track is the one being played.
                        if (playingThisPlaylist) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 18: // replay from the start
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                        if (playingThisPlaylist) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            // Seeks the player to 0 when this row is playing, and resets the
                            // position stored in the cache service for the row's uri to 0.
                            audioService.seekTo(0);
                        }
                        if(cacheService != null) {
                            cacheService.putInt(playlist.getUri(trackIndex), 0);
                        }
                        // Rows are redrawn only when something above changed, to show the reset
                        // position.
                        if(playingThisPlaylist || cacheService != null) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // remove offline copy
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if(cacheService != null) {
                                // Deletion goes through the bound cache service when present,
                                // otherwise through a DELETE intent with the uri.
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Returns straight away, so handled is not set for groups this switch does not
                    // know.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String msgText = "";

                // The service's now-playing text is preferred; the no-track placeholder is not
                // treated as a title, and a URL is appended for items that show one.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msgText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (msgText.length() > 0) {
                            msgText += " ";
                        }
                        msgText += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    msgText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(msgText.length() == 0) {
                    msgText = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                }

                // Launch the share intent with the now-playing text
                Intent sintent = new Intent(Intent.ACTION_SEND);
                sintent.setType("text/plain");
                sintent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(sintent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only ever shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because rebuilding the adapter scrolls back
                // to the stored index.
                savePlaylistPosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sends the manager a template list with this screen's id and saved modes, plus the resource
     * array ids to expand from. The static setLoadedPlaylist must come before startService so the
     * manager finds the template.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio233694_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233694/playlist_715704_674155_233694";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The template list is built with the same storage key, mode and owner class as the
        // resource-built list in onCreate, so the expanded result matches it.
        Audio233694_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233694_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233694_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233694_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233694_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233694_playlist.json");
        // The manager saves the expanded list to the JSON file, and that file is what
        // loadPlaylistIfStale later reads.
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Writes the first fully visible row, the playback state name and the current track to the
     * activity's private preferences. NO_POSITION, for example during layout, is stored as row 0.
     */
    private void savePlaylistPosition() {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }

    }

    /**
     * The activity list is shuffled first. The service list is shuffled on its own unless
     * hasSameOrder says it already has the activity list's order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {

        // Playlist
        if(playlist != null) {
            // Sequential mode only changes the flag; the existing order is not undone here.
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle was just turned on, so re-create the shuffled playback order now.
                playlist.shuffle();
            }
        }

        // The player service has its own playlist.
        Playlist serviceList = null;
        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if(serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is reshuffled only when its order differs from the activity
                    // list's; when they already share one order, the same object or an equal
                    // order, it is left alone.
                    if(!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    // No activity playlist: re-do the shuffle
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The new mode is persisted, so getSavedShuffleMode and every later list build see it.
        SharedPreferences settings = getSharedPreferences(FILENAME_SETTINGS, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if(editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());

                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; the indicator button passes a message.
        if(statusText != null && statusText.length() > 0) {
            showStatusToast(statusText);
        }
    }

    /**
     * Sets the mode on the service and on the activity list, updates the indicator and persists
     * the mode name; a non-empty status text is also shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(FILENAME_SETTINGS, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(statusText != null && statusText.length() > 0) {
            showStatusToast(statusText);
        }
    }

    /**
     * Sequential, or any unlisted mode, resets the plain shuffle icon with the inactive tint;
     * SHUFFLE only switches to the active tint and keeps the current image.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int iconResId;
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                default:
                    iconResId = R.drawable.ic_shuffle_black_24dp;
                    Drawable drawable = getResources().getDrawable(iconResId);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon, both of those in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int iconResId;
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                default:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    Drawable drawable = getResources().getDrawable(iconResId);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconResId = R.drawable.ic_repeat_one_black_24dp;
                    drawable = getResources().getDrawable(iconResId);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    drawable = getResources().getDrawable(iconResId);
                    repeatIndicator.setImageDrawable(drawable);
                    // The second setColorFilter call replaces this one, so the indicator ends up
                    // in activeColor with SRC_IN.
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);

                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing is stored. The fallback
     * chain below runs only when no preferences object is returned, because valueOf either yields
     * a mode or throws on an unknown name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences(FILENAME_SETTINGS, Context.MODE_PRIVATE);
        if(settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as the shuffle mode, with OFF as the stored default and the same fallback
     * through the list and the service.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(FILENAME_SETTINGS, Context.MODE_PRIVATE);
        if(settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Creates the adapter on the first call and swaps the list on later ones, then scrolls to the
     * saved row. A pending sync may also start playback.
     */
    private void bindPlaylistAdapter() {
        if (trackList != null) {
            if(trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio233694));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)trackList.getAdapter();
                if(listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(0);
            if(settings != null) {
                // The row comes from savePlaylistPosition; with nothing stored the list scrolls to
                // row 0.
                int firstPos = settings.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(firstPos);
                }
            }

            if(needsPlaylistSync && playlist != null && audioService != null) {
                // Start playback if the service is stopped, or paused on another playlist
                boolean thisIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another screen's list, so thisIsCurrent is
                // false and track 0 starts here; paused on this same list, nothing starts.
                if (audioService.isStopped() || (audioService.isPaused() && !thisIsCurrent)) {
                    playTrackAt(0);
                }

                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this list; any
     * other combination shows play. Buttons are looked up again if the fields were never set.
     */
    private void updatePlayControls(boolean playing) {

        boolean isPlayingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);

            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Null or empty text shows nothing.
     */
    private void showStatusToast(String statusText) {
        if(statusText != null && statusText.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Re-finds the seek bar, since onStop cleared it. The bar is enabled and synced only while the
     * service holds this list; otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            // A bar for another screen's playback would seek the wrong track, so it stays
            // disabled.
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, in the same units as
                    // getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when the cached title view was
                    // cleared, for example by playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int total = audioService.getDuration();
                    if(total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress chain; updateSeekBar runs from several
                    // callbacks and posts a new run on each call while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while this list is the one playing; the clock follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUserTouch) {
                        if (fromUserTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause buttons are set from the service's own playing flag.
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Caches the label on first use and leaves the text alone when the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text survives into the saved
     * instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * One listener serves both buttons, and its which argument tells BUTTON_POSITIVE from
     * BUTTON_NEGATIVE; dismissing the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonsListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonsListener)
                .setNegativeButton(android.R.string.cancel, buttonsListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the running lookup and its item, so nothing is saved as pending any more.
     */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Makes the next info dialog open at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a lookup by clearing its state and, on the handler's thread, either shows the error
     * runnable for a null result or fills the dialog fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            // Posted to the main thread through the handler, which was created with this activity.
            // A failed fetch (null result) only removes the progress dialog and toasts.
            handler.post(result == null ? new Audio233694TrackInfoErrorRunnable(this) : new Runnable() {
                public void run() {

                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String newline = System.getProperty("line.separator");
                    // The empty result is compared by identity, so only the object returned by
                    // TrackResult.empty() is treated as empty, and it yields just the item title.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title keeps just "Radio".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The server section lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line; a remote file has none.
                        trackInfoShoutcast = !item.source.isLive() ? "" :
                                (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);

                    }

                    // Tags are a remote file's; a stream has none, so those sections stay hidden.
                    trackInfoArtist = result != null ? result.artist : "";
                    trackInfoAlbum = result != null ? result.album : "";
                    trackInfoYear = result != null ? result.year : "";
                    // The description comes from the playlist item, not the lookup, so it shows
                    // even for an empty result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);

                }
            });
        }
    }

    @Override
    public void onClick(View sender) {
        if(sender != null) {
            switch(sender.getId()) {
                case R.id.play: {

                    if (audioService != null) {
                        // Play hands the service this list every time and starts it at the list's
                        // current index, or at 0 with no list.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        final Intent serviceIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if(audioService != null) {
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // With the player on another list, previous and next only move this list's
                    // current index and redraw the rows, without starting playback.
                    if(isPlayingThisPlaylist() && audioService != null) {
                        Intent serviceIntent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if(isPlayingThisPlaylist() && audioService != null) {

                        Intent serviceIntent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if(playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The button flips between SEQUENTIAL and SHUFFLE based on the saved mode, not
                    // on the list's flag.
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    // Each press advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // with a toast naming the new mode.
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. With no menu yet, the
     * request is stored so onCreateOptionsMenu can start it.
     */
    private void showRefreshAction() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Menu not created yet; show progress once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when no menu exists, so a later menu does not start a
     * spinner for a finished expansion.
     */
    private void hideRefreshAction() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves the service onto a refreshed copy of the same playlist while keeping the track it is
     * on. Both callers assign the new list to playlist before calling, so the matches check
     * compares the service's list with the new one. Does nothing without a bound service or a new
     * list.
     */
    private void syncPlaylist(Playlist newPlaylist) {

        // Without a service there is no player list to move.
        if(audioService == null || newPlaylist == null) {
            return;
        }

        // Try to set up current track position
        Playlist oldPlaylist = audioService.getPlaylist();
        if(oldPlaylist != null) {
            // matches is tested against the current playlist field, which both callers have just
            // set to newPlaylist; a service list that already matches keeps its track index
            // unchanged.
            if(!oldPlaylist.matches(playlist)) {
                // A service on a different playlist keeps its own list; only the same playlist is
                // moved onto the refreshed copy.
                if(!oldPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int oldCurrentTrack = oldPlaylist.getCurrentIndex();
                // The old index is trusted only while the new list holds the item the service is
                // playing at it. Otherwise the item is looked up in the new list, first as an item
                // and then by URI, and -1 means it was found neither way.
                if(oldCurrentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(oldCurrentTrack), audioService.getCurrentItem())) {
                    oldCurrentTrack = -1;
                    AudioItem oldItem = audioService.getCurrentItem();
                    if (oldItem != null) {
                        oldCurrentTrack = newPlaylist.indexOf(oldItem);

                        // Not found - look for a track with the same URI
                        if (oldCurrentTrack == -1) {
                            oldCurrentTrack = newPlaylist.indexOfUri(oldItem.uri);
                        }
                    }
                }
                // Example: the service is on item X at index 3 and the new list holds X at 5, so
                // the lookup finds 5 and the new list's current index becomes 5; an index of -1
                // leaves it unchanged.
                if(newPlaylist.isValidIndex(oldCurrentTrack)) {
                    newPlaylist.setCurrentIndex(oldCurrentTrack);
                }
            }

            // The new list takes on the player's state, so rows can show playing or paused right
            // after the swap.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Reached also when the service had no list, so the new list becomes the player's in
        // either case.
        audioService.setPlaylist(newPlaylist);
        audioService.trackIndex = 0;
    }

    /**
     * Asks the cache service for the stored value of the uri and checks that a file exists at that
     * path; a missing service or an empty uri gives false.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getValue(uri)).exists();
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on
     * storage and the player's state; it returns a Boolean that says whether anything changed, so
     * onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio233694 activity;

        // Returns true if anything changed
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean result;

            // Without a list or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if(activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean isThisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item stands in as the current item,
                    // so no row here counts as the current track.
                    AudioItem currentItem = isThisPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    result = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early
                    // and the partial changes already written remain.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(uri)) {

                                // The cached flag is cleared when caching is disabled or the file
                                // is gone, so a row does not offer an offline copy it no longer
                                // has.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Clear the cached flag unless the file can still be found
                                if (cacheItem.cached && !(storageAvailable && activity.cachedFileExists(uri))) {
                                    activity.cacheService.putBoolean(uri, false);
                                    result = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, a queued download is started again, as
                                // long as the item is downloadable and not live.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    // Requeue the download
                                    if(item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) &&
                                        (!isThisPlaylistPlaying || !isCurrentTrack)) {
                                    // Marked as playing, but it is not the current track
                                    activity.cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            if (isThisPlaylistPlaying && isCurrentTrack) {
                                // Update the current track's state from the player
                                if (activity.audioService.isPlaying()) {
                                    // The current track is marked STREAMING or PLAYING from the
                                    // player's streaming flag, or PAUSED; a stopped player leaves
                                    // the record as it is.
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only stale cached flags are corrected.
                    int trackCount = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if(activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).cached
                                    && !(storageAvailable && activity.cachedFileExists(uri))) {
                                activity.cacheService.putBoolean(uri, false);
                                result = true;
                            }
                        }
                    }
                }

            } else {
                if(activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                result = false;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            Boolean booleanObj = (Boolean)objResult;
            // Redraws only when the pass completed and reported a change.
            if (!isCancelled() && booleanObj && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewHtml(String uri) {
        boolean result = false;

        if(uri != null && !uri.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * True only when the service and the list both exist and the service's list is the same
     * playlist as this one; most control updates depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return
                audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A web
     * link adds a space and its uri, and without a title the uri alone is used. A non-empty result
     * goes through listening_to; with neither title nor uri the result is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        // Starts empty, so an item without a title or uri yields an empty result and callers use
        // their own fallback text.
        String msgText = "";
        if(audioItem != null) {
            if(audioItem.title != null && audioItem.title.length() > 0) {
                msgText = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty.
                if(hasArtist || hasAlbum || hasYear) {
                    msgText += " (";

                    // Example: artist "A", album "B" and year "2001" give "Song (A, B, 2001)";
                    // without the album it is "Song (A, 2001)".
                    if(hasArtist) {
                        msgText += artist;
                        if(hasAlbum) {
                            msgText += ", " + album;
                        }
                        if(hasYear) {
                            msgText += ", " + year;
                        }
                    } else {
                        // No artist
                        if(hasAlbum) {
                            msgText += album;
                            if(hasYear) {
                                msgText += ", " + year;
                            }
                        } else {
                            // no artist, no album
                            if(hasYear) {
                                msgText += year;
                            }
                        }
                    }

                    msgText += ")";
                }

                // showsUrl is checked only in the titled branch; an untitled item uses its uri as
                // the whole text.
                if(audioItem.showsUrl()) {
                    if(msgText.length() > 0) {
                        msgText += " ";
                    }
                    msgText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    msgText = audioItem.uri;
                }
            }
        }
        // A non-empty text is wrapped by the listening_to string, so callers receive either a
        // complete share line or an empty string.
        return msgText.length() > 0 ? getString(R.string.listening_to, msgText) : "";
    }
}
