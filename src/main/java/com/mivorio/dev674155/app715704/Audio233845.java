/*
 * Runs an audio playlist screen: a RecyclerView lists the tracks and a control bar with play,
 * pause, previous, next, shuffle, repeat and a seek bar drives a bound AudioService. Commands go
 * to the service as startService intents. The service reports back through broadcasts that
 * AudioServiceReceiver turns into view updates. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved by Audio233845_PlaylistManager, which hands lists
 * over through its static current playlist and answers through PlaylistManagerReceiver. The
 * lifecycle sets the order: onCreate builds views and starts a load, onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters. Shuffle and repeat modes
 * live in shared preferences, while context-menu actions chain through write-settings and storage
 * permission requests before a track is set as a system sound.
 */
package com.mivorio.dev674155.app715704;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio233845 extends MivorioActivity implements OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Resource id handed to AppLabel.get when share text falls back to the app's label; -1 is
     * passed through unchanged.
     */
    int appNameResId = -1;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText" and replayed in onCreate. The receiver compares it with the no_track
     * string to decide whether to clear the title.
     */
    private String statusText;
    /**
     * Set only by playerConnection.onServiceConnected and cleared in onDestroy, so it is null
     * until the first bind completes; nearly every control path checks it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The activity's own playlist. It is replaced by lists from the playlist manager, or by the
     * service's instance when onServiceConnected finds the two are the same playlist.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Tint for the main controls and time texts; applyToolbarColors overwrites this starting value
     * from the theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state, derived from accentColor
     * in applyToolbarColors.
     */
    private int toolbarIconColor = 0xdfffffff;
    /**
     * Sound action (context-menu group 1, 2 or 3) waiting on a permission round trip, or -1 when
     * none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode; both are set together and reset to -1
     * together once a request finishes or is declined.
     */
    private int pendingRequestExtra = -1;
    /**
     * Keeps the refresh item in the options menu; true only for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the playlist manager rather than built in place.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is open; onPrepareDialog fills the dialog only when
     * this is set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called so onStart does not bind twice before the connection
     * callback arrives, and so onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceStartRequested = false;
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;
    /**
     * The ringtone, notification and alarm flags gate both the context-menu entries and the
     * handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheUpdateTask cacheUpdateTask;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private CacheStore cacheLoader;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Created with the activity on its main thread, so posted runnables touch views on that thread
     * even when a task finishes elsewhere.
     */
    private final Handler handler = new Handler();
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Scroll offset of the track info dialog, saved on rotation and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's content so onPrepareDialog can rebuild it after
     * recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * The running metadata fetch, if any; it is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved as "GettingTrackInfo", so a fetch cut off by
     * recreation is known in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Volatile so a write from another thread is seen by the UI thread; hasNewBadHtml compares a
     * stream URI with it.
     */
    volatile String lastBadHtml;

    /**
     * The hooks below answer fixed values to MivorioActivity: this screen is not a detail screen,
     * uses audio_main, has a toolbar and leaves window colors to the base class.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called with the colors picked from the toolbar; -1 as primaryColor leaves the control bar
     * background as it is, and -1 as text color makes applyToolbarColors fall back to the theme.
     */
    protected void onToolbarSwatchReady(int primaryColor, int actionBarTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout playerLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(actionBarTextColor);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio233845_activity_title);
        // The control bar starts as a ViewStub and is replaced by the music_controls layout here,
        // so the button lookups below must come after inflate.
        ViewStub playerStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub does not override the id of the inflated root, which keeps
            // whatever id its own layout gives it.
            playerStub.setInflatedId(View.NO_ID);
            View inflated = playerStub.inflate();
            if (inflated == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields for updatePlayPauseButtons; every lookup tolerates a
        // missing view so a reduced layout still works.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; nothing below checks it for null.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Set when a track info fetch was in progress at recreation time, which changes how the
        // playlist load below is asked for.
        boolean trackInfoRestored = false;
        // Restores the fields saved in onSaveInstanceState; the keys must stay identical in both
        // methods.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoRestored = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Replaying the saved title puts the last status back on screen before the service
            // reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingPlaylistRefresh = false;
        // When the manager is idle, this screen decides how to obtain its playlist; when it is
        // busy, the pending result arrives through PlaylistManagerReceiver once onStart registers
        // it.
        if (!Audio233845_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233845_track_types, R.array.Audio233845_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A normal start asks for a saved playlist no older than one day (86,400,000 ms).
                // While track info is shown or being fetched, a maximum age of 0 is passed
                // instead.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio233845/playlist_715704_674155_233845";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio233845_track_files, R.array.Audio233845_track_titles, R.array.Audio233845_track_descriptions, R.array.Audio233845_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233845_track_types, R.array.Audio233845_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Only an expansion shows the spinner; a plain load or save finishes without it.
            if (Audio233845_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.attachBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The current rotation is remembered so later code can compare against it.
        WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 selects the theme's text color because no toolbar swatch is known yet.
        this.applyToolbarColors(-1);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either forced onto the toolbar with its icon or removed from the menu
        // entirely.
        if (this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when the refresh action is wanted; startRefreshSpinner
        // and stopRefreshSpinner do nothing visible while it is null.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu radio items to match the stored modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffle = this.getShuffleMode();
                int shuffleMenuItemId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleMenu.findItem(shuffleMenuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = this.getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                }

                MenuItem repeatMenuItem = repeatMenu.findItem(repeatMenuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Persists the scroll position, and when a playlist exists also its playback state name and
     * current index, in this activity's private preferences; commit writes synchronously. It runs
     * on pause and before a manual refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as an empty list, so 0 is stored instead.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }

    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and only swapping
     * the playlist afterwards, then restores the saved scroll position.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio233845));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh auto-starts track 0 only if the service is stopped, or paused on a
            // different playlist. The && binds tighter than ||, so a stopped service restarts even
            // when it holds the same playlist.
            if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean playlistChanged = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && playlistChanged) {
                    this.playTrack(0);
                }

                // Cleared whether or not playback started, so the auto-start happens at most once
                // per request.
                this.pendingPlaylistRefresh = false;
            }

        }
    }

    /**
     * Tapping a row plays that track; negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            String eventName = getEventName();
            String activityTitle = this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Starts a given position on the service. The activity's index is set first, and then the
     * service receives the playlist and a play intent carrying the position. With no bound service
     * or no adapter item, only the index moves.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The adapter is read from the recycler view, so playTrack must run after
        // refreshPlaylistView has attached one.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // trackIndex is reset and auto-play disabled before the play intent, matching every
            // other place that hands the service a playlist.
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the now-playing text from
            // the service again.
            this.trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind it;
            // onServiceConnected then refreshes the seek bar.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Brings the seek bar, time labels and play/pause buttons in line with the service. The bar is
     * active only while the service plays this screen's playlist; otherwise it is disabled and the
     * rest is left alone.
     */
    private void updateSeekBar() {
        // Looked up each time because onStop clears the cached field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress and service positions
                    // share one unit.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    // A position of -1 from the service is shown as 0 and "0:00"; the same rule
                    // applies to the duration below.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater takes over and refreshes the bar about once
                    // per second.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it still plays this playlist, but the
                // current-time label follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio233845.this.audioService != null) {
                            if (Audio233845.this.isPlayingCurrentPlaylist()) {
                                Audio233845.this.audioService.seekTo(progress);
                            }

                            Audio233845.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Reached only with a non-null service, since the enclosing branch checked it.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Gives "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio233845_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent classes come from the activity_000_classes string array; isParentReachable asks the
     * shared static checker.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // '2' is a char literal used as an int (50); it must match the request code given to
        // startActivityForResult.
        if (requestCode == '2') {
            if (this.canWriteSettings()) {
                // With write access now granted, the stored request moves on to the storage check.
                // If access is still missing, the request is dropped.
                if (this.pendingRequestCode != -1 && this.pendingRequestExtra != -1) {
                    this.checkStorageAndSetAs(this.pendingRequestCode, this.pendingRequestExtra);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Results of the storage permission request. Request codes 1 to 3 are the context-menu groups
     * passed through checkStorageAndSetAs, and 0 in grantResults is
     * PackageManager.PERMISSION_GRANTED. An empty array means the request was interrupted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingRequestExtra, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingRequestExtra, 2);
                }
                break;
            case 3:
                // Group 3 maps to sound type 4, which getSoundTypeName names as the alarm sound;
                // groups 1 and 2 keep their values.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingRequestExtra, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handed to super.
        this.pendingRequestCode = -1;
        this.pendingRequestExtra = -1;
    }

    /**
     * On returning to the screen, an expandable playlist is brought up to date from the manager's
     * status: an expanded list is expanded again, and a saved one is reloaded if younger than a
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio233845_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop always go to the service as intents; previous
     * and next go to the service only while it plays this playlist and otherwise just move the
     * local index.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The track to play is the activity's current index, or 0 without a playlist;
                    // the service receives the whole playlist first.
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    String eventName = getEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist also guarantees audioService is non-null here.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step
                // persists the mode and shows a toast.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }

        }
    }

    /**
     * Reads the shuffle mode from the shared "AudioActivity" preferences, defaulting to
     * SEQUENTIAL. valueOf throws IllegalArgumentException if a stored name is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // The fallback chain runs only when no preferences object was returned; otherwise the
        // stored or default name decides.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF under the REPEAT_MODE
     * key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        // Cleared here and set again only by onRetainCustomNonConfigurationInstance when the
        // activity is being recreated.
        this.retainingInstance = false;
    }

    /**
     * The group id picks the action and the item id carries the playlist position, as set in
     * onCreateTrackContextMenu. An id of -1 goes straight to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id carries the playlist position, not a menu constant.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as a sound. On API 23 and later without
                // write-settings access, the system settings screen is asked for first, and the
                // action resumes in onActivityResult.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStorageAndSetAs(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStorageAndSetAs(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStorageAndSetAs(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share builds the same label as formatTrackLabel, falling back to the app label
                // when the item yields nothing, and sends it as plain text.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(position);
                            if (item2 != null) {
                                String trackLabel = this.formatTrackLabel(item2);
                                if (trackLabel.length() == 0) {
                                    trackLabel = this.getString(R.string.listening_to, new Object[]{AppLabel.get(this, this.appNameResId)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // A default placed mid-switch still applies only to unmatched groups; the cases
                // after it are matched normally.
                default:
                    result = super.onContextItemSelected(item);
                    break;
                // Track info: the item is remembered and progress dialog 3 is shown;
                // onPrepareDialog for id 3 starts the actual fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            boolean isStream = item2.source.isLive();
                            this.pendingTrackInfoItem = item2;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download of a non-live, downloadable track, with
                // AUTOPLAY true and false respectively. A bound cache service is called directly;
                // otherwise an intent starts AudioCacheService.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(item2.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                this.startService(cacheIntent);
                            }

                            String eventName = getEventName();
                            String activityTitle = this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(item2.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            this.audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen position through playTrack.
                case 14:
                    this.playTrack(position);
                    String eventName = getEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(position);
                    eventName = getEventName();
                    activityTitle = this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service's playlist is this one and the chosen
                // row is the current track, so a row menu cannot pause a different track.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean pauseOk = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (pauseOk) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean stopOk = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (stopOk) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                // Rewind: for the current track of this playlist the service seeks to 0 and the
                // cache service stores 0 for the URI. For any other row, only the stored value is
                // reset, and only when the cache service is bound.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean resetOk = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        boolean playlistUpdated = false;
                        if (resetOk) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            playlistUpdated = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.putInt(this.playlist.getUri(position), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.putInt(this.playlist.getUri(position), 0);
                            playlistUpdated = true;
                        }

                        if (playlistUpdated) {
                            Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service or, without it, to an AudioCacheService
                // DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteAudio(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item2.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds a row's menu, using the position as each item id and the action as the group id so
     * onContextItemSelected can decode both. Invalid positions or a missing playlist give an empty
     * menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone type.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Treats a missing TelephonyManager as telephony present; only phone type 0,
     * TelephonyManager.PHONE_TYPE_NONE, reports no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == 0) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are taken as able to write
     * settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the pending action and asks the user whether to open the write-settings screen. OK
     * (which == -1, BUTTON_POSITIVE) opens the system screen for this package; cancel, the
     * negative button or dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int extra) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = extra;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio233845.this.pendingRequestCode = -1;
                        Audio233845.this.pendingRequestExtra = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI points the settings screen at this application's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                        Audio233845.this.startActivityForResult(intent, '2');
                        break;
                    default:
                        Audio233845.this.pendingRequestCode = -1;
                        Audio233845.this.pendingRequestExtra = -1;
                }

            }
        };
        this.showPermissionDialog(message, listener, new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio233845.this.pendingRequestCode = -1;
                Audio233845.this.pendingRequestExtra = -1;
            }
        });
    }

    /**
     * Second step of setting a sound. Without storage permission it requests it, after a rationale
     * dialog when the system says one should be shown, and finishes in onRequestPermissionsResult.
     * With permission it sets the sound at once and clears the pending request.
     */
    private void checkStorageAndSetAs(int requestCode, int extra) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = extra;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, when access is already held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio233845.this.pendingRequestCode = -1;
                                Audio233845.this.pendingRequestExtra = -1;
                                break;
                            case -1:
                                // The request code is the stored sound action, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio233845.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio233845.this.pendingRequestCode);
                                break;
                            default:
                                Audio233845.this.pendingRequestCode = -1;
                                Audio233845.this.pendingRequestExtra = -1;
                        }

                    }
                };
                this.showPermissionDialog(message, listener, new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio233845.this.pendingRequestCode = -1;
                        Audio233845.this.pendingRequestExtra = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Group numbers map to sound types 1, 2 and 4; group 3 becomes 4.
            switch (requestCode) {
                case 1:
                    this.setItemAsSound(extra, 1);
                    break;
                case 2:
                    this.setItemAsSound(extra, 2);
                    break;
                case 3:
                    this.setItemAsSound(extra, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingRequestExtra = -1;
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument (-1 positive,
     * -2 negative).
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sends the item to SetRingtoneService with the playlist folder and sound type. It first
     * requires mounted external storage, a playlist, a valid position and a non-live item, and
     * each failure shows its own toast. A ringtone (type 1) also requires telephony.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for the error toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case 1:
                typeName = this.getString(R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                typeName = this.getString(R.string.alarm_sound);
                break;
            // Every caller in this class passes 1, 2 or 4, so this throw marks a type outside that
            // set.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Runs before each showing of a managed dialog. Id 2 fills the track info view from the saved
     * fields; id 3 starts the metadata fetch, so every showing of the progress dialog begins a new
     * lookup.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view exists only after onCreateDialog(2) has inflated it.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, stream status, description) has a
                // heading, a divider line and a text. All three are shown together when the value
                // is non-empty and hidden with GONE otherwise.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // description text has been laid out; scrolling before layout would be
                        // clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio233845.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Captured as final so the task callbacks and runnables below can refer to it.
            final AudioItem from = this.pendingTrackInfoItem;
            if (from != null) {
                // Live streams: a URI that differs from lastBadHtml gets a MetadataFetchTask;
                // otherwise the dialog opens at once with the empty result, showing only the
                // title.
                if (from.source.isLive()) {
                    if (this.hasNewBadHtml(from.uri)) {
                        this.pendingTrackInfoItem = from;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio233845TrackLoadCallback(this, from));
                        this.trackInfoTask = task;
                        task.execute(from.uri);
                    } else {
                        this.showTrackInfo(from, TrackResult.empty());
                    }
                } else {
                    // Kept as the pending item during the fetch so a recreation mid-fetch is saved
                    // and detected.
                    this.pendingTrackInfoItem = from;
                    // Bundled assets are read through an AssetFileDescriptor; other URIs go to
                    // StreamInfoTask, whose result is passed straight to showTrackInfo.
                    if (from.isAsset()) {
                        MetadataTask task = new MetadataTask(new Audio233845TrackInfoCallback(this, from));
                        this.trackInfoTask = task;

                        try {
                            // The playlist folder is prefixed when it is non-empty: folder
                            // "sounds" and URI "a.mp3" open "sounds/a.mp3".
                            String fromUri2 = from.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fromUri2 = folder + "/" + fromUri2;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(fromUri2);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio233845ShowTrackInfoRunnable(this, from));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(info -> this.showTrackInfo(from, info));
                        this.trackInfoTask = task;
                        task.execute(from.uri);
                    }
                }
            } else if (this.handler != null) {
                // Without a pending item, the failure is reported in a toast from the handler
                // rather than during dialog preparation.
                this.handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(Audio233845.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Creates the two managed dialogs once; later showings reuse them and go through
     * onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Object retval;
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retval = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Audio233845.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio233845.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog1.setMessage(this.getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and removes dialog 3, so the next
                // showing is created fresh. All of this happens only while a task is still
                // recorded.
                dialog1.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Audio233845.this.trackInfoTask != null) {
                            Audio233845.this.trackInfoTask.cancel(true);
                            Audio233845.this.trackInfoTask = null;
                            Audio233845.this.pendingTrackInfoItem = null;
                            Audio233845.this.removeDialog(3);
                        }

                    }
                });
                retval = dialog1;
                break;
            default:
                retval = super.onCreateDialog(id);
        }

        return (Dialog) retval;
    }

    void showTrackInfo(final AudioItem from, final TrackResult info) {
        // The fetch state is cleared on the calling thread, before the posted runnable runs, so a
        // recreation in between does not restart the lookup.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            // A failed fetch (null) only removes the progress dialog and toasts.
            this.handler.post(info == null ? new Audio233845TrackInfoErrorRunnable(this) : new Runnable() {
                public void run() {
                    // The progress dialog goes first so the info dialog does not open beneath it.
                    Audio233845.this.removeDialog(3);
                    // The platform line separator joins the lines of the title and the stream
                    // status.
                    String nl = System.getProperty("line.separator");
                    // A reference equal to TrackResult.empty() is treated like null: only the
                    // item's title is shown and the stream section is hidden.
                    if (info != null && info != TrackResult.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // A stream's current song goes under the item title after a blank
                            // line: "Radio One" with song "Track A" becomes "Radio One", an empty
                            // line, then "Track A".
                            Audio233845.this.trackInfoTitle = from.title + nl + nl + info.getSongTitle();
                        } else {
                            Audio233845.this.trackInfoTitle = from.title;
                        }

                        // Only live sources get the status block: online or offline (online when
                        // info.online is non-zero), then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, one per line.
                        Audio233845.this.trackInfoShoutcast = !from.source.isLive() ? "" : (info.online != 0 ? Audio233845.this.getString(R.string.metadata_status_online) : Audio233845.this.getString(R.string.metadata_status_offline)) + nl + Audio233845.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + nl + Audio233845.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + nl + Audio233845.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + nl + Audio233845.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Audio233845.this.trackInfoTitle = from.title;
                        Audio233845.this.trackInfoShoutcast = "";
                    }

                    // A remote file's tags; a live stream has none.
                    Audio233845.this.trackInfoArtist = info.artist;
                    // info is non-null here, because a null result took the error runnable
                    // instead.
                    Audio233845.this.trackInfoAlbum = info.album;
                    Audio233845.this.trackInfoYear = info.year;
                    Audio233845.this.trackInfoDescription = from.description;
                    // A new lookup opens the dialog at the top, not at the previous track's scroll
                    // offset.
                    Audio233845.this.trackInfoScrollY = 0;
                    // Set before showDialog(2) because onPrepareDialog fills the view only while
                    // this flag is true.
                    Audio233845.this.showingTrackInfo = true;
                    Audio233845.this.showDialog(2);
                    Audio233845.this.hasNewBadHtml(from.uri);
                }
            });
        }

    }

    // Steps of the track info helpers (TrackInfoCallback, ShowTrackInfoRunnable): the fetch has ended, and the dialog opens at the
    // top.
    void stopTrackInfoLookup() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called only when the activity is being recreated for a configuration change, which lets the
     * flag tell that case apart from a final stop.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only during a fetch, so its presence in onCreate means a
        // lookup was interrupted.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is open; otherwise the key
        // is omitted and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds the audio service if no bind is active or pending, registers
     * the three receivers, and refreshes the seek bar. With no service yet the bar is disabled
     * until onServiceConnected runs.
     */
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            // The START action with player type 0 only creates and binds the service; playback
            // begins later through play intents.
            Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, keeping registrations paired with stops.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs after registration, so broadcasts sent from now on update the controls it sets up.
        this.updateSeekBar();
    }

    /**
     * Undoes onStart. Saves an expandable playlist unless the manager is already saving or
     * expanding, stops the cache task, unbinds, unregisters the receivers, drops cached views and
     * hides the spinner.
     */
    protected void onStop() {
        super.onStop();
        // Skipped during a save or an expansion so the manager's own write of the playlist is not
        // overlapped.
        if (this.playlistExpandable && !Audio233845_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // Unbinding also covers a bind whose connection has not arrived; both flags are reset so
        // the next onStart binds again.
        if (this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so later lookups go to the current view hierarchy.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running metadata task and stops the blink timer, so neither touches views after
     * destruction.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinkHandler != null) {
            this.blinkHandler.stop();
        }
    }

    /**
     * Options menu: share, stop, manual refresh, the shuffle and repeat radio items, and
     * go-to-current-track. Items left with result false also go to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text ("listening_to" around it,
            // with the URL appended when the item shows URLs). It falls back to the activity's
            // current item, then to the app label.
            case R.id.share:
                String trackLabel = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String titleText = this.audioService.getNowPlayingText();
                    AudioItem nowPlaying;
                    // The no_track placeholder is never shared as a title.
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(this.getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, new Object[]{titleText});
                    }

                    nowPlaying = this.audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.showsUrl()) {
                        if (trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }

                        trackLabel = trackLabel + nowPlaying.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Reached when the service has no track; formatTrackLabel already wraps the
                    // text in listening_to.
                    AudioItem nowPlaying = this.playlist.getCurrentItem();
                    trackLabel = this.formatTrackLabel(nowPlaying);
                }

                if (trackLabel.length() == 0) {
                    trackLabel = this.getString(R.string.listening_to, new Object[]{AppLabel.get(this, this.appNameResId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackLabel);
                this.startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                result = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.startPlaylistExpand();
                String eventName = getEventName();
                String activityTitle = this.getActivityTitleForAnalytics();
                result = true;
                break;
            // The shuffle items leave result false, so super also receives them after the mode is
            // applied.
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items apply, and report handling, only when a playlist exists.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, updates the
     * indicator, persists the mode and optionally toasts.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Switching to SHUFFLE reshuffles the activity's playlist right away; switching to
        // SEQUENTIAL only changes the mode field.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports a different
                // order from the freshly shuffled activity list, or when the activity has no list.
                boolean needsShuffle = this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        // Stored in the shared "AudioActivity" preferences that getShuffleMode reads; commit
        // writes synchronously.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Same steps as setPlaylistMode for the repeat mode, without reordering anything.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // The indicator updates even when neither playlist exists, so the button always reflects
        // the stored mode.
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast is created once and given the
     * new text before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * SHUFFLE only retints the current image with the accent color; every other mode restores the
     * shuffle icon in the inactive icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.toolbarIconColor, Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.toolbarIconColor, Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.toolbarIconColor, Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(this.accentColor, Mode.SRC_IN);
                    break;
                // For ALL_TRACKS the accent tint set last is the one that stays.
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(this.accentColor, Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.toolbarIconColor, Mode.SRC_IN);
            }
        }

    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists the
     * request is only recorded, and onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the action view when present and always drops a recorded request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with an ERROR_EXPANDING
     * status, and either one stops the spinner started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio233845_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio233845/playlist_715704_674155_233845";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // An empty list with the storage key and current modes is placed in the manager's static
        // slot before the intent is sent, so the service can expand into it.
        Playlist empty = builder.build();
        Audio233845_PlaylistManager.setCurrentPlaylist(empty);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233845_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233845_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233845_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233845_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233845_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * The playlist is put in the manager's static slot before startService, because the service
     * reads it from there when handling the SAVE action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.action.SAVE", null, this, Audio233845_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233845_playlist.json");
        Audio233845_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager for the saved file, accepting it only if it is no older than maxCacheAge
     * milliseconds. PLAYLIST_NOT_LOADED makes the receiver fall back to expanding.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.action.LOAD", null, this, Audio233845_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233845_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        this.startService(intent);
    }

    /**
     * True for any non-null URI other than the last recorded one; a null URI gives false, and a
     * null lastBadHtml lets every non-null URI through.
     */
    private boolean hasNewBadHtml(String toCheck) {
        return toCheck != null && !toCheck.equals(this.lastBadHtml);
    }

    /**
     * This compares with isSamePlaylist, not identity, so a rebuilt copy of the same playlist still
     * counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Hands the loaded playlist to the service, carrying over its current track and playback state.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // The service's playlist is left untouched when it is neither the same as this.playlist
        // nor isSamePlaylist with the loaded one, so a different playlist already playing keeps going. Both
        // callers assign the loaded playlist to this.playlist before calling, so the first check
        // compares against the loaded list.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when the loaded list holds the item the
                    // service is playing there. Otherwise the playing item is looked up in the
                    // loaded list, first as an item and then by URL, and -1 means not found. For
                    // example, if the service reports index -1 while playing an item whose URL sits
                    // at position 4 of the loaded list, the loaded list's current index becomes 4.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Also reached when the service's list matches this.playlist, in which case the
                // current index is left as the loaded list has it.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // A service without a playlist also receives the loaded list here.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Works out the accent and icon colors and tints the controls. A -1 argument takes the text
     * color of the toolbar_theme attribute when one is set; otherwise the previous accentColor is
     * kept.
     */
    private void applyToolbarColors(int preferredActionBarTextColor) {
        if (preferredActionBarTextColor == -1) {
            int customThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (customThemeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, customThemeId));
            }
        } else {
            this.accentColor = preferredActionBarTextColor;
        }

        // The icon color starts as the accent and, with a toolbar theme, becomes that theme's
        // secondary text color with the accent passed as the fallback.
        this.toolbarIconColor = this.accentColor;
        int customThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (customThemeId != 0) {
            this.toolbarIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, customThemeId), this.accentColor);
        }

        // Play, pause, previous, next and both time labels use the accent; the shuffle and repeat
        // indicators get the icon color until their update methods retint them for the active
        // mode.
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, Mode.SRC_IN);
        }

        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.toolbarIconColor, Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.toolbarIconColor, Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }

    }

    /**
     * Records the text first, so it is saved even when the title view is not in the layout.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Both time setters cache their view on first use and skip silently when the layout lacks it.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Only one of play and pause is visible. Pause shows only while the service is playing this
     * screen's playlist; if it plays another playlist, the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean controlsForThis = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (controlsForThis) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (controlsForThis) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The label is the title with any non-empty artist, album and year in brackets, plus the URL
     * for streams, all wrapped in listening_to unless empty. For example, title "Song", artist
     * "Band" and album "Live" give "Song (Band, Live)". With no title, only the URL is used.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: title "Song" with only year "2001" gives "Song (2001)"; artist "Band"
                // and year "2001" give "Song (Band, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }

                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }

                    label = label + ")";
                }

                // A URL is appended after one space, inside the text that listening_to later
                // wraps.
                if (item.showsUrl()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        }

        label = label.length() > 0 ? this.getString(R.string.listening_to, new Object[]{label}) : "";
        return label;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; the
     * handler makes no change to the screen for either action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's list with the
     * stored modes, NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced: the service is updated only if it
                // has no playlist or is playing the old one, so another playlist that is playing
                // is left alone.
                boolean updateService = Audio233845.this.audioService != null && (Audio233845.this.audioService.getPlaylist() == null || Audio233845.this.audioService.getPlaylist().isSamePlaylist(Audio233845.this.playlist));
                repeatMode = Audio233845.this.getRepeatMode();
                shuffleMode = Audio233845.this.getShuffleMode();
                // The manager shares the result through its static current playlist rather than
                // the broadcast intent.
                Playlist loadedPlaylist = Audio233845_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio233845.this.playlist = loadedPlaylist;
                    Audio233845.this.playlist.repeatMode = repeatMode;
                    Audio233845.this.playlist.shuffleMode = shuffleMode;
                    Audio233845.this.syncServicePlaylist(Audio233845.this.playlist);
                    Audio233845.this.refreshPlaylistView();
                    Audio233845.this.updateShuffleIndicator(Audio233845.this.getShuffleMode());
                    Audio233845.this.updateRepeatIndicator(Audio233845.this.getRepeatMode());
                    // The loaded list is saved back at once, so the saved file reflects the modes
                    // just applied.
                    Audio233845.this.savePlaylist();
                    if (updateService) {
                        Audio233845.this.audioService.setPlaylist(Audio233845.this.playlist);
                        Audio233845.this.audioService.trackIndex = 0;
                    }

                    Audio233845.this.updateSeekBar();
                    // A paused service on this playlist should show a steady time label, so the
                    // blink is stopped.
                    if (Audio233845.this.audioService != null && Audio233845.this.isPlayingCurrentPlaylist() && Audio233845.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio233845.this.blinkHandler != null) {
                        Audio233845.this.blinkHandler.stop();
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is rebuilt from the resources, which also saves
                // it afterwards.
                Audio233845.this.startPlaylistExpand();
            } else if ("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except that no save is sent, because the expand intent
                // asked the manager to save after expanding.
                boolean updateService = Audio233845.this.audioService != null && (Audio233845.this.audioService.getPlaylist() == null || Audio233845.this.audioService.getPlaylist().isSamePlaylist(Audio233845.this.playlist));
                repeatMode = Audio233845.this.getRepeatMode();
                shuffleMode = Audio233845.this.getShuffleMode();
                Playlist expandedPlaylist = Audio233845_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio233845.this.playlist = expandedPlaylist;
                    Audio233845.this.playlist.repeatMode = repeatMode;
                    Audio233845.this.playlist.shuffleMode = shuffleMode;
                    Audio233845.this.syncServicePlaylist(Audio233845.this.playlist);
                    Audio233845.this.refreshPlaylistView();
                    Audio233845.this.updateShuffleIndicator(Audio233845.this.getShuffleMode());
                    Audio233845.this.updateRepeatIndicator(Audio233845.this.getRepeatMode());
                    if (updateService) {
                        Audio233845.this.audioService.setPlaylist(Audio233845.this.playlist);
                        Audio233845.this.audioService.trackIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no list to give.
                Audio233845.this.stopRefreshSpinner();
            } else if (!"com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio233845.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this screen's
     * playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio233845.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant, or valueOf
                    // throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    Adapter adapter;
                    switch (playbackState) {
                        // Preparing shows the now-playing text and the pause button, starts the
                        // time label blinking and resets the bar to 0.
                        case Preparing:
                            if (Audio233845.this.audioService != null) {
                                Audio233845.this.setTrackTitle(Audio233845.this.audioService.getNowPlayingText());
                            }

                            Audio233845.this.updatePlayPauseButtons(true);
                            if (Audio233845.this.blinkHandler != null && Audio233845.this.currentTimeView != null) {
                                Audio233845.this.blinkHandler.start();
                                Audio233845.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio233845.this.seekBar != null) {
                                Audio233845.this.seekBar.setProgress(0);
                            }

                            Audio233845.this.setCurrentTimeText("0:00");
                            break;
                        // Playing goes through updateSeekBar, which sets the range and schedules
                        // the periodic progress refresh.
                        case Playing:
                            Audio233845.this.updateSeekBar();
                            Audio233845.this.updatePlayPauseButtons(true);
                            if (Audio233845.this.blinkHandler != null && Audio233845.this.currentTimeView != null) {
                                Audio233845.this.blinkHandler.start();
                                Audio233845.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused stops the blink, leaving the label at whatever visibility the
                        // last tick gave it.
                        case Paused:
                            Audio233845.this.updatePlayPauseButtons(false);
                            if (Audio233845.this.blinkHandler != null) {
                                Audio233845.this.blinkHandler.stop();
                            }
                            break;
                        // Stopped resets the bar and time, shows play, and blinks the "0:00"
                        // label.
                        case Stopped:
                            if (Audio233845.this.seekBar == null) {
                                Audio233845.this.seekBar = (SeekBar) Audio233845.this.findViewById(R.id.seekbar);
                            }

                            if (Audio233845.this.seekBar != null) {
                                Audio233845.this.seekBar.setProgress(0);
                            }

                            Audio233845.this.setCurrentTimeText("0:00");
                            Audio233845.this.updatePlayPauseButtons(false);
                            if (Audio233845.this.blinkHandler != null && Audio233845.this.currentTimeView != null) {
                                Audio233845.this.blinkHandler.start();
                                Audio233845.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared unless it already shows the no_track
                            // placeholder.
                            if (Audio233845.this.statusText != null && !Audio233845.this.statusText.equals(Audio233845.this.getString(R.string.no_track))) {
                                Audio233845.this.setTrackTitle("");
                            }
                    }

                    // Every state change redraws the rows so the per-track playing marks follow
                    // the service.
                    adapter = Audio233845.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg;
                    // Position updates move the bar and label only while the bar is cached, which
                    // is after updateSeekBar has run since the last stop.
                    if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio233845.this.seekBar != null) {
                            int pos = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                            Audio233845.this.seekBar.setProgress(pos);
                            Audio233845.this.setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        msg = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                        // An empty or missing text shows no_track. A non-empty text is blanked
                        // while the service is stopped and the title is not already no_track,
                        // matching the Stopped case above.
                        if (msg != null && msg.length() != 0) {
                            if (Audio233845.this.audioService != null && Audio233845.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio233845.this.statusText != null && !Audio233845.this.statusText.equals(Audio233845.this.getString(R.string.no_track))) {
                                msg = "";
                            }
                        } else {
                            msg = Audio233845.this.getString(R.string.no_track);
                        }

                        Audio233845.this.setTrackTitle(msg);
                    } else if (!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                            && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                        // Error messages from the service replace the track title; a missing
                        // message leaves it unchanged.
                        msg = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                        if (msg != null) {
                            Audio233845.this.setTrackTitle(msg);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles the AudioService binding started in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder is expected to be a ServiceBinder whose serviceReference yields the AudioService.
        // Any other binder fails the cast.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio233845.this.audioService = (AudioService) binder.serviceReference.get();
            Audio233845.this.serviceBound = true;
            // The bar is refreshed at once because the service may already be playing this
            // playlist.
            Audio233845.this.updateSeekBar();
            if (Audio233845.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio233845.this.blinkHandler != null) {
                    Audio233845.this.blinkHandler.stop();
                }
            }

            // Reconciles the two playlists: if the service holds a non-empty playlist that
            // isSamePlaylist with this one, the activity adopts the service's instance so both see
            // one index and state. A service without a playlist, or with an empty one, receives
            // the activity's.
            if (Audio233845.this.playlist != null && Audio233845.this.audioService != null) {
                Playlist servicePlaylist = Audio233845.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A different non-empty playlist on the service is left untouched, and the
                    // activity keeps its own.
                    if (Audio233845.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio233845.this.playlist = servicePlaylist;
                        Audio233845.this.audioService.trackIndex = 0;
                        Audio233845.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio233845.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio233845.this.audioService.setPlaylist(Audio233845.this.playlist);
                    Audio233845.this.audioService.trackIndex = 0;
                    Audio233845.this.audioService.setAutoPlay(false);
                }

                // A pending auto-start waits for the connection, because playTrack needs the
                // service.
                if (Audio233845.this.pendingPlaylistRefresh) {
                    Audio233845.this.playTrack(0);
                    Audio233845.this.pendingPlaylistRefresh = false;
                }
            }

            // Indicators are refreshed from the stored modes, not from the adopted playlist.
            Audio233845.this.updateShuffleIndicator(Audio233845.this.getShuffleMode());
            Audio233845.this.updateRepeatIndicator(Audio233845.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            Audio233845.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it keeps the service and asks it to load the
     * "Audio233845_cache.dat" cache; on disconnect it clears the bound flag and cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio233845.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio233845.this.cacheServiceBound = true;
            Audio233845.this.audioCacheService.requestCache("Audio233845_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            Audio233845.this.cacheServiceBound = false;
            Audio233845.this.cacheLoader = null;
        }
    };
    /**
     * Each tick applies blinkVisible to the current-time label and then flips it, so the label
     * alternates between visible and invisible for as long as the timer runs.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        public void run() {
            if (Audio233845.this.currentTimeView != null) {
                if (Audio233845.this.blinkVisible) {
                    Audio233845.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio233845.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio233845.this.blinkVisible = !Audio233845.this.blinkVisible;
            }

        }
    });
    /**
     * Re-posts itself on the seek bar every 1000 ms while the service reports playing. The loop
     * ends once playback stops or the bar is dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Audio233845.this.audioService != null) {
                if (Audio233845.this.seekBar != null) {
                    int position = Audio233845.this.audioService.getPosition();
                    if (position != -1) {
                        Audio233845.this.seekBar.setProgress(position);
                        Audio233845.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 reaches setProgress, which clamps it to the bar's
                        // minimum, while the label reads "0:00".
                        Audio233845.this.seekBar.setProgress(position);
                        Audio233845.this.setCurrentTimeText("0:00");
                    }

                    if (Audio233845.this.audioService.isPlaying()) {
                        Audio233845.this.seekBar.postDelayed(Audio233845.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Background pass that brings the cache service's per-track entries in line with the current
     * playlist and playback. The activity field must be set before execute, and the adapter is
     * refreshed when anything changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean> {
        Audio233845 activity;

        protected void onCancelled() {
        }

        /**
         * Works only with both a playlist and a bound cache service; otherwise it reports no
         * change. Cancellation is checked before each item.
         */
        protected Boolean doInBackground(Object... params) {
            boolean cacheWasUpdated = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // autoDelete and requeueQueued come from CacheSettings once per run and apply to
                // every item.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean requeueQueued = CacheSettings.isAutoDownloadEnabled();
                int i;
                AudioItem item;
                String url;
                boolean currentTrack;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;
                int count;
                if (this.activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem nowPlayingAudioItem;
                    // When the service plays another playlist, the empty item stands in for
                    // now-playing, and the isPlayingCurrentPlaylist guards below keep it from
                    // marking any row.
                    if (isPlayingCurrentPlaylist) {
                        nowPlayingAudioItem = this.activity.audioService.getCurrentItem();
                    } else {
                        nowPlayingAudioItem = AudioItem.empty();
                    }

                    count = this.activity.playlist.size();

                    for (i = 0; i < count && !this.isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            currentTrack = item.isSameTrack(nowPlayingAudioItem);
                            if (this.activity.audioCacheService.contains(url)) {
                                cacheItem = this.activity.audioCacheService.getItem(url);
                                // A cached entry is marked false when auto-delete is off or its
                                // cached file is gone. With auto-delete on and the file still
                                // present, the entry is left as it is.
                                if (cacheItem.cached && (!autoDelete || this.activity.audioCacheService == null || url == null || url.length() <= 0 || !(new File(this.activity.audioCacheService.getValue(url))).exists())) {
                                    this.activity.audioCacheService.putBoolean(url, false);
                                    cacheWasUpdated = true;
                                }

                                // The state is taken from the entry as read before any writes in
                                // this pass.
                                cacheState = cacheItem.state;
                                // Queued entries are re-queued only for downloadable, non-live
                                // tracks, and only when the setting is on.
                                if (requeueQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !currentTrack)) {
                                    this.activity.audioCacheService.putItem(url, CacheItem.CacheState.STOPPED);
                                    cacheWasUpdated = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING according to the
                            // service, or PAUSED when paused; a stopped current track keeps its
                            // entry.
                            if (isPlayingCurrentPlaylist && currentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.putItem(url, CacheItem.CacheState.STREAMING);
                                        cacheWasUpdated = true;
                                    } else {
                                        this.activity.audioCacheService.putItem(url, CacheItem.CacheState.PLAYING);
                                        cacheWasUpdated = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.putItem(url, CacheItem.CacheState.PAUSED);
                                    cacheWasUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only cached entries are corrected, by the same
                    // rule as above.
                    count = this.activity.playlist.size();

                    for (i = 0; i < count && !this.isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (this.activity.audioCacheService.contains(url)) {
                                cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached && (!autoDelete || this.activity.audioCacheService == null || url == null || url.length() <= 0 || !(new File(this.activity.audioCacheService.getValue(url))).exists())) {
                                    this.activity.audioCacheService.putBoolean(url, false);
                                    cacheWasUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(cacheWasUpdated);
        }

        /**
         * Rows are redrawn only when the pass changed something and the task was not cancelled.
         */
        protected void onPostExecute(Boolean was) {
            if (!this.isCancelled()) {
                if (was) {
                    if (this.activity.recyclerView != null) {
                        Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            }
        }
    }
}
