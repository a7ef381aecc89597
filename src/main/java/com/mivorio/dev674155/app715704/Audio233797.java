/*
 * Runs an audio playlist screen that binds to a playback service and mirrors its state in a seek
 * bar, time labels, a title and play/pause buttons, while play, pause, stop, previous and next are
 * sent to the service as started intents. The playlist is either built at once from resource
 * arrays or, when those arrays mark it expandable, loaded or expanded by a playlist manager
 * service whose broadcasts pass the result back through that manager's static current-playlist
 * slot. Shuffle and repeat modes live in shared preferences and are pushed to both the local
 * playlist and the service. A long press on a track offers track info, ringtone, notification or
 * alarm assignment behind system-settings and storage permission checks, sharing, and cache
 * download, delete and position reset. The service binding and the three receivers are set up in
 * onStart and released in onStop, and audioService stays null until the binding connects.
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
import android.text.format.DateUtils;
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

public class Audio233797 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	
    /**
     * Request codes serve as permission request ids and as the values held in pendingPermRequest.
     * Values 1 to 3 choose the ringtone type in requestStoragePermission and
     * onRequestPermissionsResult, while 50 marks the return from the system write-settings screen
     * in onActivityResult. They must stay distinct from any code the base class uses, since
     * unknown codes are passed on to it.
     */
    private final static int REQUEST_FOR_RINGTONE = 1;
    private final static int REQUEST_FOR_NOTIFICATION = 2;
    private final static int REQUEST_FOR_ALARM = 3;
    private final static int REQUEST_FOR_WRITE_SETTINGS = 50;
    
    /**
     * Age limit passed to the playlist manager on a normal load in onCreate and onRestart.
     * onCreate passes 0 instead when a track-info dialog is being restored; the manager alone
     * decides what the limit means.
     */
    private final static long MILLISECS_24_HOURS = DateUtils.DAY_IN_MILLIS;
    
    /**
     * Storage key given to every PlaylistExpander built here, in onCreate and in expandPlaylist,
     * so the directly built list and the expanded one are keyed the same way.
     */
    private final static String PLAYLIST_KEY = "Audio233797/playlist_715704_674155_233797";

    /**
     * Shuffle and repeat modes are kept in this named preferences file, which is separate from the
     * activity-private preferences that savePlaylistState and refreshList use for the scroll row,
     * playback state and current track.
     */
    private final static String STATE_PREFS_NAME = "com.mivorio.dev674155.app715704.AudioActivity";
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate.
     * Together they carry the track-info dialog text, its scroll offset, the pending info item,
     * the status line and the refresh-action flags across recreation.
     */
    private final static String STATUS_MESSAGE_KEY = "StatusText";
    private final static String TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    
    private final static String PROGRESS_ACTION_KEY = "StartProgressWhenActionReady";
    private final static String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	
	private static boolean firstLaunch = true;
	
    /**
     * Ids for the managed dialogs: showDialog triggers onCreateDialog once and onPrepareDialog on
     * every show, so the info text and the fetch start happen in onPrepareDialog.
     */
    private final static int TRACK_INFO_DIALOG_ID = 2;
    private final static int GETTING_TRACK_INFO_DIALOG_ID = 3;
    
    /**
     * Shared by all instances; isParentReachable asks it with the "material" tag.
     */
    private static MivorioActivity.ParentChecker sMivorioHelper = new MivorioActivity.ParentChecker();
    
    private int toolbarColor;
    
    private String statusText;
    
    /**
     * Passed to AppLabel.get to build the fallback share text when no track can be described.
     */
    int appLabelId = -1;
    
    /**
     * Hold a ringtone request code and the track index while a permission dialog or the
     * write-settings screen is open; -1 in both means nothing is pending. The refusal, cancel and
     * result paths reset both to -1, and onActivityResult resumes only when both are set.
     */
    private int pendingPermRequest = -1;
    private int pendingPermRequestSub = -1;
    
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    
    /**
     * Created lazily and reused by showToast, so repeated taps on shuffle or repeat update one
     * toast.
     */
    private Toast toast = null;
    
    /**
     * Replaced by applyColorTheme, which onCreate calls with -1 so the toolbar theme's text color
     * is used; the accent tints the transport buttons and labels, the icon tint the shuffle and
     * repeat indicators.
     */
    private int accentColor = -536870913;
    private int iconTintColor = -536870913;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * serviceStarting is set when bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Gate the context menu entries and their handlers: onCreateTrackContextMenu adds an entry
     * only when its flag is set, and onContextItemSelected checks the same flag again before
     * acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the inflated menu.
     */
    private boolean shareMenuVisible = true;
    
    private boolean retainingInstance;
    
    /**
     * refreshNeeded keeps the refresh item in the menu; progressWhenReady holds a request to show
     * refresh progress made before the menu existed; refreshPending asks the next playlist
     * hand-off to start track 0; playlistExpandable says the list comes from the manager service
     * rather than directly from resources. Three of them are saved in the bundle.
     */
    private boolean refreshNeeded;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean playlistExpandable;
    
    /**
     * Toggled by each blinkTask tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    
    /**
     * Saved and restored across recreation; a live item whose uri equals it skips the metadata
     * fetch in onPrepareDialog and shows its info with TrackResult.empty().
     */
    volatile String lastBadHtml;
    
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private View trackInfoView;
    
    private Playlist playlist;
    /**
     * Content of the track-info dialog, filled by showTrackInfo, read by onPrepareDialog and
     * carried through the bundle; a null or empty value hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched and the task doing it. showTrackInfo clears both before
     * posting, the progress dialog's cancel and onDestroy cancel the task, and a non-null item is
     * saved in the bundle so the fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    boolean showingTrackInfo;
    
    private CacheStore cacheConnection;
    
    private int screenRotation = -1;
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is read once here; every
            // later call goes straight to that object rather than through intents.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.stop();
                }
            }
            
            // Reconciles the two playlists: a service with no list or an empty one adopts this
            // screen's list without autoplay; a service already holding the same list wins, the
            // activity and adapter switch to the service's instance so both show its current index
            // and state. A service playing some other list keeps it.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                if (servicePlaylist == null || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                    }
                }
                
                // refreshPending asks for track 0 once the service is available; clearing it makes
                // that happen only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            
            // Indicators are redrawn from the stored modes, which take priority over the service's
            // own modes in loadShuffleMode and loadRepeatMode.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started from another playlist does not move these controls.
            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw, so the service must send
                // one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    
                switch (state) {
                    // While a track prepares, the title comes from the service, the pause button
                    // shows and the time label starts blinking from 0:00 with the bar at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        
                        if (blinkTask != null) {
                            if (currentTimeText != null) {
                                blinkTask.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)   
                        	 seekBar.setProgress(0);
                        
                        setCurrentTime("0:00");
                        
                        break;
                    case Playing:
                        updateSeekBar();
                        
                        updatePlayPauseButtons(true);
                        
                        if (blinkTask != null) {
                            if (currentTimeText != null) {
                                blinkTask.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        break;
                    // Pausing stops the blink, leaving the time label in whatever visibility the
                    // last tick set.
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                        
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the bar is looked up again before being
                        // reset to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        
                        updatePlayPauseButtons(false);
                        
                        if (blinkTask != null) {
                            if (currentTimeText != null) {
                                blinkTask.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        // The title is blanked only when it shows something other than the
                        // no-track message, so that message stays after a stop.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        
                        break;
                }
                
                // Every handled state change ends by redrawing all rows, so the list follows the
                // service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
            } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position shares its scale with the bar's max, which updateSeekBar sets
                    // from getDuration; TimeFormatter turns it into the current-time label.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                
            } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String dynamicText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                // A non-empty text becomes the title, except that a stopped service with a title
                // other than no-track blanks the title instead; an empty or missing text shows
                // no-track.
                if ((dynamicText != null) && (dynamicText.length() != 0)) {
                    boolean ignore = false;
                    
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                ignore = true;
                            }
                        }
                    }
                    
                    setTrackTitle(ignore ? "" : dynamicText);
                } else {
                    setTrackTitle(getString(R.string.no_track));
                }
                
            } else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceSet is judged against the list shown before this broadcast: true when the
                // service has no list or holds that same list, so only a service already following
                // this screen is handed the new one.
                boolean serviceSet = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes the list through its static slot, not the intent; the stored
                // repeat and shuffle modes are then applied on top of whatever the list carried.
                Playlist newPlaylist = Audio233797_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    updateServicePlaylist(playlist);
                    
                    refreshList();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    // The loaded list is saved back through the manager, which again travels
                    // through the static slot.
                    savePlaylist();
                    
                    // When serviceSet, the service gets the new list with trackIndex 0 even if
                    // updateServicePlaylist returned early without handing it over.
                    if (serviceSet) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    
                    updateSeekBar();
                    
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.stop();
                            }
                        }
                    }
                }
            
            } else if ("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // On this broadcast the manager is asked to expand the list from the resource
                // arrays, which makes expansion the fallback of loadPlaylist.
                expandPlaylist();
            
            } else if ("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as after a load, without the save, because the expand intent
                // already asks the manager to save; the refresh progress is hidden whether or not
                // a list arrived.
                boolean serviceSet = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio233797_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    updateServicePlaylist(playlist);
                    
                    refreshList();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    if (serviceSet) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                
                hideRefreshAction();
                
            } else if ("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, ending the refresh progress; other statuses
                // are ignored, and an unknown status name makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }
    
    /**
     * Background pass that brings the cache service's per-URI records in line with playback: it
     * clears cached flags, starts queued downloads, resets stale PLAYING or STREAMING marks to
     * STOPPED and writes the live state of the service's current track. It returns whether any
     * record was written, and the loop checks isCancelled between tracks so onStop can end it
     * early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio233797 activity;
        
        @Override
        protected void onCancelled() {
        }
        @Override
        protected Boolean doInBackground(Object[] inputs) {
            boolean changed = false;
            
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean deleteAfterPlay = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    // serviceIsPlaying only means the service holds this playlist; otherwise
                    // serviceTrack is AudioItem.empty(), and isServiceTrack is only ever used
                    // together with serviceIsPlaying.
                    boolean serviceIsPlaying = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    AudioItem serviceTrack = null;
                    if (serviceIsPlaying) {
                        serviceTrack = activity.audioService.getCurrentItem();
                    } else {
                        serviceTrack = AudioItem.empty();
                    }
                    
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uriString = item.uri;
                            
                            boolean isServiceTrack = item.isSameTrack(serviceTrack);
                            
                            if (activity.cacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                
                                // The cached flag is cleared unless delete-after-play is on
                                // and the cached file still exists on disk.
                                if (cacheItem.cached) {
                                    boolean deleteThis = false;
                                    
                                    // Can we delete files after they play?
                                    if (deleteAfterPlay && activity.cacheService != null && uriString != null && uriString.length() > 0) {
                                        File diskFile = new File(activity.cacheService.getValue(uriString));
                                        if (diskFile.exists()) {
                                            deleteThis = true;
                                        }
                                    }
                                    
                                    if (!deleteThis) {
                                        activity.cacheService.putBoolean(uriString, false);
                                        changed = true;
                                    }
                                }
                                
                                CacheItem.CacheState cacheState = cacheItem.state;
                                
                                // With auto-download on, a QUEUED record starts a download without
                                // autoplay, but only for downloadable, non-live items; the same
                                // call is used by the context menu's download-only entry.
                                if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!serviceIsPlaying || !isServiceTrack) {
                                        activity.cacheService.putItem(uriString, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            
                            // The current track then gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and nothing when stopped. This
                            // write happens whether or not the URI already had a cache record.
                            if (serviceIsPlaying && isServiceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItem(uriString, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putItem(uriString, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                    
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putItem(uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    
                } else {
                    // Without a playback service only the cached-flag pass runs; no states are
                    // changed.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uriString = item.uri;
                            
                            if (activity.cacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                
                                if (cacheItem.cached) {
                                    boolean deleteThis = false;
                                    
                                    // Can we delete files after they play?
                                    if (deleteAfterPlay && activity.cacheService != null && uriString != null && uriString.length() > 0) {
                                        File diskFile = new File(activity.cacheService.getValue(uriString));
                                        if (diskFile.exists()) {
                                            deleteThis = true;
                                        }
                                    }
                                    
                                    if (!deleteThis) {
                                        activity.cacheService.putBoolean(uriString, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            
            return new Boolean(changed);
        }
        @Override
        protected void onPostExecute(Boolean success) {
            // The adapter is redrawn only when the pass wrote at least one record and was not
            // cancelled.
            if (!isCancelled() && success && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Each tick flips the current-time label between visible and invisible; the state broadcasts
     * start and stop it, and onDestroy stops it for good.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() { public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }});
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            
            // On connect the cache service is pointed at this screen's own cache file name.
            cacheService.requestCache("Audio233797_cache.dat");
            
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };
    
    /**
     * Runs on the UI thread through the seek bar's message queue and reposts itself every second
     * only while the service reports playing, so pause or stop ends the chain. A position of -1
     * goes to the bar as is and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        
                        setCurrentTime("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        // Assure that we get called again after one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Stores in activity-private preferences the first fully visible row, 0 when the layout
     * manager reports -1, plus the playlist's playback state and current index. refreshList
     * scrolls back to that row; commit writes synchronously, so the values are stored before
     * onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == -1) {
                topVisibleIndex = 0;
            }
            
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisibleIndex);
                    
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
     * Puts an expander-built list with the stored modes and storage key into the manager's static
     * slot, then starts the EXPAND action with the four resource array ids and asks the manager to
     * save afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR; the refresh progress
     * shows now, or once the menu exists.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233797_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = Audio233797.PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        Playlist tempPlaylist = expander.build();
        Audio233797_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233797_track_files);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233797_track_titles);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233797_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233797_track_types);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233797_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        
        showRefreshAction();
    }
    
    /**
     * Asks the manager to read the saved JSON file, passing the age limit through; the answer
     * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.action.LOAD", null, this, Audio233797_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233797_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }
    
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.action.SAVE", null, this, Audio233797_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233797_playlist.json");
        
        // The list travels through the static slot, so it must be set before the SAVE intent
        // starts.
        Audio233797_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    
    // Carries the current track over to the new playlist and hands that playlist to the service
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list no longer matches playlist but is the same list as
                // newPlaylist, its current track is carried over: the service's own index if it
                // still names the playing item, else that item's index in newPlaylist, searched by
                // item and then by URI. Example: index 3 names another item, the playing item sits
                // at 5 in newPlaylist, so newPlaylist's current index becomes 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing an unrelated list is left untouched.
                        return;
                    }
                    
                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((servicePlaylistTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistTrackIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistTrackIndex == -1) {
                                // Try to find it by URI
                                servicePlaylistTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }
                
                // The playback state is copied whenever the service had a list, even when no index
                // was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }
    
    /**
     * The result is true for a paused or stopped service as well, since only the playlist identity
     * is compared.
     */
    private boolean isPlaylistPlaying() {
        // Return true if the service is already playing this playlist
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Sets the local current index, then, if the adapter has an item at that index and a service
     * reference exists, hands the service this playlist and starts its play action with the index.
     * trackTitleText is dropped so updateSeekBar refills the title from the service. With a null
     * service nothing is played.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
                startService(playIntent);
                
                trackTitleText = null;
                
                // When serviceBound is false while audioService is still set, as after onStop, the
                // play intent is also used to bind again.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    
    /**
     * Applies the mode to the local list and the service's copy, shuffling each when switching on;
     * the service's copy is shuffled unless it already has the same order as the local list, or
     * always when there is no local list. The mode is then stored and the indicator redrawn, and
     * menu selections pass null so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        
        if (playlist != null) {
            playlist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !(servicePlaylist.hasSameOrder(playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences settings = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it with iconTintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * The stored name wins and defaults to SEQUENTIAL, so the fallbacks to the playlist or service
     * run only if getSharedPreferences returned null. A stored name that is not a constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences settings = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (shuffleMode == null) {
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
     * Unlike shuffle, the service is told through its setRepeatMode call rather than by editing
     * its playlist; the mode is stored under its own key.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences settings = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both tinted with
     * the accent; OFF and any other value show the repeat drawable in iconTintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Same scheme as loadShuffleMode: the stored name defaults to OFF and the other fallbacks run
     * only without preferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences settings = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Null or empty text shows nothing; otherwise the single lazily made toast gets the text and
     * is shown again.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * A color of -1 takes the accent from the toolbar theme's text color, and keeps the previous
     * accent when that theme attribute resolves to 0. iconTintColor starts equal to the accent and
     * becomes the theme's secondary text color when a toolbar theme exists. Transport buttons,
     * title and time labels get the accent; the shuffle and repeat indicators get iconTintColor.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if( toolbarTheme != 0 ){
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        iconTintColor = accentColor;
        
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        
        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        
        TextView curTimeView = (TextView)findViewById(R.id.time_current);
        if (curTimeView != null) {
            curTimeView.setTextColor(accentColor);
        }
        
        ImageView preButtonImage = (ImageView)findViewById(R.id.prev);
        if (preButtonImage != null) {
            preButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextButtonImage = (ImageView)findViewById(R.id.next);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleIndImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndImage != null) {
            shuffleIndImage.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatIndImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndImage != null) {
            repeatIndImage.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * The label is cached after the first lookup; when the controls stub did not inflate it stays
     * null and the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * statusText is updated even when no view exists, so the text is still saved in the bundle and
     * compared against no-track by the receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * force is the caller's view of playing; the pause button shows only when force is true and
     * the service holds this playlist, otherwise play shows. Example: force true while the service
     * plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean isPlaying = (force && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is returned; only a phone type of NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony() {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        
        return phoneAvailable;
    }

    /**
     * Records the request so later callbacks know the ringtone type and track. With storage
     * permission already granted it sets the ringtone at once and clears the pending pair;
     * otherwise it shows a rationale dialog or asks directly and returns, and
     * onRequestPermissionsResult finishes with pendingPermRequestSub.
     */
    private void requestStoragePermission(int request, int index) {
        pendingPermRequest = request;
        pendingPermRequestSub = index;
        
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermRequest is read at click time and still holds
                                        // the request recorded above, unless another request
                                        // replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio233797.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermRequestSub = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermRequestSub = -1;
                            }
                        }
                );
                
                return;
                
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
                
                return;
            }
        }
        
        // Only the three ringtone codes act here; any other value just clears the pending pair.
        switch (request) {
            case REQUEST_FOR_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_FOR_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_FOR_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        
        pendingPermRequest = -1;
        pendingPermRequestSub = -1;
    }
    
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back or outside touches.
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancel);
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }
    
    private String ringtoneTypeName(int type) {
        String name;
        
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return name;
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * an item, the item is not live, and a phone exists when the type is ringtone; notification
     * and alarm need no phone. Each failed check ends in a long toast, and the work itself goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                            
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the positive button opens the system screen; the return comes to onActivityResult under
     * REQUEST_FOR_WRITE_SETTINGS, which resumes with the storage check while the pending pair is
     * kept.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        pendingPermRequest = request;
        pendingPermRequestSub = index;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                                startActivityForResult(intent, REQUEST_FOR_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermRequestSub = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermRequestSub = -1;
                    }
                }
        );
    }
    
    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so true is returned.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    
    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by savePlaylistState; since this runs after every load and expand, the list returns to
     * that row each time. With refreshPending set it starts track 0 when the service is stopped,
     * or paused on another list, and clears the flag either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233797));
                
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                }
            }
            
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int topVisibleIndex = settings.getInt("listIndex", 0);
                
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topVisibleIndex);
                }
            }
            
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean foundService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !foundService)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }
    
    /**
     * The UI work is posted to the handler, which belongs to the thread that built the activity,
     * so listeners may call this from a background thread. The pending fields are cleared before
     * the post. A failed fetch (null info) only removes the progress dialog and shows a toast.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        
        if (handler != null) {
            handler.post(info == null ? new Audio233797TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    
                    String nl = System.getProperty("line.separator");
                    
                    // The info is compared by reference with TrackResult.empty(), the value passed
                    // for live items whose fetch is skipped.
                    if ((info != null) && (info != TrackResult.empty())) {
                        // A non-empty song title from the fetch goes below the item title after a
                        // blank line, giving title, empty line, song title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // For a non-live item the whole stats block is empty, because the
                        // concatenation belongs to the false branch of the conditional, so its
                        // dialog section is hidden.
                        trackInfoShoutcast = !item.source.isLive() ? "" : (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))    +
                            nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    
                    // Artist, album and year are a remote file's tags; a stream has none, so
                    // their sections stay hidden.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    
                    // A freshly shown dialog starts at the top; only a dialog restored after
                    // recreation uses a saved offset.
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * True for any non-null URL other than lastBadHtml; a null URL is never new, so its item
     * always gets the empty info.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * The scroll row is saved first so refreshList can restore it when the expanded list arrives.
     */
    private void startRefreshAction() {
        savePlaylistState();
        expandPlaylist();
    
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View sender) {
        if (sender != null) {
            int senderId = sender.getId();
            
            if (senderId == R.id.play) {
                // Play hands this playlist to the service first, so pressing play while another
                // list is playing switches the service to this one at the current index, or 0
                // without a list.
                if ((audioService != null)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                
            } else if (senderId == R.id.pause) {
                if ((audioService != null)) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                
            } else if (senderId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                
            } else if (senderId == R.id.prev) {
                // When the service holds this list, previous and next go to it; otherwise only the
                // local current index moves and the rows are redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    
                } else if (playlist != null) {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
            } else if (senderId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    
                    startService(nextIntent);
                    
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
            } else if (senderId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the indicator, so it flips between
                // SEQUENTIAL and SHUFFLE even if the view was out of step.
                Playlist.ShuffleMode sMode = loadShuffleMode();
                if (sMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (senderId == R.id.indicator_repeat) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode rMode = loadRepeatMode();
                switch (rMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background unchanged; the foreground goes to
        // applyColorTheme, where -1 again means use the theme.
        if (backgroundColor != -1) { 
            this.toolbarColor = backgroundColor;
            
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        
        applyColorTheme(foregroundColor);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission is now granted and both pending
        // values are set, the storage-permission step follows; if not granted the pending pair is
        // dropped.
        if (requestCode == REQUEST_FOR_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermRequest != -1) && (pendingPermRequestSub != -1)) {
                    requestStoragePermission(pendingPermRequest, pendingPermRequestSub);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermRequestSub = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio233797_activity_title);
        
        // The controls layout is inflated into the stub with no id of its own, so its buttons are
        // found by their ids; an inflate that returns null hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        
        // Play and pause are cached in fields; prev, next, shuffle and repeat are looked up only
        // to attach this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        // The layout must provide the recycler, since it is used without a null check; the adapter
        // is attached later by refreshList.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this); 
        recyclerView.setLayoutManager(layoutManager);
        
        boolean restoreTrackInfo = false;
        // Restores dialog and refresh state; a saved pending item sets restoreTrackInfo, which
        // makes the playlist load below use an age limit of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            restoreTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                restoreTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            
            statusText = savedInstanceState.getString(STATUS_MESSAGE_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_ACTION_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        
        refreshPending = false;
        
        // If the manager is idle, an expandable list is requested from storage, otherwise the list
        // is built synchronously from the resource arrays and shown. While the manager is busy its
        // later broadcast delivers the list; only the flags are set, from resources when there is
        // no saved state, and the refresh progress shows if it is expanding.
        if (!Audio233797_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233797_track_types, R.array.Audio233797_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                
                boolean loadImmediately = !showingTrackInfo && !restoreTrackInfo;
                loadPlaylist(loadImmediately ? MILLISECS_24_HOURS : 0);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = Audio233797.PLAYLIST_KEY;
                expander = expander.withResources(this, R.array.Audio233797_track_files, R.array.Audio233797_track_titles, R.array.Audio233797_track_descriptions, R.array.Audio233797_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                
                playlist = expander.build();
                
                refreshList();
            }
            
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233797_track_types, R.array.Audio233797_track_files);
                refreshNeeded = playlistExpandable;
            }
            
            if (Audio233797_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));        
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        
        // The initial theme pass uses the toolbar theme; onToolbarSwatchReady repeats it later
        // with the swatch colors.
        applyColorTheme(-1);
    }
    
    @Override protected String getActivityTitleForAnalytics() { return this.getResources().getString(R.string.Audio233797_activity_title); }
    
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    protected boolean isDetailActivity() { return false; }
    
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sMivorioHelper.isReachable(this, "material");
    }
    
    /**
     * The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
     * its fields and scroll view. OK and cancel both clear showingTrackInfo, so a closed dialog is
     * saved as not showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog, but only while a task is recorded.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                
                dialog = pd;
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
        
        TextView titleText;
        TextView artistText;
        View artistHeading, artistLine;
        TextView albumText;
        View albumHeading, albumLine;
        TextView yearText;
        View yearHeading, yearLine;
        TextView shoutcastText;
        View shoutcastHeading, shoutcastLine;
        TextView descriptionText;
        View descriptionHeading, descriptionLine;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Artist, album, year, stats and description follow one rule: heading, divider and
                // text are visible when the value is non-empty and gone otherwise, because a
                // managed dialog is reused and may still show the previous track's sections.
                if (showingTrackInfo && (trackInfoView != null)) {
                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    
                    albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                    albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    
                    yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                    yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    
                    shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    
                    descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY); // Must be done asynchronously, later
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
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // Showing the progress dialog starts the fetch here, whether it came from the
                // context menu or from a restored dialog. Live items get a metadata fetch unless
                // their URL equals lastBadHtml; assets are read through a file descriptor; other
                // files get a stream info task whose result goes straight to showTrackInfo.
                final AudioItem currentItem = pendingTrackItem;
                if (currentItem != null) {
                    if (currentItem.source.isLive()) {
                        if (isNewBadHtml(currentItem.uri)) {
                            pendingTrackItem = currentItem;
                            Audio233797TrackLoadCallback listener = new Audio233797TrackLoadCallback(this, currentItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            pendingTrackTask = fetchTask;
                            fetchTask.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, TrackResult.empty());
                        }
                    } else {
                        pendingTrackItem = currentItem;
                        Audio233797TrackInfoCallback listener = new Audio233797TrackInfoCallback(this, currentItem);
                        if (currentItem.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            pendingTrackTask = metadataTask;
                            try {
                                String fileName = currentItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3" directly.
                                String assetFile = (folder != null) && !"".equals(folder) ? (folder + "/" + fileName) : fileName;
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                                
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                
                                // The pending fields are cleared, and the toast and dialog removal
                                // are posted to run after this preparation returns.
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio233797.this, getString(R.string.unable_to_get_track_info_name, currentItem.uri), Toast.LENGTH_LONG).show();
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(info -> showTrackInfo(currentItem, info));
                            pendingTrackTask = streamTask;
                            streamTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so an error toast and the
                    // dialog removal are posted.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio233797.this, R.string.error_no_current_audio_item_for_track_info, Toast.LENGTH_LONG).show();
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Share is pinned to the toolbar with its own icon when visible, otherwise removed from
        // the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable lists; a progress request made before the
        // menu existed is replayed now through showRefreshAction.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored modes are checked, so
        // changes made with the indicator buttons appear here too.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subItem = shuffleItem.getSubMenu();
            if (subItem != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode sMode = loadShuffleMode();
                if (sMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMenuItem = subItem.findItem(id);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subItem = repeatItem.getSubMenu();
            if (subItem != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode rMode = loadRepeatMode();
                switch (rMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = subItem.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                
                String shareAppString = "";
                
                // Share text prefers the service's now-playing title and, for items that show
                // their URL, the URI; without a service track it describes the playlist's current
                // item, and with nothing it names the app. Example: title "X" on a URL-showing
                // item gives listening_to with "X", then a space and the URI.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareAppString = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.showsUrl()) {
                        if (shareAppString.length() > 0) {
                            shareAppString += " ";
                        }
                        shareAppString += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item3 = playlist.getCurrentItem();
                    shareAppString = describeTrack(item3);
                }
                if (shareAppString.length() == 0) {
                    shareAppString = getString(R.string.listening_to, AppLabel.get(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareAppString);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists and otherwise fall through to the
                // base class.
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
            case R.id.refresh:
                startRefreshAction();
                
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int itemIndex = menuItem.getItemId();

        // The group id picks the action and the item id carries the row position, as set in
        // onCreateTrackContextMenu.
        if (itemIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm go through the write-settings check first
                    // and then the storage permission, each remembering the track index for the
                    // later callbacks.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_FOR_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_FOR_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_FOR_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_FOR_NOTIFICATION, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_FOR_ALARM, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_FOR_ALARM, itemIndex);
                        }
                    }
                    break;
                case 4:
                    // The share text comes from describeTrack, with the app name when the track
                    // yields nothing.
                    if (shareAllowed) {
                        Intent intent = null;
                        
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String appMessage = describeTrack(item);
                                if (appMessage.length() == 0) {
                                    appMessage = getString(R.string.listening_to, AppLabel.get(this, appLabelId));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, appMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            
                            intent = null;
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Sets the pending item and opens the progress dialog, whose preparation
                    // starts the fetch.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            item.source.isLive();
                            pendingTrackItem = item;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    
                    break;
                case 11:
                    // Group 11 downloads with autoplay and 12 without; when no cache service is
                    // bound, the same request goes to the cache service as a started intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel works only through a bound cache service; without one nothing is
                    // sent.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(itemIndex);
                    
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemIndex);
                    
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this list and the row is its
                    // current track.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;

                        // For the current playing row the service also seeks to 0; in both
                        // branches the cache stores position 0 for the URI, and rows are redrawn
                        // only when something was written.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(itemIndex);
                                cacheService.putInt(uri, 0);
                            }
                            updated = true;

                        } else if (cacheService != null) {
                            String uri = playlist.getUri(itemIndex);
                            cacheService.putInt(uri, 0);
                            updated = true;
                        } else {
                            updated = false;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete goes to the bound cache service, or as a DELETE intent when none is
                    // bound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the base result directly; every listed group reports
                // handled even when its guard did nothing.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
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
    protected void onPause() {
        super.onPause();
        
        // Scroll row and track are saved on every pause, so refreshList can restore them after a
        // reload.
        savePlaylistState();
        
        retainingInstance = false;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Coming back to a stopped screen refreshes an expandable list: an EXPANDED status expands
        // again, SAVED reloads with the 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Audio233797_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_24_HOURS);
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        playbackMode = PodcastPreferences.getPlayerType(this);
        
        // Binds with BIND_AUTO_CREATE but does not start the service; the connection callback then
        // reconciles the playlists.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are registered only when absent, and onStop unregisters and nulls them, so
        // each start and stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        updateSeekBar();
    }

    private void updateSeekBar() {
        // The bar is looked up anew on each call, because onStop drops the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this list; then max comes from the
            // duration, position and both time labels follow (-1 shows 0:00), and the one-second
            // updater starts while playing.
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled from the service only when the cached view was
                    // dropped, by onStop or playTrack.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        
                        setCurrentTime("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        // Assure that we get called again after one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this list; the
                        // time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });
                
                // Here the buttons follow isPlaying, whereas the receiver passes fixed values per
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio233797_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinds also a bind still in progress, then clears both flags so the next onStart binds
        // again.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            
            serviceBound = false;
            serviceStarting = false;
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
        
        // Cached views are dropped so the next start looks them up again and updateSeekBar refills
        // the title.
        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The info fetch is cancelled and the pending item dropped; the service reference is
        // cleared only here, not in onStop.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        if (blinkTask != null) {
            blinkTask.stop();
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        
        // The pending item is saved only while a fetch is outstanding, so a restored activity can
        // restart it.
        if (pendingTrackItem != null) {
            state.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        
        state.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        
        state.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollViewer = (View)trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewer != null) {
                trackInfoScrollY = scrollViewer.getScrollY();
                
                state.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        
        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        
        state.putBoolean(PROGRESS_ACTION_KEY, progressWhenReady);
        state.putBoolean(REFRESH_ACTION_KEY, refreshNeeded);
        state.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        state.putString(STATUS_MESSAGE_KEY, statusText);
    }
    
    @Override
    public void onRequestPermissionsResult(int reqId, String[] permissions, int[] grantResults) {
        // Uses the track index saved before asking; a denied or cancelled request does nothing,
        // and the pending pair is cleared in every case, including codes passed to the base class.
        switch (reqId) {
            case REQUEST_FOR_RINGTONE:
                // If request is cancelled, the grantResults arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermRequestSub, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            case REQUEST_FOR_NOTIFICATION:
                // If request is cancelled, the grantResults arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermRequestSub, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            case REQUEST_FOR_ALARM:
                // If request is cancelled, the grantResults arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermRequestSub, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            default:
                super.onRequestPermissionsResult(reqId, permissions, grantResults);
                break;
        }
        
        pendingPermRequest = -1;
        pendingPermRequestSub = -1;
    }
    
    @Override
    public void onTrackClick(int index) {
        // A negative index is ignored; others start playback at that row.
        if (index >= 0) {
            playTrack(index);
            
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The info entry appears only for a real item, and the ringtone entry also needs a phone.
        // Each entry's group is its action code and its id the row, both read back in
        // onContextItemSelected.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if ( ringtoneAllowed && 
            	hasTelephony() )
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    private static String analyticsEventName() {
        // The result is always "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }
    
    /**
     * For title "Song", artist "A", no album and year "2001", the text is "Song (A, 2001)",
     * wrapped in the listening_to string. Streams also get their URL appended. Without a title,
     * only the URL is used; with neither, or for a null track, the result is "".
     */
    private String describeTrack(AudioItem track) {
        String appMessage = "";
        
        String title = (track != null) ? track.title : "";
        if ((title != null) && (title.length() > 0)) {
            String artist = (track != null) ? track.artist : "";
            String album = (track != null) ? track.album : "";
            String year = (track != null) ? track.year : "";
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // Example: title "Song" with album "B" and no artist or year gives "Song (B)"; a title
            // with no tags stays "Song".
            if (hasArtist || hasAlbum || hasYear) {
                appMessage = title + " (";
                if (hasArtist) {
                    appMessage += artist;
                    if (hasAlbum) {
                        appMessage += ", " + album;
                    }
                    if (hasYear) {
                        appMessage += ", " + year;
                    }
                } else if (hasAlbum) {
                    appMessage += album;
                    if (hasYear) {
                        appMessage += ", " + year;
                    }
                } else if (hasYear) {
                    appMessage += year;
                }
                appMessage += ")";
            } else {
                appMessage = (title != null) ? title : "";
            }
            
            if (track.showsUrl()) {
                if (appMessage.length() > 0) {
                    appMessage += " ";
                }
                appMessage += track.uri;
            }
            
        } else {
            String url = (track != null) ? track.uri : "";
            if ((url != null) && (url.length() > 0)) {
                appMessage = url;
            }
        }
        
        // Any non-empty text is wrapped in listening_to; an empty one stays "", which callers
        // replace with the app name.
        appMessage = (appMessage.length() > 0) ? getString(R.string.listening_to, appMessage) : "";
        
        return appMessage;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    private void showRefreshAction() {
        // Without a menu item yet, the request is kept in progressWhenReady, saved in the bundle,
        // and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    
    private void hideRefreshAction() {
        // progressWhenReady is cleared even without a menu item, so a hidden refresh is not
        // replayed later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
}
