/*
 * Runs a playlist screen with a bottom transport bar. onCreate either builds the track list
 * straight from resource arrays or, when the list is expandable, asks Audio233820_PlaylistManager
 * for a saved copy, and PlaylistManagerReceiver later swaps the result into the adapter and into
 * the bound AudioService. onStart binds the service and registers three receivers and onStop
 * undoes both, so AudioServiceReceiver updates the screen only while the activity is started.
 * Transport buttons and context items send intents to the service, while shuffle and repeat live
 * in shared preferences and are pushed into both the screen's list and the service's list. Track
 * info passes from PROGRESS_DIALOG through a background fetch and handleTrackResult to
 * TRACK_INFO_DIALOG, and its fields are kept across recreation in the saved instance state.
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

/**
 * Playlist screen with a bottom transport bar. Playback runs in AudioService, bound while the
 * activity is started. The track list is loaded, expanded and saved by
 * Audio233820_PlaylistManager, and results come back as broadcasts. Cached copies are tracked by
 * AudioCacheService.
 */
public class Audio233820 extends MivorioActivity 
implements View.OnClickListener,  PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Broadcast actions that AudioServiceReceiver filters on in onStart; while the service plays
	 * this screen's list, each one updates the seek bar, buttons or title.
	 */
	private static final String AUDIO_STATE_CHANGED = 
			"com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED";
	private static final String AUDIO_POSITION_CHANGED = 
			"com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED";
	private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED = 
			"com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_ERROR = 
			"com.mivorio.dev674155.app715704.broadcast.ERROR";
	private static final String AUDIO_TRACK_CHANGED = 
			"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED";
	/**
	 * Action on the intent used to bind AudioService in onStart.
	 */
	private static final String ACTION_START = 
			"com.mivorio.dev674155.app715704.audio.action.START";
	/**
	 * Extras on intents sent to the audio service and read back from its broadcasts;
	 * TRACK_INDEX_EXTRA carries the row to play.
	 */
	private static final String TRACK_INDEX_EXTRA = 
			"com.mivorio.dev674155.app715704.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE_EXTRA = 
			"com.mivorio.dev674155.app715704.extra.PLAYER_TYPE";
	private static final String ERROR_MESSAGE_EXTRA = 
			"com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE";
	private static final String NOW_PLAYING_TEXT_EXTRA = 
			"com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT";
	private static final String SEEK_POSITION_EXTRA = 
			"com.mivorio.dev674155.app715704.extra.SEEK_POSITION";
	private static final String AUDIO_STATE_EXTRA = 
			"com.mivorio.dev674155.app715704.extra.STATE";
	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * activity's own getPreferences file, which holds listIndex, playerState and currentTrack.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev674155.app715704.AudioActivity";
	/**
	 * Broadcasts from SetRingtoneService and the extras that carry the track, its folder and the
	 * RingtoneManager type to it.
	 */
	private static final String RINGTONE_SET = 
			"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = 
			"com.mivorio.dev674155.app715704.SetRingtoneService.ERROR";
	private static final String RINGTONE_AUDIO_ITEM_EXTRA = 
			"com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM";
	private static final String RINGTONE_AUDIO_FOLDER_EXTRA = 
			"com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE_EXTRA = 
			"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Results the playlist manager broadcasts; PlaylistManagerReceiver handles LOADED, NOT_LOADED,
	 * EXPANDED and ERROR.
	 */
	private static final String PLAYLIST_LOADED = 
			"com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = 
			"com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = 
			"com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = 
			"com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.broadcast.ERROR";
	/**
	 * Actions sent to Audio233820_PlaylistManager: load a saved file, save the current list, or
	 * expand the resource arrays.
	 */
	private static final String PLAYLIST_ACTION_LOAD = 
			"com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_ACTION_SAVE = 
			"com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_ACTION_EXPAND = 
			"com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.action.EXPAND";
	/**
	 * Extras for the playlist manager: the file name, the maximum age in milliseconds of a saved
	 * file, the four resource array ids, whether to save after expanding, and the status name in
	 * error broadcasts.
	 */
	private static final String PLAYLIST_FILENAME_EXTRA = 
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MAX_AGE_EXTRA = 
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_FILES_RES_ID_EXTRA = 
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_TITLES_RES_ID_EXTRA = 
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = 
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = 
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = 
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_STATUS_EXTRA = 
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * the ringtone flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERM = 50;
	/**
	 * Actions sent to AudioCacheService by intent when the cache service is not bound.
	 */
	private static final String DOWNLOAD_AUDIO = 
			"com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD";
	private static final String DELETE_AUDIO = 
			"com.mivorio.dev674155.app715704.AudioCache.action.DELETE";
	private static final String FROM_URI_EXTRA = 
			"com.mivorio.dev674155.app715704.extra.FROM_URI";
	private static final String AUTOPLAY_EXTRA = 
			"com.mivorio.dev674155.app715704.extra.AUTOPLAY";
	private static boolean enabledFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Context menu group ids. Each names the action of a track item while the item id carries the
	 * row position. The first three also serve as permission request codes, and
	 * requestStoragePermission and onRequestPermissionsResult map them to RingtoneManager types.
	 */
	private static final int SET_RINGTONE_PERM = 1;
	private static final int SET_NOTIFICATION_PERM = 2;
	private static final int SET_ALARM_PERM = 3;
	private static final int SHARE_PERM = 4;
	private static final int TRACK_INFO_PERM = 6;
	private static final int DOWNLOAD_AND_PLAY_PERM = 11;
	private static final int ADD_TO_CACHE_PERM = 12;
	private static final int CANCEL_DOWNLOAD_PERM = 13;
	private static final int PLAY_TRACK_PERM = 14;
	private static final int PLAY_OTHER_PERM = 15;
	private static final int PAUSE_TRACK_PERM = 16;
	private static final int STOP_TRACK_PERM = 17;
	private static final int PLAY_FROM_START_OTHER_PERM = 18;
	private static final int DELETE_FROM_CACHE_PERM = 19;
	/**
	 * Storage key given to each PlaylistExpander built here.
	 */
	private static final String KEY = "Audio233820/playlist_715704_674155_233820";
	/**
	 * File the playlist manager loads, saves and expands into.
	 */
	private static final String FILENAME = "Audio233820_playlist.json";
	/**
	 * Cache file the cache service is asked for as soon as it connects.
	 */
	private static final String CACHE_FILENAME = "Audio233820_cache.dat";
	/**
	 * Last text put in the track title by setTrackTitle. It is saved across recreation and
	 * compared with the no_track string to decide whether a stop or new text should blank the
	 * title.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Tints for the transport bar: applyToolbarColor sets the light colour from the toolbar
	 * theme's text colour and the dark one from its secondary text colour. Shuffle and repeat
	 * icons use dark when off and light when on.
	 */
	private int lightColor;
	private int darkColor;
	/**
	 * Passed to AppLabel.get to build the fallback share text when a track yields none.
	 */
	int shareLabelId;
	private int toolbarColor;
	/**
	 * Context menu group and row position waiting on a permission answer; -1 in both means nothing
	 * is pending. They must survive the trip to the settings screen and back to onActivityResult.
	 */
	private int pendingPermissionGroup;
	private int pendingPermissionType;
	private PlayerType streamType;
	private Toast toast;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	/**
	 * Flipped on each blink tick; the value decides whether the next tick shows or hides the
	 * elapsed time.
	 */
	private boolean blinkVisible;
	private int lastRotation;
	/**
	 * Refresh item whose action view is expanded while the playlist manager works; null before the
	 * menu is built or when refresh was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can expand it then; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefresh;
	private boolean retainingInstance;
	/**
	 * The screen's own list. It can be a different object from the service's list until
	 * onServiceConnected or syncWithServicePlaylist reconciles them.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheStore pendingCache;
	/**
	 * True when the resource track lists need expanding by the playlist manager; it drives loading
	 * in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background pass over the cache entries; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while the track info dialog is meant to be shown; both of its close paths clear it, and
	 * it is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The running track info fetch; cancelling the progress dialog and onDestroy cancel it, and
	 * handleTrackResult drops it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Texts shown in the track info dialog, filled by handleTrackResult and restored from the
	 * saved state; an empty or null one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view; read from the live view on save and applied
	 * again after layout.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Track whose info is wanted. It must be set before showDialog(PROGRESS_DIALOG) because
	 * onPrepareDialog reads it to choose the fetch, and it is cleared when a result, cancel or
	 * failure arrives.
	 */
	AudioItem trackInfoItem;
	/**
	 * Uri compared by isDifferentFromLastHtml; a live stream whose uri equals it gets an empty
	 * result instead of a fetch. It is saved and restored with the instance state.
	 */
	volatile String lastBad7Html;
	/**
	 * Created in the constructor, so posted runnables run on the thread that built the activity;
	 * track info results and errors reach the dialogs through it.
	 */
	private final Handler handler;
    /**
     * Each tick flips the elapsed time between visible and invisible, so a paused track's time
     * blinks; stopBlinking stops the timer and leaves the time visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        public void run() {
        	if (currentTimeView != null) {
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
     * Copies the service's position to the bar and elapsed time, then reposts itself one second
     * later only while the service is playing, so the loop ends by itself on pause or stop and
     * updateSeekBar starts it again.
     */
    private Runnable progressTicker = new Runnable() {

        public void run() {
        	if (audioService != null) {
	        	if (seekBar != null) {
	        		int position = audioService.getPosition();
	        		if (position != -1) {
	        			seekBar.setProgress(position);
	        			setCurrentTimeText(TimeFormatter.format(position));
	        		} else {
	        			seekBar.setProgress(position);
	        			setCurrentTimeText("0:00");
	        		}
	        		if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressTicker, 1000);
	        		}
	        	}
        	}
        }
    };
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;

	/**
	 * Sets defaults and builds both service connections; the light and dark colours start equal
	 * until applyToolbarColor replaces them.
	 */
	public Audio233820()
	{
		shareLabelId = -1;
		streamType = PlayerType.STREAM;
		toast = null;
		lightColor = 0xdfffffff;
		darkColor = 0xdfffffff;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		showShareAction = true;
		blinkVisible = false;
		lastRotation = -1;
		handler = new Handler();
		pendingPermissionGroup = -1;
		pendingPermissionType = -1;
		// On connect, takes the service instance from the binder's reference, refreshes the bar,
		// resumes blinking for a paused track, and reconciles lists: an empty service list
		// receives this screen's list, while a service list that isSamePlaylist with ours replaces
		// ours so both share one object.
		serviceConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName componentname, IBinder ibinder)
			{
				audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
				serviceBound = true;
				updateSeekBar();
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
				if (playlist != null && audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						// The adapter may still hold the old object, so it is pointed at the
						// shared list to keep row states in step.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
					// A refresh requested before the service was ready starts track 0 now that it
					// is.
					if (refreshPending) {
						playTrackAt(0);
						refreshPending = false;
					}
				}
				// Icons follow the stored modes rather than the service's, since preferences are
				// read first.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			public void onServiceDisconnected(ComponentName componentname)
			{
				// Only the flag is cleared; audioService keeps its reference until onDestroy sets
				// it to null.
				serviceBound = false;
			}

		};
        cacheConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName componentname, IBinder ibinder)
			{
				// On connect, keeps the cache service instance and asks it for the cache stored
				// under CACHE_FILENAME.
				audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
				cacheServiceBound = true;
				audioCacheService.requestCache(CACHE_FILENAME);
			}

			public void onServiceDisconnected(ComponentName componentname)
			{
				cacheServiceBound = false;
        		// Clears the flag and any pending cache snapshot; audioCacheService itself stays
        		// set.
        		pendingCache = null;
			}

        };
	}

	/**
	 * Returns the listening_to format string, or "" for a null item or an item with neither title
	 * nor url.
	 */
	private String buildNowPlayingText(AudioItem audioitem)
	{
		String s;
		if (audioitem != null) {
			String s1 = audioitem.title;
			if (s1 != null && s1.length() > 0) {
				String s2 = audioitem.artist;
				String s3 = audioitem.album;
				String s4 = audioitem.year;
				boolean hasArtist = s2 != null && s2.length() > 0;
				boolean hasAlbum = s3 != null && s3.length() > 0;
				boolean hasYear = s4 != null && s4.length() > 0;
				// Extras go in brackets after the title, artist first, then album and year. Title
				// "Song", artist "A", album "B" gives "Song (A, B)"; no artist with album "B" and
				// year "2001" gives "Song (B, 2001)"; only a year gives "Song (2001)".
				if (hasArtist || hasAlbum || hasYear) {
					String s5 = (new StringBuilder()).append(s1).append(" (").toString();
					if (hasArtist) 
						s5 = (new StringBuilder()).append(s5).append(s2).toString();
					else if (hasAlbum) 
						s5 = (new StringBuilder()).append(s5).append(s3).toString();
					else if (hasYear) 
						s5 = (new StringBuilder()).append(s5).append(s4).toString();
					if (hasArtist) {
						if (hasAlbum) 
							s5 = (new StringBuilder()).append(s5).append(", ").append(s3).toString();
						if (hasYear) 
							s5 = (new StringBuilder()).append(s5).append(", ").append(s4).toString();
					} else if (hasAlbum && hasYear) {
						s5 = (new StringBuilder()).append(s5).append(", ").append(s4).toString();
					}
					s5 = (new StringBuilder()).append(s5).append(")").toString();
					s1 = s5;
				}
				if (audioitem.showsUrl()) {
					String s6 = s1;
					if (s6.length() > 0) 
						s6 = (new StringBuilder()).append(s6).append(" ").toString();
					String s7 = audioitem.uri;
					s1 = (new StringBuilder()).append(s6).append(s7).toString();
				}
			} else {
				// With no title the uri alone is used and no url is appended again; an item with
				// neither yields "" and the method returns "" rather than a bare listening_to
				// text.
				String s8 = audioitem.uri;
				if (s8 != null && s8.length() > 0) 
					s1 = audioitem.uri;
				else 
					s1 = "";
			}
			s = s1;
		} else {
			s = "";
		}
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Write-settings is a runtime grant only from API 23; earlier versions report it as allowed.
	 */
	private boolean canWriteSettings() {
		boolean flag;
		if (Build.VERSION.SDK_INT >= 23) {
			flag = Settings.System.canWrite(this);
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Selects row i, hands our list to the service and starts it with TRACK_INDEX_EXTRA set to i.
	 * Nothing is sent when the adapter has no item at i or the service is not connected. titleView
	 * is dropped so the next updateSeekBar reads the new now-playing text into the title.
	 */
	private void playTrackAt(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(i) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceIntent.putExtra(TRACK_INDEX_EXTRA, i);
			startService(audioServiceIntent);
			titleView = null;
			// Without a live connection the same intent is bound, and onServiceConnected refreshes
			// the bar once it arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The list travels through the manager's static slot, not the intent; the manager then writes
	 * FILENAME and answers PLAYLIST_SAVED, which PlaylistManagerReceiver does not act on.
	 */
	private void savePlaylistFile() {
		Intent managerIntent = new Intent(PLAYLIST_ACTION_SAVE, null, this, 
				Audio233820_PlaylistManager.class);
		managerIntent.putExtra(PLAYLIST_FILENAME_EXTRA, FILENAME);
		Audio233820_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
	}

	/**
	 * Looks the view up lazily because onCreate does not cache it; a layout without it makes the
	 * call a no-op.
	 */
	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null) 
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) 
			totalTimeView.setText(s);
	}

    @Override
	public void onTrackClick(int position) {
		// Negative positions, such as a row no longer bound, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Starts a rebuild from resources: a playlist from an expander carrying the key, stored modes
	 * and owner class goes into the manager's static slot, and the EXPAND intent names the four
	 * arrays and asks for a save afterwards. The spinner stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void loadPlaylistFromResources()
	{
		Intent managerIntent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), 
				Audio233820_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio233820_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra(PLAYLIST_FILES_RES_ID_EXTRA, R.array.Audio233820_track_files);
		managerIntent.putExtra(PLAYLIST_TITLES_RES_ID_EXTRA, R.array.Audio233820_track_titles);
		managerIntent.putExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 
				R.array.Audio233820_track_descriptions);
		managerIntent.putExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, R.array.Audio233820_track_types);
		managerIntent.putExtra(PLAYLIST_FILENAME_EXTRA, FILENAME);
		managerIntent.putExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(managerIntent);
		showRefreshMenuItem();
	}

	/**
	 * Clears the loader and pending item at once, then posts the UI work to the handler. A null
	 * result posts ShowTrackInfoErrorRunnable; any other result closes the progress dialog, fills
	 * the dialog fields and shows TRACK_INFO_DIALOG.
	 */
	void handleTrackResult(final AudioItem item, final TrackResult info) {
		trackInfoLoader = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(info == null ? new ShowTrackInfoErrorRunnable(this) : new Runnable() {
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					String nl = System.getProperty("line.separator");
					// An empty result shows the title only, with no stream section; a failed fetch
					// (null) only toasts. Only a live stream has a stream section.
					if (info == null || info == TrackResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A song title is put under the track title after a blank line, e.g.
						// "Radio" and "Artist - Song" give "Radio", an empty line, then "Artist -
						// Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + 
									info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Live streams get five lines: online or offline (any non-zero online
						// counts as online), current and unique listeners, peak, maximum and
						// bitrate; any other source leaves the section empty and hidden.
						trackInfoShoutcast = !item.source.isLive() ? "" :
								(info.online != 0 ? getString(R.string.metadata_status_online) : 
									getString(R.string.metadata_status_offline)) + nl + 
								getString(R.string.metadata_current_listeners, 
										Integer.valueOf(info.currentListeners), 
										Integer.valueOf(info.uniqueListeners)) + nl + 
								getString(R.string.metadata_peak_listeners, 
										Integer.valueOf(info.peakListeners)) + nl + 
								getString(R.string.metadata_max_listeners, 
										Integer.valueOf(info.maxListeners)) + nl + 
								getString(R.string.metadata_bitrate, 
										Integer.valueOf(info.bitrate));
					}
					// Artist, album and year come from the result in both branches, so the empty
					// result supplies whatever it holds for them.
					trackInfoArtist = info.artist;
					trackInfoAlbum = info.album;
					trackInfoYear = info.year;
					trackInfoDescription = item.description;
					// A new result always opens the description at its top; only recreation
					// restores an offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	// Steps of the track info helpers (Audio233820TrackInfoCallback, ShowTrackInfoFallbackRunnable),
	// under the names they call: the fetch task is dropped, the dialog opens at the top, and no item
	// waits for info any more.
	void resetTrackInfo() {
		trackInfoLoader = null;
	}

	void updateTrackInfoUrls() {
		trackInfoScrollY = 0;
	}

	void updateTrackInfoControls() {
		trackInfoItem = null;
	}

	/**
	 * Reuses one Toast so quick mode changes replace the text instead of queueing several; null or
	 * empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);				
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null) 
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) 
			currentTimeView.setText(s);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233820_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Maps one RingtoneManager type to its label. Any other value, including combined flags,
	 * throws IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getRingtoneTypeName(int typeFlags) {
		String typeName = "";
		switch (typeFlags) {
		case RingtoneManager.TYPE_RINGTONE : // 1
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION : // 2
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM : // 4
			typeName = getString(R.string.alarm_sound);
			break;
		default :
			throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(
					typeFlags).toString());
		}
		return typeName;
	}

	/**
	 * Records the action and row, then asks for storage write permission (after a rationale dialog
	 * when the system says to show one) or, when it is already granted, runs the ringtone action
	 * at once and clears the pending pair. The request code is the group id, which
	 * onRequestPermissionsResult maps back to a type.
	 */
	private void requestStoragePermission(final int permissionGroup, final int permissionType) {
		pendingPermissionGroup = permissionGroup;
		pendingPermissionType = permissionType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							switch (paramInt) {
								case DialogInterface.BUTTON_POSITIVE : {
									ActivityCompat.requestPermissions(Audio233820.this, 
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
											pendingPermissionGroup);
									break;
								}
								// Declining or dismissing the rationale drops the pending action
								// so a later result cannot run it.
								case DialogInterface.BUTTON_NEGATIVE : {
									pendingPermissionGroup = -1;
									pendingPermissionType = -1;
									break;
								}
								default : {
									pendingPermissionGroup = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface paramDialogInterface) {
							pendingPermissionGroup = -1;
							pendingPermissionType = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, 
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						permissionGroup);				
			}
		} else {
			// Groups other than the three ringtone ones do nothing here.
			switch (permissionGroup) {
				case SET_RINGTONE_PERM :
					setAsRingtoneType(permissionType, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_PERM :
					setAsRingtoneType(permissionType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_PERM :
					setAsRingtoneType(permissionType, RingtoneManager.TYPE_ALARM);
					break;
				default : 
					break;
			}			
			pendingPermissionGroup = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Counts the device as a phone unless telephony reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as a phone.
	 */
	private boolean isGsmPhone() {
		boolean phoneFlag = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				phoneFlag = false;
			}
		}
		return phoneFlag;
	}

    /**
     * Checks in order that external storage is mounted, a playlist exists and the position is
     * valid, each failure giving its own toast. Live streams are refused for every type, and a
     * ringtone, but not a notification or alarm, is refused on a device without telephony.
     * Otherwise the item, the playlist's folder and the type go to SetRingtoneService.
     */
    private void setAsRingtoneType(final int position, final int typeFlags) {
    	String state = Environment.getExternalStorageState();
    	boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
    	if (mounted) {
	    	if (playlist != null) {
				AudioItem selection = null;
				if (playlist.isValidIndex(position)) {
					selection = playlist.getItem(position);
				}
		    	if (selection != null) {
					// not live stream
					if (selection.source.isLive()) {
						Toast.makeText(Audio233820.this, 
								getString(R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(typeFlags)), 
								Toast.LENGTH_LONG).show();
	    			} else if (!isGsmPhone() && typeFlags == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio233820.this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
	    			} else {
	                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
	    				setRingtoneIntent.putExtra(RINGTONE_AUDIO_ITEM_EXTRA, selection);
						setRingtoneIntent.putExtra(RINGTONE_AUDIO_FOLDER_EXTRA, playlist.folder);
	    				setRingtoneIntent.putExtra(RINGTONE_TYPE_EXTRA, typeFlags);
	                    startService(setRingtoneIntent);
	    			}
	    		} else {
	    			Toast.makeText(Audio233820.this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
	    		}
	    	} else {
	    		Toast.makeText(Audio233820.this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();    				
	    	}
		} else {
			Toast.makeText(Audio233820.this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getRingtoneTypeName(typeFlags)), 
					Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Builds a row's long-press menu with the action as group id and the position as item id,
     * which onContextItemSelected reads back. Track info is offered only for a non-null item, and
     * a ringtone needs both its flag and telephony. With the flag values set in the constructor,
     * only track info and share appear.
     */
    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
    			menu.setHeaderTitle(item.title);
        		menu.add(TRACK_INFO_PERM, position, 0, R.string.audio_context_menu_track_info);			
			} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isGsmPhone()) {
    			menu.add(SET_RINGTONE_PERM, position, 0, R.string.audio_context_menu_ringtone);
			}
    		if (notificationEnabled) {
    			menu.add(SET_NOTIFICATION_PERM, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmEnabled) {
    			menu.add(SET_ALARM_PERM, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareEnabled) {
    			menu.add(SHARE_PERM, position, 0, R.string.audio_context_menu_share);
    		}
    	}
	}

    /**
     * Creates the adapter on the first call and otherwise swaps its list, then scrolls to the
     * listIndex that savePlaybackState stored. With refreshPending, track 0 starts when the
     * service is stopped, or paused on a different list; a playing service is left alone.
     */
    private void refreshPlaylistView() {
    	if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, 
						playlist, R.layout.audio_list_row_audio233820);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
		    	int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean matchesFlag = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && 
							!matchesFlag)) {
					playTrackAt(0);
				}
				refreshPending = false;
    		}
		}
    }

	/**
	 * SHUFFLE keeps the current drawable and only tints it light; SEQUENTIAL and any other mode
	 * reset the drawable and tint it dark.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL : {
					button.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
	    			break;
				}
				case SHUFFLE : {
					button.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
	    			break;
				}
				default : {
					button.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in dark, ONE_TRACK the repeat-one icon in light, and
	 * ALL_TRACKS the plain icon in light, so the two repeat-on modes differ by drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF: {
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
	    			break;
				}
				case ONE_TRACK : {
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
	    			break;
				}
				case ALL_TRACKS : {
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
			    	break;
				}
				default : {
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

    /**
     * Applies the mode to the screen's list and to the service's list, shuffling each when turning
     * it on. The service's list is shuffled separately only when hasSameOrder reports it differs
     * from ours, or when we have no list. The name is then committed to PREFS_NAME, which
     * getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String preLabel) {
    	if (playlist != null) {
    		playlist.shuffleMode = newMode;
    		if (newMode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (audioPlaylist != null) {
    		audioPlaylist.shuffleMode = newMode;
    		if (newMode == Playlist.ShuffleMode.SHUFFLE) {
    			if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
    				audioPlaylist.shuffle();    				
    			}
    		}
    	}
    	updateShuffleIcon(newMode);
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	if (prefsEditor != null) {
	    		prefsEditor.putString("PLAYLIST_MODE", newMode.name());
	    		prefsEditor.commit();
	    	}
    	}
    	if (preLabel != null && preLabel.length() > 0) {
    		showToast(preLabel);
    	}
    }

	/**
	 * Repeat goes to the service through its setter and to our list directly, then is committed
	 * under REPEAT_MODE so getRepeatMode and the icons see it on the next start.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String preLabel) {
    	if (audioService != null) {
    		audioService.setRepeatMode(newMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = newMode;
    	}
    	updateRepeatIcon(newMode);
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	if (prefsEditor != null) {
	    		prefsEditor.putString("REPEAT_MODE", newMode.name());
	    		prefsEditor.commit();
	    	}
    	}
    	if (preLabel != null && preLabel.length() > 0) {
    		showToast(preLabel);
    	}
    }

	/**
	 * Preferences win: the stored name, OFF by default, is parsed with valueOf, which never
	 * returns null and throws IllegalArgumentException for a name outside the enum. The playlist,
	 * service and OFF fallbacks are reached only if getSharedPreferences returned null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	    	repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
	 * Same order as getRepeatMode with SEQUENTIAL as the default; the result decides both the
	 * toggle direction in onClick and the checked menu item.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	    	shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Stores in the activity's own preferences the first fully visible row (0 when none is) and,
     * with a playlist, its state name and current index. Nothing is written before layoutManager
     * exists.
     */
    private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
    }

	/**
	 * True only when the service is connected and holds a list isSamePlaylist with ours; the
	 * broadcast receiver, the seek bar and the play and pause buttons are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && 
    			playlist != null && 
    			playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Forces the time visible so a stop during an invisible tick does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * Finds the bar lazily since onStop drops it, then shows position 0 and "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Needs the bound cache service and a non-empty url; the service's value for the url is taken
	 * as a file path, and that file must exist.
	 */
	private boolean isCachedFileAvailable(String url) {
		return audioCacheService != null && url != null && url.length() > 0 
				&& new File(audioCacheService.getValue(url)).exists();
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected.
	private void syncWithServicePlaylist(Playlist sourcePlaylist) {
		if (audioService != null && sourcePlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				// When the service's list does not match ours, the new list takes over only if it
				// is the same playlist as the service's; otherwise the service keeps its own list
				// untouched.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(sourcePlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the item that is
					// playing. Otherwise the playing item is looked up in the new list by indexOf,
					// then by uri, so a track that a reload moved from row 3 to row 5 is selected
					// at row 5.
					int position = audioPlaylist.getCurrentIndex();
					if (position == -1 || 
							!AudioItem.areSame(audioPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = sourcePlaylist.indexOf(currentItem);
							if (position == -1) {
								position = sourcePlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (sourcePlaylist.isValidIndex(position)) {
						sourcePlaylist.setCurrentIndex(position);
					}
				}
				// Whenever the service had a list, the new list takes over its playback state.
				sourcePlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no list at all, so a fresh service receives the
			// loaded one.
			audioService.setPlaylist(sourcePlaylist);
			audioService.trackIndex = 0;
		}
	}
    
	/**
	 * Play re-hands our list to the service and starts it at our current index (0 without a list).
	 * Pause and stop go straight to the service. Prev and next go to the service only while it
	 * plays our list; otherwise they move our own selection and redraw the rows.
	 */
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
	    			audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
	    			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			playIntent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
	    			playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
	    			startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
          			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
          			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
          			Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    			startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();														
						}
					} else {
		    			Toast.makeText(Audio233820.this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();    				
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
          			Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	    			startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();														
						}
					} else {
		    			Toast.makeText(Audio233820.this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();    				
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
				// state.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default: 
						break;
				}
			}
		}
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handledFlag = false;
		int groupId = menuItem.getGroupId();
		// Track context items use the action as group id and the track position as item id, as set
		// up in onCreateTrackContextMenu.
		int position = menuItem.getItemId();
		// An item id of -1 is not a row position, so the base class handles it.
		if (position != -1) {
			handledFlag = true;
			if (groupId == SET_RINGTONE_PERM) {
				if (ringtoneEnabled) {
					// Ringtone actions need two grants in order: write settings first, through the
					// settings screen and onActivityResult, then storage through
					// requestStoragePermission.
					if (canWriteSettings()) {
						requestStoragePermission(SET_RINGTONE_PERM, position);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERM, position);
					}
				}
			} else if (groupId == SET_NOTIFICATION_PERM) {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_NOTIFICATION_PERM, position);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_PERM, position);
					}
				}
			} else if (groupId == SET_ALARM_PERM) {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_ALARM_PERM, position);
					} else {
						requestWriteSettingsPermission(SET_ALARM_PERM, position);
					}
				}
			} else if (groupId == SHARE_PERM) {
				if (shareEnabled) {
					// Share text comes from buildNowPlayingText, falling back to listening_to with
					// the app label when the track yields nothing.
					String postText = "";
					Intent share = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							postText = buildNowPlayingText(item);
							if (postText.length() == 0) {
								postText = getString(R.string.listening_to, 
										AppLabel.get(this, shareLabelId));					
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, postText);
						} else {
			    			Toast.makeText(Audio233820.this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();    				
						}
					} else {
		    			Toast.makeText(Audio233820.this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();    				
					}
					if (share != null) {
						startActivity(share);					
					}
				}
			} else if (groupId == TRACK_INFO_PERM) {
				if (playlist != null) {
					AudioItem selection = playlist.getItem(position);
					if (selection != null) {
						selection.source.isLive();
						// trackInfoItem must be set before showDialog, since onPrepareDialog reads
						// it to choose the fetch.
						trackInfoItem = selection;
						showDialog(PROGRESS_DIALOG);
					}
				}
			} else if (groupId == PLAY_TRACK_PERM || groupId == PLAY_OTHER_PERM) {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
			} else if (groupId == PAUSE_TRACK_PERM) {
				// Pause and stop act only when the tapped row is the current track of the list the
				// service is playing.
				if (audioService != null && playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(position)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(pauseIntent);
				}
			} else if (groupId == STOP_TRACK_PERM) {
				if (audioService != null && playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(position)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(stopIntent);
				}
			} else if (groupId == PLAY_FROM_START_OTHER_PERM) {
				// For the playing track, seeks to 0 and stores 0 for its uri in the cache service;
				// for any other track only the stored 0 is written, which needs the cache service.
				// Rows redraw when either happened.
				if (audioService != null && playlist != null) {
					boolean shouldUpdate = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(position), 0);
						}
						shouldUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(position), 0);
						shouldUpdate = true;
					}
					if (shouldUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();														
						}
					}
				}
			} else if (groupId == DOWNLOAD_AND_PLAY_PERM) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Only downloadable, non-live items are fetched, through the bound cache
						// service when present or else by an intent to it. Download-and-play
						// passes true for autoplay, while add-to-cache passes false.
						if (item.isDownloadable() && !item.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(item.uri, false, true);
							} else {
				    			Intent managerIntent = new Intent(DOWNLOAD_AUDIO, null, getApplicationContext(), AudioCacheService.class);
				    			managerIntent.putExtra(FROM_URI_EXTRA, item.uri);
				    			managerIntent.putExtra(AUTOPLAY_EXTRA, true);
				    			startService(managerIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			} else if (groupId == ADD_TO_CACHE_PERM) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.isDownloadable() && !item.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(item.uri, false, false);
							} else {
				    			Intent managerIntent = new Intent(DOWNLOAD_AUDIO, null, getApplicationContext(), AudioCacheService.class);
				    			managerIntent.putExtra(FROM_URI_EXTRA, item.uri);
				    			managerIntent.putExtra(AUTOPLAY_EXTRA, false);
				    			startService(managerIntent);
							}
						}
					}
				}
			} else if (groupId == CANCEL_DOWNLOAD_PERM) {
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
			} else if (groupId == DELETE_FROM_CACHE_PERM) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteAudio(item.uri);
						} else {
			    			Intent managerIntent = new Intent(DELETE_AUDIO, null, getApplicationContext(), AudioCacheService.class);
			    			managerIntent.putExtra(FROM_URI_EXTRA, item.uri);
			    			startService(managerIntent);
						}
					}
				}
			} else {
				handledFlag = super.onContextItemSelected(menuItem);
			}
		} else {
			handledFlag = super.onContextItemSelected(menuItem);
		}
		return handledFlag;
	}

    @Override
	public void onCreate(Bundle bundle) {
		// Builds the transport bar, wires the buttons and the list, restores track info and title
		// from the bundle, then picks how to get the playlist.
		super.onCreate(bundle);
		boolean hasTrackInfo = false;
		setToolbarTitle(R.string.Audio233820_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        // The layout must hold R.id.recycler, since its methods are called without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBad7Html = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// True when an info fetch was pending or the info dialog was open before recreation.
			hasTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
    	refreshPending = false;
        // When the manager is not already expanding, an expandable list is loaded from the saved
        // file, and a fixed list is built here synchronously from the four arrays and shown.
        if (!Audio233820_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio233820_track_types, 
					R.array.Audio233820_track_files);
			if (playlistExpandable) {
    			needRefresh = true;
				// A fresh open accepts a saved file up to one day old; a recreation with track
				// info pending or showing passes 0 instead.
				long maxAgeMillis = !showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = KEY;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, 
					R.array.Audio233820_track_files, 
					R.array.Audio233820_track_titles, 
					R.array.Audio233820_track_descriptions, 
					R.array.Audio233820_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
        		refreshPlaylistView();
			}
        } else {
			// While an expansion from an earlier instance is still running, only the flags are set
			// on a fresh start and the spinner is requested; the result arrives through
			// PlaylistManagerReceiver.
			if (bundle == null) {
				playlistExpandable = 
						needRefresh = Playlist.isExpandable(this, 
						R.array.Audio233820_track_types, 
						R.array.Audio233820_track_files);
			}
			if (Audio233820_PlaylistManager.isExpanding(this)) {
				showRefreshMenuItem();
			}
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	// The rotation at creation is kept in lastRotation.
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
			lastRotation = display.getRotation();
    	}
    	// -1 makes applyToolbarColor derive the colours from the toolbar theme.
    	applyToolbarColor(-1);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG :
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its fields.
				trackInfoView = LayoutInflater.from(this)
				    .inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog
					.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface di, int which) {
	    					showingTrackInfo = false;
	    				}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface paramDialogInterface) {
	    					showingTrackInfo = false;
	  					}
					})
					.create();
				break;
			case PROGRESS_DIALOG :
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Only when a fetch is running does a cancel also stop it, forget the item and
				// remove the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface paramDialogInterface) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
    						trackInfoItem = null;
    						removeDialog(PROGRESS_DIALOG);
						}
  					}
				});
				dialog = progressDialog;
				break;
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar with its icon, or removed entirely.
		if (showShareAction) {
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
		// Refresh stays only when needRefresh is set, and a spinner requested before the menu
		// existed is started now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so it cannot deliver into a destroyed activity, and
		// the blink timer is stopped.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handledFlag = false;
		switch (menuItem.getItemId()) {
			// Shuffle items leave handledFlag false, so the base class also sees them.
			case R.id.shuffle_mode_on : {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off : {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat items count as handled only with a playlist.
			case R.id.repeat_mode_off : {
				if (playlist != null) {
					handledFlag = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single : {
				if (playlist != null) {
					handledFlag = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all : {
				if (playlist != null) {
					handledFlag = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			// Prefers the service's now-playing text, skipping the no_track placeholder, plus the
			// uri when the item shows it. Without a track in the service it builds text from our
			// current item, and the last resort is the app label.
			case R.id.share : {
				handledFlag = true;
				String postText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && 
							!title.equals(getString(R.string.no_track))) {
						postText = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.showsUrl()) {
						String editable = postText;
						if (editable.length() > 0) {
							editable += " ";
						}
						editable += item.uri;
						postText = editable;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					postText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (postText.length() == 0) {
					postText = getString(R.string.listening_to, 
							AppLabel.get(this, shareLabelId));					
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, postText);
				startActivity(share);
				break;
			}
			// Saves scroll position and state first, then rebuilds from resources with the spinner
			// shown.
			case R.id.refresh : {
				handledFlag = true;
				savePlaybackState();
				loadPlaylistFromResources();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track : {
				handledFlag = true;
    			Toast.makeText(Audio233820.this, R.string.no_current_track, 
						Toast.LENGTH_LONG).show();    				
				break;
			}
			case R.id.stop : {
				if (audioService != null) {
          			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(stopIntent);
				}
				handledFlag = true;
				break;
			}
			default :
				break;
		}
		return handledFlag || super.onOptionsItemSelected(menuItem);
	}

	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position even when the activity is later killed without
		// onStop.
		savePlaybackState();
		retainingInstance = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    // Each section (artist, album, year, stream, description) shows with its heading and
	    // divider only when its text is non-empty; otherwise all three are GONE. An empty title
	    // shows track_has_no_title.
	    if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
			    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			    if (titleView != null) {
			    	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			    		titleView.setText(trackInfoTitle);
			    	} else {
			    		titleView.setText(getString(R.string.track_has_no_title));
			    	}
			    }
			    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			    View artistLine = trackInfoView.findViewById(R.id.artist_line);
			    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    	if (artistHeading != null) {
			    		artistHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (artistLine != null) {
			    		artistLine.setVisibility(View.VISIBLE);
			    	}
			    	if (artistView != null) {
				    	artistView.setText(trackInfoArtist);
				    	artistView.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (artistHeading != null) {
			    		artistHeading.setVisibility(View.GONE);
			    	}
			    	if (artistLine != null) {
			    		artistLine.setVisibility(View.GONE);
			    	}
			    	if (artistView != null) {
			    		artistView.setVisibility(View.GONE);
			    	}
			    }
			    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			    View albumLine = trackInfoView.findViewById(R.id.album_line);
			    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    	if (albumHeading != null) {
			    		albumHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (albumLine != null) {
			    		albumLine.setVisibility(View.VISIBLE);
			    	}
			    	if (albumView != null) {
				    	albumView.setText(trackInfoAlbum);
				    	albumView.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (albumHeading != null) {
			    		albumHeading.setVisibility(View.GONE);
			    	}
			    	if (albumLine != null) {
			    		albumLine.setVisibility(View.GONE);
			    	}
			    	if (albumView != null) {
			    		albumView.setVisibility(View.GONE);
			    	}
			    }
			    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			    View yearLine = trackInfoView.findViewById(R.id.year_line);
			    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			    if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    	if (yearHeading != null) {
			    		yearHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (yearLine != null) {
			    		yearLine.setVisibility(View.VISIBLE);
			    	}
			    	if (yearView != null) {
				    	yearView.setText(trackInfoYear);
				    	yearView.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (yearHeading != null) {
			    		yearHeading.setVisibility(View.GONE);
			    	}
			    	if (yearLine != null) {
			    		yearLine.setVisibility(View.GONE);
			    	}
			    	if (yearView != null) {
			    		yearView.setVisibility(View.GONE);
			    	}
			    }
			    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    	if (shoutcastHeading != null) {
			    		shoutcastHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (shoutcastLine != null) {
			    		shoutcastLine.setVisibility(View.VISIBLE);
			    	}
			    	if (shoutcastView != null) {
				    	shoutcastView.setText(trackInfoShoutcast);
				    	shoutcastView.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (shoutcastHeading != null) {
			    		shoutcastHeading.setVisibility(View.GONE);
			    	}
			    	if (shoutcastLine != null) {
			    		shoutcastLine.setVisibility(View.GONE);
			    	}
			    	if (shoutcastView != null) {
			    		shoutcastView.setVisibility(View.GONE);
			    	}
			    }
			    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
			    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    	if (descriptionHeading != null) {
			    		descriptionHeading.setVisibility(View.VISIBLE);
			    	}
			    	if (descriptionLine != null) {
			    		descriptionLine.setVisibility(View.VISIBLE);
			    	}
			    	if (descriptionView != null) {
				    	descriptionView.setText(trackInfoDescription);
				    	descriptionView.setVisibility(View.VISIBLE);
			    		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			    		if (scrollView != null) {
			    			// Scrolling is posted so it runs after layout, when the description's
			    			// height is known.
			    			scrollView.post(new Runnable() {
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
			    	if (descriptionView != null) {
			    		descriptionView.setVisibility(View.GONE);
			    	}
			    }
			}
		} else if (id == PROGRESS_DIALOG) {
			// Picks the fetch for trackInfoItem. Live streams use MetadataFetchTask unless the uri
			// equals lastBad7Html, which shows an empty result at once; assets are read through an
			// AssetFileDescriptor by MetadataTask; other items use StreamInfoTask. A missing item
			// or an asset that cannot be opened closes the dialog with a toast.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (isDifferentFromLastHtml(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio233820TrackLoaderCallback(this, item));
						trackInfoLoader = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						handleTrackResult(item, TrackResult.empty());
					}
				} else {
					trackInfoItem = item;
					if (item.isAsset()) {
						MetadataTask assetTask = new MetadataTask(new Audio233820TrackInfoCallback(this, item));
						trackInfoLoader = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
							// folder uses the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(PROGRESS_DIALOG);
								        Toast.makeText(Audio233820.this, 
											R.string.error_could_not_get_selected_item, 
									        Toast.LENGTH_LONG
									    ).show();
									}
								});
							}
					    }
					} else {
						// The result goes straight to handleTrackResult for this item.
						StreamInfoTask streamTask = new StreamInfoTask(info -> handleTrackResult(item, info));
						trackInfoLoader = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
			    	handler.post(new Runnable() {
						public void run() {
				    		removeDialog(PROGRESS_DIALOG);
						    Toast.makeText(Audio233820.this, 
								R.string.error_could_not_get_selected_item, 
						        Toast.LENGTH_LONG
						    ).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu items matching the stored modes each time the menu opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL  ? 
		    			R.id.shuffle_mode_off : R.id.shuffle_mode_on;
   				MenuItem item = subMenu.findItem(checkedId);
   				if (item != null) {
   					item.setChecked(true);
   				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
		    	int checkedId = R.id.repeat_mode_off;
		    	switch (repeatMode) {
				case ALL_TRACKS :
					checkedId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK :
					checkedId = R.id.repeat_mode_single;
					break;
				case OFF :
				default :
					checkedId = R.id.repeat_mode_off;
					break;
		    	}
   				MenuItem item = subMenu.findItem(checkedId);
   				if (item != null) {
   					item.setChecked(true);
   				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the ringtone group ids; a grant runs the pending action for the stored
	 * row, and the pending pair is cleared whatever the answer.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERM : {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_PERM : {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_PERM : {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);			
				break;
			}
		}
		pendingPermissionGroup = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Only for expandable lists: an EXPANDED status starts a fresh expansion, a SAVED status
	 * reloads a file up to a day old, and other statuses leave the list as it is.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio233820_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
        }
	}

	/**
	 * Asks the manager to load FILENAME if it is no older than maxAge; it answers PLAYLIST_LOADED,
	 * or PLAYLIST_NOT_LOADED, which makes the receiver fall back to a full expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent managerIntent = new Intent(PLAYLIST_ACTION_LOAD, null, this, 
				Audio233820_PlaylistManager.class);
		managerIntent.putExtra(PLAYLIST_FILENAME_EXTRA, FILENAME);
		managerIntent.putExtra(PLAYLIST_MAX_AGE_EXTRA, maxAge);
        startService(managerIntent);
	}

	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	protected void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back. The scroll offset is taken from the live dialog, so a
	 * rotation reopens the description where it was.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBad7Html);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Expands the refresh item's action view, or, before the menu exists, sets
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshMenuItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner and cancels any spinner still waiting for the menu.
	 */
	private void hideRefreshMenuItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);				
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the bar on each call because onStop drops it. While the service plays our list the
	 * bar is enabled, its range set to the duration, position and times filled, the ticker started
	 * when playing, and a listener attached; otherwise it is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true); 
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
		    		int position = audioService.getPosition();
		    		if (position != -1) {
			    			seekBar.setProgress(position);
			    			setCurrentTimeText(TimeFormatter.format(position));
		    		} else {
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		    		}
			    	int duration = audioService.getDuration();
			    	if (duration != -1) {
			    		setTotalTimeText(TimeFormatter.format(duration));
			    	} else {
			    		setTotalTimeText("0:00");
			    	}
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressTicker, 1000);
		    		}
				} else {
			    	seekBar.setProgress(0);        			
				}
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		            	// Only user drags seek, and only while our list is still the one playing;
		            	// the elapsed time follows the drag either way.
		            	if (fromUser) {
		            		if (audioService != null) {
		            			if (isPlayingCurrentPlaylist()) {
		            				audioService.seekTo(progress);
		            			}
		            			setCurrentTimeText(TimeFormatter.format(progress));
		            		}
		            	}
		            }
		            public void onStartTrackingTouch(SeekBar bar) {
		            }
		            public void onStopTrackingTouch(SeekBar bar) {
		            }
		        });
		        updatePlayPauseButtons(audioService.isPlaying());
			} else {
			    seekBar.setEnabled(false);        			
			}
	    }
    }

	/**
	 * Also records statusText so the title survives recreation and can be compared with no_track.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (titleView == null) 
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) 
			titleView.setText(s);
	}

	protected void onStart() {
		super.onStart();
		// Reads the player type from the podcast preferences on each start.
		streamType = PodcastPreferences.getPlayerType(this);
		// Binding and each receiver are guarded, so a start while a bind is in flight or a
		// receiver is registered does not repeat them.
		if (!serviceBound && !serviceBinding) {
	    	serviceBinding = true;
			Intent serviceIntent = new Intent(ACTION_START, null, this, 
					AudioService.class);
			serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(AUDIO_STATE_CHANGED);
			receiverFilter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED);
			receiverFilter.addAction(AUDIO_POSITION_CHANGED);
			receiverFilter.addAction(AUDIO_TRACK_CHANGED);
			receiverFilter.addAction(AUDIO_ERROR);
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(RINGTONE_SET);
			receiverFilter.addAction(RINGTONE_ERROR);
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, receiverFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(PLAYLIST_LOADED);
			receiverFilter.addAction(PLAYLIST_NOT_LOADED);
			receiverFilter.addAction(PLAYLIST_SAVED);
			receiverFilter.addAction(PLAYLIST_EXPANDED);
			receiverFilter.addAction(PLAYLIST_ERROR);
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, receiverFilter);
			}
		}
		// Fills the bar at once when the service is already bound; otherwise onServiceConnected
		// does it.
		updateSeekBar();
	}

	protected void onStop() {
		super.onStop();
		// Saves an expandable list unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio233820_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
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
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshMenuItem();
	}

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and only for our
     * list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
      	if (playButton == null) {
          	playButton = (ImageButton) findViewById(R.id.play);
      	}
        if (playButton != null) {
        	if (showPause) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (showPause) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }

	/**
	 * False for a null uri, so such an item never gets a fetch through the live-stream path.
	 */
	private boolean isDifferentFromLastHtml(String paramString) {
		return (paramString != null) && (!paramString.equals(lastBad7Html));
	}
    
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
	}

    /**
     * A tvalue of -1 reads the toolbar theme's text colour, keeping the previous light colour when
     * the theme attribute is missing; any other value is used as is. Dark falls back to light
     * unless the theme supplies a secondary colour. Transport buttons and times get light, shuffle
     * and repeat get dark until their update methods recolour them.
     */
    private void applyToolbarColor(int tvalue) {
    	if (tvalue == -1) { 
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    	if (resId != 0) {
	    		lightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
	    	}
        } else {
        	lightColor = tvalue;
        }
    	darkColor = lightColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if (resId != 0) {
    		darkColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), lightColor);
    	}
    	ImageView imageView = (ImageView) findViewById(R.id.play);
    	if (imageView != null) {
    		imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
    	}
    	imageView = (ImageView) findViewById(R.id.pause);
    	if (imageView != null) {
    		imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView textView = (TextView) findViewById(R.id.track_title);
    	if (textView != null) {
    		textView.setTextColor(lightColor);
    	}
    	textView = (TextView) findViewById(R.id.time_current);
    	if (textView != null) {
    		textView.setTextColor(lightColor);
    	}
    	imageView = (ImageView) findViewById(R.id.prev);
    	if (imageView != null) {
    		imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
    	}
    	imageView = (ImageView) findViewById(R.id.next);
    	if (imageView != null) {
    		imageView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
    	}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
    		imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
    		imageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
		}
    	textView = (TextView) findViewById(R.id.time_total);
    	if (textView != null) {
    		textView.setTextColor(lightColor);
    	}
    }

	protected void onUserLeaveHint() {
	}

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
    	// A colour of -1 keeps the bar background; the text colour goes on to applyToolbarColor,
    	// where -1 again means a theme lookup.
    	if (color != -1) {
        	toolbarColor = color;
        	LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
        	if (view != null) {
        		view.setBackgroundColor(toolbarColor);
        	}
    	}
    	applyToolbarColor(textColor);
    }

    /**
     * Records the pending pair, then on OK opens the system write-settings screen for this
     * package; the answer is checked in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int permissionGroup, final int permissionType) {
		pendingPermissionGroup = permissionGroup;
		pendingPermissionType = permissionType;
		showConfirmDialog(this
				.getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					switch (paramInt) {
						case DialogInterface.BUTTON_POSITIVE : {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERM);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE : {
							pendingPermissionGroup = -1;
							pendingPermissionType = -1;
							break;
						}
						default : {
							pendingPermissionGroup = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface paramDialogInterface) {
					pendingPermissionGroup = -1;
					pendingPermissionType = -1;
				}
			});
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERM : {
				// Re-checks the grant instead of trusting resultCode, then continues with the
				// storage step for the pending pair, or drops it when still not allowed.
				if (canWriteSettings()) {
					if (pendingPermissionGroup != -1 && pendingPermissionType != -1) {
						requestStoragePermission(pendingPermissionGroup, pendingPermissionType);
					}
				} else {
					pendingPermissionGroup = -1;
					pendingPermissionType = -1;
				}
				break;
			}
			default : {
				break;
			}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
    		DialogInterface.OnCancelListener cancelListener) {
    	// OK and Cancel share one listener that tells them apart by the button argument; back or
    	// an outside touch goes to cancelListener.
    	new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(message)
    		.setPositiveButton(android.R.string.ok, listener)
    		.setNegativeButton(android.R.string.cancel, listener)
    		.setOnCancelListener(cancelListener)
    		.create().show();
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays another list.
			if (isPlayingCurrentPlaylist()) {
				if (AUDIO_STATE_CHANGED.equals(action)) {
					String state = intent.getStringExtra(AUDIO_STATE_EXTRA);
					intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
					// The state must be a PlaybackState name, since valueOf throws for anything
					// else.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						case Playing : 
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused : 
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						case Stopped : 
							resetProgress();
				           	updatePlayPauseButtons(false);
							stopBlinking();
							// A stop blanks the title unless it already shows no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing : 
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
				           	updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default :
							break;
					}
					// Rows are redrawn after each state change so per-row play state follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();							
					}
				} else if (AUDIO_POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if (AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String text = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
					// Empty text becomes no_track; non-empty text while stopped is blanked unless
					// the title already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && 
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && 
							statusText != null && 
							!statusText.equals(getString(R.string.no_track))) {
						text = "";						
					}
					setTrackTitle(text);
				} else if (AUDIO_TRACK_CHANGED.equals(action)) {
					// Nothing to update here.
				} else if (AUDIO_ERROR.equals(action)) {
					String errorText = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
		
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs handling here.
			if (RINGTONE_SET.equals(action)) {
			} else if (RINGTONE_ERROR.equals(action)) {
			}
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's static playlist, reapply the stored modes,
		 * sync with the service and redraw. LOADED also saves the list back, refreshes the bar and
		 * resumes blinking for a paused track, while EXPANDED hides the spinner. NOT_LOADED starts
		 * an expansion and ERROR hides the spinner only for ERROR_EXPANDING.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PLAYLIST_LOADED.equals(action)) {
				// Computed before playlist is replaced: true when the service has no list or holds
				// the list this screen showed until now.
				boolean wasPlaying = audioService != null && 
					(audioService.getPlaylist() == null || 
					audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist loadedPlaylist = Audio233820_PlaylistManager.getCurrentPlaylist();
    			if (loadedPlaylist != null) {
    				playlist = loadedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				syncWithServicePlaylist(playlist);
    				refreshPlaylistView();
    				updateModeIcons();
    				savePlaylistFile();
    				// In that case the service is given the new list as well, even when
    				// syncWithServicePlaylist left its own in place.
    				if (wasPlaying) {
        				audioService.setPlaylist(playlist);
        				audioService.trackIndex = 0;
    				}
    				updateSeekBar();
    				if (audioService != null && isPlayingCurrentPlaylist() && 
    						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
    					startBlinking();
    				}
    			}
			} else if (PLAYLIST_NOT_LOADED.equals(action)) {
		    	loadPlaylistFromResources();
			} else if (PLAYLIST_EXPANDED.equals(action)) {
				boolean wasPlaying = audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist expandedPlaylist = Audio233820_PlaylistManager.getCurrentPlaylist();
    			if (expandedPlaylist != null) {
    				playlist = expandedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				syncWithServicePlaylist(playlist);
    				refreshPlaylistView();
    				updateModeIcons();
    				if (wasPlaying) {
        				audioService.setPlaylist(playlist);
        				audioService.trackIndex = 0;
    				}
    			}
    			hideRefreshMenuItem();
			} else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
				String statusName = intent.getStringExtra(PLAYLIST_STATUS_EXTRA);
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING : {
							hideRefreshMenuItem();
							break;
						}
						default : {
							break;
						}
					}
				}				
			}
		}
		
	}

	// Brings the cache entries' flags and play states in line with the playlist and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the activity's fields through it.
		 */
		Audio233820 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (host.playlist != null && host.audioCacheService != null) {
				boolean checkFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (host.audioService != null) {
					boolean isCurrentPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// For another list the current item is AudioItem.empty(), so isSameTrack
					// leaves the current-track branch to isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					int count = host.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (host.audioCacheService.contains(url)) {
								CacheItem entry = host.audioCacheService.getItem(url);
								if (entry.cached && !(checkFiles && host.isCachedFileAvailable(url))) {
									host.audioCacheService.putBoolean(url, false);
									changed = true;
								}
								CacheItem.CacheState state = entry.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										host.audioCacheService.downloadAudio(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) 
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									host.audioCacheService.putItem(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.putItem(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										host.audioCacheService.putItem(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.putItem(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service only the cached flags are checked.
					int count = host.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (host.audioCacheService.contains(url) && host.audioCacheService.getItem(url).cached 
									&& !(checkFiles && host.isCachedFileAvailable(url))) {
								host.audioCacheService.putBoolean(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows redraw only when the pass finished uncancelled and changed something.
			if (!isCancelled() && changed && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
