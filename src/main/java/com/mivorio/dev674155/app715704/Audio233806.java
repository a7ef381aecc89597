/*
 * Shows one audio playlist, drives a bound AudioService for playback, and offers per-track
 * actions: track info, sharing, setting a track as a system sound, and cache downloads and
 * deletes. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio233806_PlaylistManager. That manager reports back by broadcast and
 * hands playlists over through its static current playlist rather than through intents. Playback
 * state comes back from the service as broadcasts handled by AudioServiceReceiver, which updates
 * the seek bar, title and play/pause buttons. Shuffle and repeat modes live in shared preferences
 * and are copied into both the activity's playlist and the service's playlist. onStart binds the
 * service and registers the receivers, and onStop undoes both, so each pair must stay matched.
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
 * Acts as the click listener for its own control buttons and as both the track-click and the
 * context-menu listener of the list; refreshPlaylistView passes this activity to PlaylistAdapter
 * for all of these roles.
 */
public class Audio233806
extends
MivorioActivity
implements
View.OnClickListener,
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.TrackContextMenuListener
{

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * sound assignment that was waiting for that permission.
	 */
	private static final int WRITE_SETTINGS_RESULT             = 50;

	/**
	 * Request codes for the storage permission prompt, one per sound kind. They are also the type
	 * values passed to setTrackAsSound, which maps them to RingtoneManager types.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST       = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST   = 2;
	private static final int ALARM_PERMISSION_REQUEST          = 3;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are separate from
	 * permission request codes, so TRACK_INFO_DIALOG sharing the value 2 with
	 * NOTIFICATION_PERMISSION_REQUEST does not clash.
	 */
	private static final int TRACK_INFO_DIALOG                 = 2;
	private static final int GETTING_TRACK_INFO_DIALOG         = 3;

	// Context menu groups
	private static final int RINGTONE_GROUP                    = 1;
	/**
	 * Each context menu entry is added with one of these group ids and with the track position as
	 * its item id, so onContextItemSelected reads the action from the group and the track from the
	 * item id.
	 */
	private static final int NOTIFICATION_GROUP                = 2;
	private static final int ALARM_GROUP                       = 3;
	private static final int SHARE_GROUP                       = 4;
	private static final int TRACK_INFO_GROUP                  = 6;
	private static final int CACHE_TRACK_GROUP                 = 11;
	private static final int BACKGROUND_CACHE_TRACK_GROUP      = 12;
	private static final int CANCEL_DOWNLOAD_GROUP             = 13;
	private static final int PLAY_GROUP                        = 14;
	private static final int RESTART_GROUP                     = 15;
	private static final int PAUSE_GROUP                       = 16;
	private static final int STOP_GROUP                        = 17;
	private static final int START_OVER_GROUP                  = 18;
	private static final int DELETE_GROUP                      = 19;

	/**
	 * Store name passed to the cache service's requestCache as soon as cacheConnection reports the
	 * service.
	 */
	private static final String CACHE_STORE_NAME               = "Audio233806_cache.dat";

	/**
	 * The product is computed in int arithmetic: 24*60*60*1000 = 86,400,000, which fits below
	 * Integer.MAX_VALUE before widening to long. It is sent as the playlist manager's
	 * MAX_AGE_MILLISECS extra, except that onCreate sends 0 after recreation with track info in
	 * progress.
	 */
	private static final long PLAYLIST_MAX_AGE_MS              = 24 * 60 * 60 * 1000;

	/**
	 * Keys in the activity's private preferences written by savePlaylistState; refreshPlaylistView
	 * reads back only LIST_INDEX_SAVE, to restore the list's scroll position.
	 */
	private static final String LIST_INDEX_SAVE                = "listIndex";
	private static final String PLAYER_STATE_SAVE              = "playerState";
	private static final String CURRENT_TRACK_SAVE             = "currentTrack";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; each name must match
	 * between the two methods.
	 */
	private static final String SHOWING_TRACK_INFO_KEY         = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY        = "TrackInfoScrollY";
	private static final String LAST_BAD_7_HTML_KEY            = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY         = "GettingTrackInfo";
	private static final String STATUS_TEXT_KEY                = "StatusText";
	private static final String TRACK_INFO_TITLE_KEY           = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY           = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY          = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY            = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY       = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY     = "TrackInfoDescription";
	private static final String START_PROGRESS_KEY             = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY        = "NeedRefreshAction";
	private static final String IS_EXPANDABLE_KEY              = "PlaylistIsExpandable";

	private static boolean firstRun                            = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker themeChecker  = new MivorioActivity.ParentChecker();

	private AudioCacheService    cacheService;
	private boolean              cacheBound;
	/**
	 * Fields behind the track info dialog, filled by showTrackInfoDialog, shown by onPrepareDialog
	 * and carried across recreation through the bundle.
	 */
	boolean                      showingTrackInfo;
	String                       trackTitle;
	String                       trackAlbum;
	String                       trackArtist;
	String                       trackYear;
	String                       trackShoutcast;
	String                       trackDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view; onSaveInstanceState captures it, and
	 * onPrepareDialog re-applies it with a posted scrollTo.
	 */
	int                          trackInfoScrollY;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean              retainedInstance;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver  ringtoneReceiver;
	private PlaylistManagerReceiver     playlistReceiver;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheStore           pendingLoadTask;

	/**
	 * True when the playlist is managed by Audio233806_PlaylistManager; it decides whether onStop
	 * saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean              playlistExpandable;
	/**
	 * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes that entry when
	 * this is false.
	 */
	private boolean              needRefreshAction;
	/**
	 * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then expands the
	 * refresh item and the flag is cleared.
	 */
	private boolean              startProgressPending;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean              refreshPending;
	private MenuItem             refreshMenuItem;

	/**
	 * Passed to AppLabel.get to build fallback share text when no track text is available.
	 */
	int                          shareLabelId                  = -1;
	private int                  toolbarColor;
	/**
	 * Tints used until applyToolbarColors replaces them from the theme or from the toolbar swatch.
	 */
	private int                  primaryColor                  = 0xdfffffff;
	private int                  accentColor                   = 0xdfffffff;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType           streamMode                    = PlayerType.STREAM;

	// Used by/with the playlist adapter
	protected RecyclerView       recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's playlist. It can be replaced by the manager's loaded playlist, or by the
	 * service's own instance when both hold the same playlist, so that both then share one current
	 * index.
	 */
	private Playlist             playlist;

	/**
	 * Flags that choose which context menu entries appear; with these defaults only track info and
	 * share are offered.
	 */
	private boolean              shareOptionVisible            = true;
	private boolean              ringtoneMenuEnabled           = false;
	private boolean              notificationMenuEnabled       = false;
	private boolean              alarmMenuEnabled              = false;
	private boolean              shareMenuEnabled              = true;

	/**
	 * A sound assignment waiting for a permission, kept across the system screen or prompt; -1 in
	 * either field means nothing is pending.
	 */
	private int                  pendingRingtoneType           = -1;
	private int                  pendingItemIndex              = -1;
	/**
	 * One Toast reused by showToast, its text swapped on each call.
	 */
	private Toast                toast                         = null;
	/**
	 * Last text given to setTrackTitle; saved in the bundle and compared with the no_track string
	 * by the receiver.
	 */
	private String               statusText;

	/**
	 * Views looked up lazily and cached; onStop nulls titleView and seekBar so they are looked up
	 * again after a restart.
	 */
	private TextView             currentTimeView;
	private TextView             titleView;
	private TextView             totalTimeView;
	private ImageButton          playButton;
	private ImageButton          pauseButton;
	private SeekBar              seekBar;

	private View                 trackInfoView;

	/**
	 * Stays -1 unless onCreate obtains the display.
	 */
	private int                  rotation                      = -1;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent activity is decided by the shared themeChecker.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray( R.array.activity_000_classes);
	}

	// --------------------------------------------------------------------------------------------
	//
	// Activity lifecycle
	//
	// --------------------------------------------------------------------------------------------

	@Override
	protected void setContentView()
	{
		// Supplies the layout to the base class's content setup.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the control buttons and the list, restores saved state, then either builds the
	 * playlist synchronously or asks the playlist manager to load it; it only reacts to a manager
	 * that is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio233806_activity_title);

		// --------------------------------------------------
		// Insert the music control buttons
		// --------------------------------------------------
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is null when its layout has already been inflated, so this step runs at most
		// once per view tree.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking an
			// id from the stub.
			viewStub.setInflatedId( View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
				viewStub.setVisibility(View.GONE);
		}
		// Play and pause are cached because updatePlayPauseButtons toggles their visibility; the
		// other buttons only need the click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null)
			b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.next);
		if (b != null)
			b.setOnClickListener(this);

		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null)
			b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null)
			b.setOnClickListener(this);

		// --------------------------------------------------

		// Find the recycler view control.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes in content do not change
		// the layout size of the RecyclerView.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager for the data.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when the activity is recreated with a track info lookup pending or the info dialog
		// showing; the playlist is then loaded with max age 0 instead of one day.
		boolean reloadPlaylist = false;

		// Analyze the saved instance (if any).
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			// Restored here, before the managed dialogs are rebuilt, so onPrepareDialog for the
			// progress dialog finds the item and starts its lookup again.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			reloadPlaylist = pendingTrackItem != null || showingTrackInfo;
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Shows the restored text in the title view; setTrackTitle stores it into statusText
			// again.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		}

		refreshPending = false;
		// When the manager is idle, expandability is decided now; when it is busy, the result
		// arrives later through PlaylistManagerReceiver.
		if (!Audio233806_PlaylistManager.isLoadingOrExpanding( this))
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio233806_track_types, R.array.Audio233806_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh launch requests a load with a max age of 86,400,000 ms, while a
				// rotation during a track info lookup requests one with max age 0.
				startPlaylistLoad( (showingTrackInfo || reloadPlaylist) ? 0 : PLAYLIST_MAX_AGE_MS);
			}
			else
			{
				// A non-expandable playlist is built here from the files, titles, descriptions and
				// types arrays, with modes taken from preferences, and shown at once.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander( this);
				playlistBuilder.storageKey = "Audio233806/playlist_715704_674155_233806";
				playlistBuilder = playlistBuilder.withResources(
						this,
						R.array.Audio233806_track_files,
						R.array.Audio233806_track_titles,
						R.array.Audio233806_track_descriptions,
						R.array.Audio233806_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation the bundle values stand; only a fresh creation recomputes
			// expandability while the manager is busy.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio233806_track_types, R.array.Audio233806_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Expands the refresh spinner, or marks it pending until the menu exists.
			if (Audio233806_PlaylistManager.isExpanding( this))
				showRefreshAction();
		}

		// Lets the volume keys control music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService( WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 selects the theme's toolbar text colour in applyToolbarColors.
		applyToolbarColors(-1);
	}

	/**
	 * Binds the audio service and registers the three receivers. serviceStarted guards against a
	 * second bind before onServiceConnected runs, and each receiver is created only when its field
	 * is null, matching the unregistering in onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			// The START action intent with player type 0 is used only to bind; BIND_AUTO_CREATE
			// creates the service if needed.
			Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class)
					.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// Results of the set-ringtone service.
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// Load, not-loaded, saved, expanded and error broadcasts from the playlist manager.
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// The seek bar is refreshed from whatever audioService holds now; onServiceConnected
		// refreshes it again once the binding completes.
		updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the file name and the maximum
	 * accepted age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad( long timeoutMillis)
	{
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.action.LOAD", null, this, Audio233806_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233806_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
		startService(intent);
	}

	private static String getAnalyticsEventAction()
	{
		// Lower-cases the prefix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Return from the system write-settings screen. If writing is now allowed, the saved type and
	 * index continue through setTrackAsSound; otherwise the pending request is dropped. super runs
	 * in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_RESULT)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
					setTrackAsSound( pendingRingtoneType, pendingItemIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// The activity's playlist is handed to the service and played from its current
				// index, or from 0 without a playlist; trackIndex is reset to 0 whenever the
				// playlist is handed over.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
							.putExtra( "com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
							.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventAction();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, the service moves to the previous track.
				// Otherwise only the activity's own current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service moves when it plays this playlist, else the
				// local index advances with reason MANUAL.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles SEQUENTIAL to SHUFFLE; any other current mode goes to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on));
				else
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache check, unbinds the service, unregisters the receivers, forgets cached views and
	 * collapses the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio233806_PlaylistManager.isSavingOrExpanding( this))
				savePlaylist();
		}

		if (cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Clearing both flags lets the next onStart bind again.
		if (serviceBound || serviceStarted)
		{
			// Detach our existing connection.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With titleView null, updateSeekBar and setTrackTitle look the views up afresh, and
		// updateSeekBar sets the title from the service again.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and playback state are written at each pause, so refreshPlaylistView
		// can scroll back later.
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * For expandable playlists the manager's status picks the next step: EXPANDED re-runs
	 * expandPlaylist, SAVED reloads with the one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio233806_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad( PLAYLIST_MAX_AGE_MS);
			}
		}
	}

	/**
	 * Stores the first fully visible row together with the playlist's state name and current
	 * index. Example: when row 7 is the first full row, 7 is stored; NO_POSITION, as with an empty
	 * list, is stored as 0. commit writes synchronously.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_SAVE, index);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_SAVE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_SAVE, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only the file name travels in the intent; the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist, which must run before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.action.SAVE", null, this, Audio233806_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233806_playlist.json");
		Audio233806_PlaylistManager.setCurrentPlaylist( playlist);
		startService(intent);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running track info lookup and stops the blink timer; the service reference
		// is dropped because onStop has already unbound it.
		super.onDestroy();

		if (infoTask != null)
		{
			infoTask.cancel( true);
			infoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only while a lookup is running; onCreate reads a missing key
		// back as null.
		if (pendingTrackItem != null)
			outState.putParcelable( GETTING_TRACK_INFO_KEY, pendingTrackItem);
		outState.putString( LAST_BAD_7_HTML_KEY, lastErrorHtml);
		outState.putBoolean( SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// Scroll is captured only while the info dialog is showing; otherwise the key is absent
		// and onCreate reads it back as 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View content = trackInfoView.findViewById(R.id.scrollview);
			if (content != null)
			{
				trackInfoScrollY = content.getScrollY();
				outState.putInt( TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		outState.putString( TRACK_INFO_TITLE_KEY, trackTitle);
		outState.putString( TRACK_INFO_ALBUM_KEY, trackAlbum);
		outState.putString( TRACK_INFO_ARTIST_KEY, trackArtist);
		outState.putString( TRACK_INFO_YEAR_KEY, trackYear);
		outState.putString( TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
		outState.putString( TRACK_INFO_DESCRIPTION_KEY, trackDescription);
		outState.putBoolean( START_PROGRESS_KEY, startProgressPending);
		outState.putBoolean( NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean( IS_EXPANDABLE_KEY, playlistExpandable);

		outState.putString( STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the instance is being kept across a configuration change; onPause clears
		// the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A textColor of -1 means no swatch colour, leaving the controls' background unchanged;
	 * windowColor is forwarded, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int textColor, int windowColor)
	{
		if (textColor != -1)
		{
			toolbarColor = textColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors( windowColor);
	}

	/**
	 * Sets primaryColor from the argument, or for -1 from the toolbar theme's text colour; if the
	 * theme attribute does not resolve, the previous value stays. accentColor is the theme's
	 * secondary text colour relative to primary, or primary itself. Play, pause, prev, next, the
	 * title and both times get primary; shuffle and repeat get accent.
	 */
	private void applyToolbarColors( int colorValue)
	{
		if (colorValue == -1)
		{
			int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme);
			if (themeId != 0)
				primaryColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId));
		}
		else
			primaryColor = colorValue;
		accentColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			accentColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, themeId), primaryColor);
		}

		ImageView play = (ImageView) findViewById( R.id.play);
		if (play != null)
			play.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById( R.id.pause);
		if (pause != null)
			pause.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryColor);
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null)
			current.setTextColor(primaryColor);

		ImageView prev = (ImageView) findViewById( R.id.prev);
		if (prev != null)
			prev.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById( R.id.next);
		if (next != null)
			next.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);

		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null)
			total.setTextColor(primaryColor);
	}

	// --------------------------------------------------------------------------------------------
	//
	// Audio service
	//
	// --------------------------------------------------------------------------------------------

	private AudioService      audioService;
	private boolean           serviceBound                    = false;
	private boolean           serviceStarted                  = false;

	/**
	 * Connection for the playback service; onStart and playTrack bind with it, and onStop unbinds
	 * it.
	 */
	private ServiceConnection playerConnection                = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected( ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service object, which is read and cast here.
			audioService = (AudioService) ( (ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A service that is already paused makes the current time start blinking.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Three cases: a service with no playlist, or an empty one, gets ours without
			// autoplay. A service holding the same playlist is adopted, so the activity and the
			// service share one instance and the adapter is re-pointed. A service playing another
			// playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist( servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A refresh that was waiting for the service now starts the first track.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators are redrawn from the stored modes once the service is known.
			updateShuffleIndicator( getShuffleMode());
			updateRepeatIndicator( getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; on connect it asks for the cache store, and on disconnect
	 * the pending load task is dropped.
	 */
	private ServiceConnection cacheConnection                = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected( ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ( (ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache(CACHE_STORE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoadTask = null;
		}
	};

	/**
	 * Updates the controls from the service's broadcasts. Every event is ignored unless the
	 * service holds this activity's playlist, so another playlist's playback never changes this
	 * screen.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String event = intent.getAction();
			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(event))
				{
					String value = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException when the STATE extra is missing.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
					switch (playbackState)
					{
						// Preparing shows the service's now-playing text and the pause button,
						// stops any blinking and resets the time to 0:00.
						case Preparing:
							if (audioService != null)
								setTrackTitle( audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						// Stopped resets progress and shows play; the title is cleared unless it
						// already reads the no_track text.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						// Playing restarts seek bar tracking, which schedules progressUpdater.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Paused shows play and makes the current time blink.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
								blinkTimer.start();
							break;
						default:
							break;
					}
					// Every state change redraws the rows so the playing marker follows the state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(event))
				{
					// The position is used both as progress and as the time text; it is ignored
					// while seekBar is null after onStop.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event))
				{
					// Empty text becomes no_track. While stopped, any other text is blanked unless
					// the title already shows no_track; example: stopped with the title "Song"
					// gives "".
					String text = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(event))
				{
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(event))
				{
					// The service's error message replaces the title.
					String target = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
					if (target != null)
						setTrackTitle( target);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Takes the playlists produced by the manager: loaded and expanded playlists replace the
	 * activity's playlist, a failed load triggers expansion, and an expansion error collapses the
	 * spinner.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the same playlist as the old activity playlist.
				boolean playing = false;
				if (audioService != null)
				{
					Playlist tmpPlaylist = audioService.getPlaylist();
					playing = tmpPlaylist == null || tmpPlaylist.isSamePlaylist( playlist);
				}

				// The stored modes win over those saved inside the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The playlist should now be available.
				Playlist loadedPlaylist = Audio233806_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track is carried into the new playlist before the view
					// and the service switch to it.
					syncServicePlaylist( playlist);
					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode());
					updateRepeatIndicator( getRepeatMode());
					// A freshly loaded playlist is written back through the manager.
					savePlaylist();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();
					// A paused service playing this playlist resumes the blinking time.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The incoming playlist is saved in the Playlist Manager's shared data

				boolean playing = false;
				if (audioService != null)
				{
					Playlist tmpPlaylist = audioService.getPlaylist();
					playing = tmpPlaylist == null || tmpPlaylist.isSamePlaylist( playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The playlist should now be available.
				Playlist loadedPlaylist = Audio233806_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist);
					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode());
					updateRepeatIndicator( getRepeatMode());
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// The spinner is collapsed even when the manager holds no playlist.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// have.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						// Only an expansion error collapses the spinner; other errors leave the
						// screen as it is.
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

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String event = intent.getAction();
			if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(event))
			{
			}
			else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(event))
			{
			}
		}

	}

	// -----------------------------------------------------------------------------------------------

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist( Playlist loadedPlaylist)
	{
		// Nothing happens without a service or a playlist. When the service's playlist does not
		// match and is not the same playlist as the loaded one, the method returns and the service
		// keeps its own.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The comparison is with the field playlist, which both callers set to
				// loadedPlaylist just before the call; when they match, the index search is
				// skipped.
				if (!servicePlaylist.matches( playlist))
				{
					if (!servicePlaylist.isSamePlaylist( loadedPlaylist))
						return;
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the current item is searched in the loaded playlist, first
					// by item and then by URI. Example: the service index is -1 while item X
					// plays, and X sits at position 5 in the loaded list, so the loaded playlist
					// is set to 5.
					int loadedIndex = servicePlaylist.getCurrentIndex();
					if (loadedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(loadedIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							loadedIndex = loadedPlaylist.indexOf( item);
							if (loadedIndex == -1)
								loadedIndex = loadedPlaylist.indexOfUri( item.uri);
						}
						else
							loadedIndex = -1;
					}
					// An index that stays -1 leaves the loaded playlist's own current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(loadedIndex))
						loadedPlaylist.setCurrentIndex(loadedIndex);
				}
				// The playback state is copied whenever the service has a playlist, so the rows
				// show the right marker.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist yet.
			audioService.setPlaylist( loadedPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Reads PLAYLIST_MODE from the shared preferences, defaulting to SEQUENTIAL. Enum.valueOf
	 * throws rather than returning null, so the playlist and service fallback runs only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if (mode == null)
		{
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
	 * Same pattern as getShuffleMode for REPEAT_MODE, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null)
		{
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
	 * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, then to the service's
	 * playlist. The service's playlist is shuffled separately only when its order differs from
	 * ours, so an adopted shared instance is not shuffled twice. The mode is then persisted, and a
	 * toast shows only for non-empty messages; the menu path passes null.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder( playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator( mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast( message);
	}

	/**
	 * Pushes the repeat mode to the service and to the activity's playlist, redraws the indicator,
	 * persists it and shows an optional toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode( mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator( mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast( message);
	}

	/**
	 * SHUFFLE keeps the current icon and tints it primary; SEQUENTIAL and any other mode reset the
	 * icon and tint it accent.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted primary,
	 * while OFF and unknown modes use the plain icon tinted accent.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById( R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
					view.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
					view.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary));
					view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
					view.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty messages show nothing; otherwise the shared toast is created once and its text
	 * replaced.
	 */
	private void showToast( String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText( message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the playlist's current index, then plays only if the adapter returns an item at that
	 * position and the service is known. The playlist is handed over without autoplay and the play
	 * action carries the index. titleView is cleared so the title is refreshed, and an unbound
	 * service is bound with the same intent, otherwise the seek bar is refreshed now.
	 */
	private void playTrack( int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex( trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( trackIndex) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist( playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay( false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra( "com.mivorio.dev674155.app715704.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				titleView = null;
				if (!serviceBound)
				{
					serviceStarted = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	//
	// UI helpers
	//
	// --------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the list menu, keeps or removes the share and refresh entries by their flags,
		// and starts a spinner that was requested before the menu existed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu);

		if (shareOptionVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is remembered so showRefreshAction and hideRefreshAction can expand and
		// collapse its action view later.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem( R.id.refresh);
			if (startProgressPending)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu( inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu opens, so they
		// follow changes made with the toolbar buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItem;
				switch (mode)
				{
					case OFF:
						menuItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItem = R.id.repeat_mode_all;
						break;
					default:
						menuItem = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(menuItem);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item)
	{
		// result 1 marks the item as consumed; 0 passes it on to super.
		int id = item.getItemId();
		int result;

		// The current-track entry only shows a message.
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = 1;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			// The shuffle entries change the mode but still set result 0, so super also receives
			// them.
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
			result = 0;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
			result = 0;
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Repeat entries act only when a playlist exists; without one the mode is unchanged
			// and the item goes to super.
			if (playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null);
				result = 1;
			}
			else
				result = 0;
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
				result = 1;
			}
			else
				result = 0;
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
				result = 1;
			}
			else
				result = 0;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			result = 1;
		}
		else if (id == R.id.share)
		{
			// Share text prefers the service's now-playing text wrapped in listening_to, followed
			// by the URL when the item shows it. Next comes the activity's current item through
			// buildNowPlayingText, and last the app label. Example: now playing "Song" gives the
			// listening_to text for "Song".
			String titleText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					titleText = getString( R.string.listening_to, trackTitle);
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.showsUrl())
				{
					if (titleText.length() > 0)
						titleText += " ";
					titleText += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem targetItem = playlist.getCurrentItem();
				titleText = buildNowPlayingText( targetItem);
			}
			if (titleText.length() == 0)
				titleText = getString( R.string.listening_to, AppLabel.get( this, shareLabelId));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, titleText);
			startActivity(sendIntent);
			result = 1;
		}
		else if (id == R.id.refresh)
		{
			// The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
			// scroll back to it.
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventAction();
			getActivityTitleForAnalytics();
			result = 1;
		}
		else
			result = 0;
		// Consumed items short-circuit; otherwise the base class decides.
		return result != 0 || super.onOptionsItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio233806_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Seeds the manager with a playlist built from the storage key, modes and owner only; the four
	 * resource arrays travel as extras, with SAVE_AFTER_EXPANDING set. The application context is
	 * used for the intent. The expanded playlist returns as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233806_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this);
		playlistExpander.storageKey = "Audio233806/playlist_715704_674155_233806";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio233806_PlaylistManager.setCurrentPlaylist( playlistExpander.build());
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233806_track_files);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233806_track_titles);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233806_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233806_track_types);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233806_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and the service holds the same playlist as the activity.
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist());
	}

	private void updatePlayPauseButtons( boolean playing)
	{
		// Pause shows only when playing and the service holds this playlist; in every other case
		// play shows.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Always looks the seek bar up again, since onStop nulls it. The bar is enabled only for this
	 * playlist in the service. Max and progress come from the service, with a position or duration
	 * of -1 shown as 0:00, and a one-second progressUpdater is posted while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only after titleView was cleared, as
					// after onStop or playTrack.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Attached at every refresh, so the listener is present once the bar is enabled.
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayPauseButtons( audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
		{
			// Only user drags are handled; the service seeks only for this playlist, but the time
			// text follows the thumb in either case.
			if (fromTouch && audioService != null)
			{
				if (isPlayingThisPlaylist())
					audioService.seekTo(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
		}
	};

	/**
	 * Stores the text in statusText first, so it survives into the bundle even when the view is
	 * missing.
	 */
	private void setTrackTitle( String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void setTotalTimeText(String value)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Each tick flips the current time between visible and invisible; the receiver starts it on
	 * pause and stops it with the view forced visible on other states.
	 */
	private BlinkTimer blinkTimer     = new BlinkTimer(new Runnable()
	{
										  @Override
										  public void run()
										  {
											  if (currentTimeView != null)
											  {
												  if (blinkOn)
													  currentTimeView.setVisibility(View.VISIBLE);
												  else
													  currentTimeView.setVisibility(View.INVISIBLE);
												  blinkOn = !blinkOn;
											  }
										  }
									  });

	/**
	 * Flipped by each blink tick.
	 */
	private boolean blinkOn           = false;
	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted to
	 * it run on that thread.
	 */
	private final Handler handler     = new Handler();

	/**
	 * Refreshes the bar from the service position and reposts itself every 1000 ms while the
	 * service is playing, so the chain stops on its own after pause or stop.
	 */
	private Runnable progressUpdater  = new Runnable()
	{
										  @Override
										  public void run()
										  {
											  if (audioService != null)
											  {
												  if (seekBar != null)
												  {
													  int currentPosition = audioService.getPosition();
													  if (currentPosition != -1)
													  {
														  seekBar.setProgress(currentPosition);
														  setCurrentTimeText(TimeFormatter.format(currentPosition));
													  }
													  else
													  {
														  seekBar.setProgress(currentPosition);
														  setCurrentTimeText("0:00");
													  }

													  if (audioService.isPlaying())
														  seekBar.postDelayed(progressUpdater, 1000);
												  }
											  }
										  }
									  };

	// Checks the cache state of every playlist track in the background.
	final class CacheCheckTask
	extends
	AsyncTask< Void, Void, Boolean>
	{
		/**
		 * Read in doInBackground without a null check, so it must be set before execute.
		 */
		Audio233806 activity;

		@Override
		protected Boolean doInBackground( Void... params)
		{
			// Set when any cache entry changed, telling onPostExecute to redraw the rows.
			boolean adapterDirty;
			if (activity.playlist != null && activity.cacheService != null)
			{
				String itemUrl;
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Here isPlaying means the service holds this playlist, not that audio is
					// sounding.
					boolean isPlaying = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist());
					// When another playlist is in the service, AudioItem.empty() stands in for the
					// service's current item.
					AudioItem isCurrent = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrentTrack;
					int size = activity.playlist.size();
					adapterDirty = false;

					// The loop stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < size && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							itemUrl = item.uri;
							isCurrentTrack = item.isSameTrack(isCurrent);
							if (activity.cacheService.contains(itemUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
								// Clear the cached flag unless cached files are kept and the file still exists.
								if (cacheItem.cached && !(keepCached && activity.isFileCached(itemUrl)))
								{
									activity.cacheService.putBoolean(itemUrl, false);
									adapterDirty = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// With auto download on, a queued downloadable track that is not
								// live starts a background download without autoplay.
								if (autoCache && itemState == CacheItem.CacheState.QUEUED)
								{
									// If the item is queued then start it downloading.
									if (item.isDownloadable() && !item.source.isLive())
										activity.cacheService.downloadAudio(item.uri, false, false);
								}
								else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
								{
									// Mark tracks that are no longer playing as stopped.
									if (!isPlaying || !isCurrentTrack)
									{
										activity.cacheService.putItem(itemUrl, CacheItem.CacheState.STOPPED);
										adapterDirty = true;
									}
								}
							}
							// The current track of this playlist is marked STREAMING or PLAYING
							// while playing, or PAUSED while paused; a stopped service leaves the
							// entry unchanged.
							if (isPlaying && isCurrentTrack)
							{
								if (activity.audioService.isPlaying() )
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.putItem(itemUrl, CacheItem.CacheState.STREAMING);
										adapterDirty = true;
									}
									else
									{
										activity.cacheService.putItem(itemUrl, CacheItem.CacheState.PLAYING);
										adapterDirty = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.putItem(itemUrl, CacheItem.CacheState.PAUSED);
									adapterDirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the cached-flag check runs.
					int size = activity.playlist.size();
					adapterDirty = false;

					for (int i = 0; i < size && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							itemUrl = item.uri;
							if (activity.cacheService.contains(itemUrl) && activity.cacheService.getItem(itemUrl).cached && !(keepCached && activity.isFileCached(itemUrl)))
							{
								activity.cacheService.putBoolean(itemUrl, false);
								adapterDirty = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cache = activity.cacheService;
				}
				adapterDirty = false;
			}
			return new Boolean( adapterDirty);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the main thread; a cancelled task or a false result leaves the list as it
			// is.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}

	}

	private CacheCheckTask       cacheCheckTask;

	private boolean isFileCached(String itemUrl)
	{
		// The cached path is the cache service's value for the URL; new File throws
		// NullPointerException if that value is null.
		return cacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(cacheService.getValue(itemUrl)).exists();
	}

	@Override
	public final void onTrackClick(int position)
	{
		// RecyclerView.NO_POSITION and other negative positions are ignored.
		if (position >= 0)
		{
			playTrack( position);
			getAnalyticsEventAction();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int position)
	{
		// Each entry carries the position as its item id. Track info is offered only for a real
		// item, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex( position))
		{
			AudioItem targetItem = playlist.getItem(position);

			if (targetItem != null)
			{
				menu.setHeaderTitle( targetItem.title);
				menu.add(TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && isTelephonyAvailable())
				menu.add(RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem)
	{
		AudioItem item;
		boolean handled;
		// The item id carries the track position set when the menu was built.
		int position = menuitem.getItemId();

		if (position != RecyclerView.NO_POSITION)
		{
			switch (menuitem.getGroupId())
			{
				case RINGTONE_GROUP:
					// A ringtone needs permission to change settings first; when it is missing the
					// user is sent to the system screen and onActivityResult resumes the request.
					if (ringtoneMenuEnabled)
					{
						// Check current settings permission.
						if (canWriteSettings())
							setTrackAsSound( RINGTONE_PERMISSION_REQUEST, position);
						else
							requestWriteSettingsPermission( RINGTONE_PERMISSION_REQUEST, position);
					}
					handled = true;
					break;
				case NOTIFICATION_GROUP:
					if (notificationMenuEnabled)
					{
						// Check current settings permission
						if (canWriteSettings())
							setTrackAsSound( NOTIFICATION_PERMISSION_REQUEST, position);
						else
							requestWriteSettingsPermission( NOTIFICATION_PERMISSION_REQUEST, position);
					}
					handled = true;
					break;
				case ALARM_GROUP:
					if (alarmMenuEnabled)
					{
						// Check current settings permission
						if (canWriteSettings())
							setTrackAsSound( ALARM_PERMISSION_REQUEST, position);
						else
							requestWriteSettingsPermission( ALARM_PERMISSION_REQUEST, position);
					}
					handled = true;
					break;
				// Builds the share text from the chosen item, falling back to the app label, with
				// a toast when there is no playlist or no item.
				case SHARE_GROUP:
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							item = playlist.getItem(position);
							if (item != null)
							{
								String titleText = buildNowPlayingText( item);
								if (titleText.length() == 0)
									titleText = getString( R.string.listening_to, AppLabel.get( this, shareLabelId));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, titleText);
							}
							else
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					handled = true;
					break;
				// Records the item and opens the progress dialog; onPrepareDialog starts the
				// lookup for pendingTrackItem.
				case TRACK_INFO_GROUP:
					if (playlist != null)
					{
						AudioItem targetItem = playlist.getItem(position);
						if (targetItem != null)
						{
							targetItem.source.isLive();
							pendingTrackItem = targetItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					handled = true;
					break;
				// Downloads with autoplay: through the bound cache service when present, else by a
				// DOWNLOAD intent with AUTOPLAY true. Live or non-downloadable tracks are skipped.
				case CACHE_TRACK_GROUP:
					if (playlist != null)
					{
						AudioItem targetItem = playlist.getItem(position);
						if (targetItem != null && targetItem.isDownloadable() && !targetItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.downloadAudio(targetItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", targetItem.uri);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventAction();
							getActivityTitleForAnalytics();
						}
					}

					handled = true;
					break;
				// Same as the cache entry but without autoplay.
				case BACKGROUND_CACHE_TRACK_GROUP:
					if (playlist != null)
					{
						AudioItem targetItem = playlist.getItem(position);
						if (targetItem != null && targetItem.isDownloadable() && !targetItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.downloadAudio(targetItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", targetItem.uri);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					handled = true;
					break;
				case CANCEL_DOWNLOAD_GROUP:
					if (playlist != null && cacheService != null)
					{
						AudioItem targetItem = playlist.getItem(position);
						if (targetItem != null)
							cacheService.cancelDownload(targetItem.uri);
					}
					handled = true;
					break;
				// Both play and restart start the chosen track through playTrack.
				case PLAY_GROUP:
					playTrack( position);
					getAnalyticsEventAction();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case RESTART_GROUP:
					playTrack( position);
					getAnalyticsEventAction();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case PAUSE_GROUP:
					// Pause and stop act only when the service holds this playlist and the
					// position is its current track.
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrentIndex( position))
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}

					handled = true;
					break;
				case STOP_GROUP:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrentIndex( position))
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}

					handled = true;
					break;
				// Restarting the current track seeks the service to 0. In every handled case 0 is
				// stored under the track's URI in the cache service, and the rows are redrawn.
				case START_OVER_GROUP:
					if (audioService != null && playlist != null)
					{
						boolean handledRestart;
						if (playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrentIndex( position))
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.putInt(playlist.getUri(position), 0);
							handledRestart = true;
						}
						else if (cacheService != null)
						{
							cacheService.putInt(playlist.getUri(position), 0);
							handledRestart = true;
						}
						else
							handledRestart = false;
						if (handledRestart)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				// Deletes the track's audio through the bound cache service, or by a DELETE intent
				// when it is not bound.
				case DELETE_GROUP:
					if (playlist != null)
					{
						item = playlist.getItem(position);
						if (item != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteAudio(item.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				// Unknown groups and NO_POSITION items go to the base class.
				default:
					handled = super.onContextItemSelected(menuitem);
					break;
			}
		}
		else
			handled = super.onContextItemSelected(menuitem);

		return handled;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener that branches on which button was pressed; back or an
		// outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the request, then on OK opens the system write-settings screen for this package,
	 * whose result returns in onActivityResult; the other button or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingRingtoneType = type;
		pendingItemIndex = position;
		showConfirmDialog( getString( R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
						startActivityForResult(intent, WRITE_SETTINGS_RESULT);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel( DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The storage permission result. The codes 1, 2 and 3 map to the types 1, 2 and 4, the values
	 * of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The pending request is
	 * cleared afterward for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAudioAsSound(pendingItemIndex, 1);
					}
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAudioAsSound(pendingItemIndex, 2);
					}
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAudioAsSound(pendingItemIndex, 4);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	private String buildNowPlayingText(AudioItem targetItem)
	{
		// Builds share text from the item. Example: title "Song", artist "Band", no album and year
		// "1999" give "Song (Band, 1999)", followed by a space and the URL when showsUrl is true,
		// all placed into the listening_to string. With no title the URL is used alone, without
		// metadata; with neither, or for a null item, the result is "".
		String titleText = "";
		if (targetItem != null)
		{
			titleText = targetItem.title;
			if (titleText == null || titleText.length() <= 0)
			{
				if (targetItem.uri != null && targetItem.uri.length() > 0)
					titleText = targetItem.uri;
				else
					titleText = "";
			}
			else
			{
				String artist = targetItem.artist;
				String album = targetItem.album;
				String year = targetItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					titleText += " (";
					if (hasArtist)
					{
						titleText += artist;
						if (hasAlbum)
							titleText += ", " + album;
						if (hasYear)
							titleText += ", " + year;
					}
					else if (hasAlbum)
					{
						titleText += album;
						if (hasYear)
							titleText += ", " + year;
					}
					else if (hasYear)
						titleText += year;
					titleText += ")";
				}
				if (targetItem.showsUrl())
				{
					if (titleText.length() > 0)
						titleText += " ";
					titleText += targetItem.uri;
				}
			}
		}
		return titleText.length() > 0 ? getString( R.string.listening_to, titleText) : "";
	}

	private void showRefreshAction()
	{
		// With the menu built, the refresh item's action view is expanded at once; otherwise the
		// request waits in startProgressPending for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem);
			startProgressPending = false;
		}
		else
			startProgressPending = true;
	}

	private void hideRefreshAction()
	{
		// Collapses the spinner if the menu exists and drops any pending request.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem);

		startProgressPending = false;
	}

	// --------------------------------------------------------------------------------------------
	//
	// Playlist data
	//
	// --------------------------------------------------------------------------------------------

	private void refreshPlaylistView()
	{
		// Creates the adapter on first use with this activity as context and both listeners, later
		// only swaps its playlist, then scrolls to the saved row, defaulting to 0.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233806));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int target = prefs.getInt(LIST_INDEX_SAVE, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition( target);
			}
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused on another playlist.
				// Example: paused on this same playlist plays nothing, while stopped on any
				// playlist starts track 0.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack( 0);
				}

				refreshPending = false;
			}
		}
	}

	// Fills in the track info fields from the item and its stream metadata, then shows the track info dialog.
	void showTrackInfoDialog(final AudioItem item, final TrackResult info)
	{
		// The fetch state is cleared before posting, so a second lookup can start once this result
		// is handled.
		infoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			// Posted through handler, which is created on the main thread, so the dialog work runs
			// there whichever thread delivers the result. A failed fetch (null info) only removes
			// dialog 3 and shows a toast.
			handler.post(info == null ? new Audio233806TrackInfoErrorRunnable(this) : new Runnable()
			{

				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog opens.
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String NL = System.getProperty("line.separator");
					// A stream description goes under the title after a blank line, and the
					// listener and bitrate lines fill the shoutcast section of a live stream.
					// Artist, album and year are a remote file's tags (empty for a stream).
					if (info != null && info != TrackResult.empty())
					{
						// Example: item title "Radio" and song "Tune" give "Radio", a blank line,
						// then "Tune".
						if (info.getSongTitle().length() > 0)
							trackTitle = item.title + NL + NL + info.getSongTitle();
						else
							trackTitle = item.title;
						// Non-live items get an empty shoutcast section; live ones get an online
						// or offline line followed by the listener counts, peak, maximum and
						// bitrate.
						trackShoutcast = !item.source.isLive() ? "" : (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NL +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
								getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}

					trackArtist = info != null ? info.artist : "";
					trackAlbum = info != null ? info.album : "";
					trackYear = info != null ? info.year : "";
					trackDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// On first use onCreateDialog inflates trackInfoView; onPrepareDialog then
					// fills it from these fields.
					showDialog(TRACK_INFO_DIALOG);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Steps of the track info helpers (TrackInfoCallback, ShowTrackInfoRunnable): the fetch state is cleared before the fields are
	// filled, and the dialog opens scrolled to the top.
	void stopTrackInfoLookup()
	{
		// Clears the lookup task and item.
		infoTask = null;
		pendingTrackItem = null;
	}

	void resetTrackInfoScroll()
	{
		// Makes the next info dialog open at the top.
		trackInfoScrollY = 0;
	}

	/**
	 * The running lookup; cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask infoTask;
	/**
	 * The item whose info is being fetched; saved in the bundle so a recreated activity can
	 * restart the lookup.
	 */
	AudioItem     pendingTrackItem;

	/**
	 * volatile so a write from another thread is seen here; saved in the bundle and compared with
	 * URLs by hasNewHtml.
	 */
	volatile String lastErrorHtml;

	private boolean hasNewHtml( String url)
	{
		// A null URL, or the URL held in lastErrorHtml, counts as nothing new.
		return url != null && !url.equals( lastErrorHtml);
	}

	// --------------------------------------------------------------------------------------------
	//
	// Ringtone and other sound manager code
	//
	// --------------------------------------------------------------------------------------------

	private void setTrackAsSound( int requestCode, int itemIndex)
	{
		// Records the request first so the permission result can resume it. Without storage
		// permission it either explains the need and then asks, or asks at once, using the request
		// code that onRequestPermissionsResult later maps.
		pendingRingtoneType = requestCode;
		pendingItemIndex = itemIndex;

		// See whether the permission has been granted yet.
		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The permission has not been granted yet. Now see whether we need to show a rationale
			// for requesting the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog( getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(	Audio233806.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																	pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel( DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// The result arrives in onRequestPermissionsResult with this request code.
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// The permission has already been granted.
			switch (requestCode)
			{
				case RINGTONE_PERMISSION_REQUEST:
					setAudioAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					setAudioAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					setAudioAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	private void setAudioAsSound( int itemIndex, int type)
	{
		// Needs mounted external storage. Live streams are refused, as is a ringtone on a device
		// without telephony; otherwise the item, the playlist's folder and the type go to
		// SetRingtoneService, whose result arrives in SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex( itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null)
				{
					if (item.source.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra( "com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra( "com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra( "com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName( int type)
	{
		String name;
		// Only the three RingtoneManager types are valid; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString( R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString( R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString( R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type);
		}
		return name;
	}

	// --------------------------------------------------------------

	private boolean canWriteSettings()
	{
		// Before Android M no permission is needed, so this is always true there.
		boolean canSet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return canSet;
	}

	private boolean isTelephonyAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE);
		// A missing telephony manager counts as available; only PHONE_TYPE_NONE means no
		// telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// ------------------------------------------------------
	// Dialogs
	// ------------------------------------------------------

	@Override
	protected void onPrepareDialog( int id, Dialog dialog)
	{
		// For the info dialog each section (artist, album, year, shoutcast, description) hides its
		// heading, separator line and text when its value is null or empty. The saved scroll is
		// re-applied only inside the description branch.
		super.onPrepareDialog( id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title = (TextView) trackInfoView.findViewById( R.id.title_text);
				if (title != null)
				{
					if (trackTitle != null && trackTitle.length() > 0)
						title.setText(trackTitle);
					else
						title.setText( getString( R.string.track_has_no_title));
				}
				View separator;
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
				separator = trackInfoView.findViewById( R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById( R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility( View.VISIBLE);
					if (separator != null)
						separator.setVisibility( View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility( View.GONE);
					if (separator != null)
						separator.setVisibility( View.GONE);
					if (artist != null)
						artist.setVisibility( View.GONE);
				}
				View albumHeading = trackInfoView.findViewById( R.id.album_heading);
				separator = trackInfoView.findViewById( R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById( R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility( View.VISIBLE);
					if (separator != null)
						separator.setVisibility( View.VISIBLE);
					if (album != null)
					{
						album.setText(trackAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility( View.GONE);
					if (separator != null)
						separator.setVisibility( View.GONE);
					if (album != null)
						album.setVisibility( View.GONE);
				}
				View yearHeading = trackInfoView.findViewById( R.id.year_heading);
				separator = trackInfoView.findViewById( R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById( R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility( View.VISIBLE);
					if (separator != null)
						separator.setVisibility( View.VISIBLE);
					if (year != null)
					{
						year.setText(trackYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility( View.GONE);
					if (separator != null)
						separator.setVisibility( View.GONE);
					if (year != null)
						year.setVisibility( View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading);
				separator = trackInfoView.findViewById( R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById( R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility( View.VISIBLE);
					if (separator != null)
						separator.setVisibility( View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility( View.GONE);
					if (separator != null)
						separator.setVisibility( View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility( View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading);
				separator = trackInfoView.findViewById( R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById( R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility( View.VISIBLE);
					if (separator != null)
						separator.setVisibility( View.VISIBLE);
					if (description != null)
					{
						description.setText(trackDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll applies after the view has been laid out with
							// its new text.
							scrollView.post(new Runnable()
							{

								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility( View.GONE);
					if (separator != null)
						separator.setVisibility( View.GONE);
					if (description != null)
						description.setVisibility( View.GONE);
				}

			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// A live stream is fetched with MetadataFetchTask unless its URL equals
				// lastErrorHtml; in that case the dialog opens at once with empty info. Assets are
				// read by MetadataTask, and other sources by StreamInfoTask.
				if (item.source.isLive())
				{
					if (hasNewHtml(item.uri))
					{
						// Save this only temporarily, until we know it succeeded or failed.
						pendingTrackItem = item;
						// Stored in infoTask so cancelling the progress dialog can stop it.
						MetadataFetchTask task = new MetadataFetchTask(new Audio233806TrackLoadCallback(this, item));
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
						showTrackInfoDialog(item, TrackResult.empty());
				}
				else
				{
					// Save this only temporarily, until we know it succeeded or failed.
					pendingTrackItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{

						@Override
						public void onTrackInfo( TrackResult info)
						{
							showTrackInfoDialog( item, info);
						}
					};
					if (item.isAsset())
					{
						MetadataTask task2 = new MetadataTask(new Audio233806TrackInfoCallback(this, item));
						infoTask = task2;
						try
						{
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens the uri alone.
							String filePath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task2.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						}
						catch (IOException ex)
						{
							// When the asset cannot be opened, the lookup state is cleared and the
							// info is shown from the item alone.
							ex.printStackTrace();
							infoTask = null;

							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio233806ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on a later pass of the main loop.
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState; OK and cancel both clear showingTrackInfo so a recreation does
			// not reopen it.
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder( this).setCancelable(true)
						.setView( trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick( DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{

							@Override
							public void onCancel( DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog( this);
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info));
				progressDialog.setIndeterminate( true);
				// Cancelling stops a running lookup and removes the dialog so the next showDialog
				// builds it fresh; without a task the dialog simply closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel( DialogInterface paramDialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog( GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog( id);
				break;
		}
		return dialog;
	}

}
