/*
 * Runs a music player screen that lists a playlist's tracks in a RecyclerView and controls a bound
 * AudioService, sending it play, pause, stop, next and previous actions as service intents. The
 * playlist is built at once from resource arrays or, when those arrays make it expandable, is
 * loaded, expanded and saved by Audio233811_PlaylistManager, whose results come back as broadcasts
 * through a static hand-off. Every new playlist is synced into the service so the activity and the
 * service work on the same Playlist. Service state broadcasts drive the title, the seek bar, the
 * play/pause swap and a blinking time display. Shuffle and repeat modes live in shared
 * preferences, and context-menu selections are routed by group id to track info, sharing, cache
 * actions or setting a system sound.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Music player module.
 */
public class Audio233811 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Ids of the managed dialogs built in onCreateDialog. DIALOG_PROGRESS is shown while a track's
	 * metadata is fetched, and showTrackInfo then swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to continue a
	 * sound change that was waiting on that grant.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Sound types, also used as permission request codes.
	private static final int RINGTONE = 1;
	/**
	 * These codes are mapped to RingtoneManager types only through the switches in
	 * prepareSoundPermission and onRequestPermissionsResult. ALARM is 3 here, while
	 * RingtoneManager.TYPE_ALARM is 4, so the values cannot be passed on directly.
	 */
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;

	/**
	 * Sentinel meaning "no color given" for applyToolbarTheme and onToolbarSwatchReady. As an ARGB
	 * int, -1 is 0xFFFFFFFF, so an opaque white passed in is read as undefined.
	 */
	private static final int UNDEFINED_COLOR = -1;
	/**
	 * Default maximum age passed to loadPlaylist. onCreate passes 0 instead while a track-info
	 * dialog is showing or its fetch is being restored.
	 */
	private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;
	/**
	 * Text shown for the current or total time whenever the service reports -1 for position or
	 * duration.
	 */
	private static final String TIMEZERO = "0:00";

	/**
	 * Shared-preferences file holding the shuffle and repeat mode enum names, read by
	 * getShuffleMode and getRepeatMode.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev674155.app715704.AudioActivity";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These three keys go to the activity-private getPreferences file rather than PREFS_NAME.
	 * savePlaylistState writes them and refreshList reads the list index back.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_STATE = "playerState";
	private static final String KEY_POSITION = "currentTrack";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate so the dialogs, refresh
	 * state and title survive recreation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * PLAYLIST_FILENAME goes with every LOAD, SAVE and EXPAND intent to the playlist manager.
	 * PLAYLIST_REF is the storageKey set on each PlaylistExpander.
	 */
	private static final String PLAYLIST_FILENAME = "Audio233811_playlist.json";
	private static final String PLAYLIST_REF = "Audio233811/playlist_715704_674155_233811";

	private static boolean startupFlag = true;

	// Object to help determine if the parent activity can be navigated to.
	private static ParentChecker helper = new ParentChecker();

	/**
	 * Null until onServiceConnected runs, and set back to null in onDestroy, so every use checks
	 * it first.
	 */
	private AudioService audioService;
	/**
	 * bindingStarted keeps onStart from calling bindService twice before the connection arrives.
	 * onStop unbinds when either flag is set, because a bindService call was made in both cases.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	int shareLabelId = -1;
	/**
	 * -1 means no sound change is waiting. Both are set before any permission prompt and reset
	 * once the prompt is answered, cancelled or refused.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private String statusText;
	private Toast toast = null;
	/**
	 * Placeholder tints until applyToolbarTheme runs at the end of onCreate. The indicator methods
	 * read them, so they must be set before the indicators are redrawn.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the paused-time blink. The blinker's runnable applies it and then flips it on each
	 * tick.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Created with the thread's looper when the activity is constructed. It is used to post dialog
	 * changes so they run after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is saved in the bundle so a recreated activity's
	 * onPrepareDialog for DIALOG_PROGRESS can start the fetch again.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask metadataTask;
	/**
	 * Compared by isNewHtml so a live stream's metadata is not fetched when its URI equals this
	 * value. It is restored from the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * Records that a refresh animation was requested while no refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is available.
	 */
	private boolean refreshAnimating;
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item.
	 * playlistExpandable marks playlists that come through the playlist manager instead of being
	 * built in onCreate.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList call starts track 0. onCreate sets it
	 * to false.
	 */
	private boolean pendingRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	private CacheConnectionHandle pendingCacheTask;

	/**
	 * Screen rotation read from the default display in onCreate; it stays -1 if no display is
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService. On connect it reconciles the activity's playlist with the
	 * service's, redraws the controls and, if a refresh is pending, starts the first track.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder must be a ServiceBinder whose reference points at the AudioService; any
			// other binder type throws ClassCastException here.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// Starts blinking at once when the service was already paused, since no STATE_CHANGED
			// broadcast will come for a pause that happened earlier.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				if (blinker != null)
					blinker.start();

			if (playlist != null && audioService != null) {
				Playlist playlistInService = audioService.getPlaylist();

				// If the service holds a non-empty playlist that isSamePlaylist matches, the
				// activity adopts the service's copy, so the current index and state come from the
				// service. A different non-empty service playlist is left alone on both sides. A
				// null or empty one is replaced by the activity's playlist.
				if (playlistInService != null && playlistInService.size() != 0) {
					if (playlist.isSamePlaylist(playlistInService)) {
						// Use the service's copy of the playlist.
						playlist = playlistInService;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(playlistInService);
					}
				} else {
					// Give playlist to service.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Runs only when both playlists exist. The flag is cleared after the first start
				// so a later reconnection does not restart playback.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Redrawn from the stored preferences, which the service connection may make available
			// for the first time.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it stores the service and asks it for the named
	 * cache file; CacheSyncTask and the context-menu cache actions use cacheService only while it
	 * is bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache("Audio233811_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// pendingCacheTask is dropped with the connection.
			pendingCacheTask = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// With blinkVisible starting false, the first tick hides the time, the second shows
			// it, and so on, so the text flashes once every two ticks while the timer runs.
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
	 * Moves the seek bar and time label to the service's position and posts itself again one
	 * second later only while the service is still playing. A pause or stop therefore ends the
	 * loop without any explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// For a position of -1 the bar still gets -1, which the progress bar clamps to
					// its minimum, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime(TIMEZERO);
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the control strip, wires the buttons, restores saved state and then either builds
	 * the playlist at once or waits for the playlist manager. It ends by setting the volume
	 * stream, attaching the banner and applying the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio233811_activity_title);

		// setInflatedId(View.NO_ID) lets the inflated layout keep its own root id instead of
		// getting the stub's.
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			musicStub.setInflatedId(View.NO_ID);
			View appTitle = musicStub.inflate();

			if (appTitle == null) {
				// Hide it if it failed to inflate.
				musicStub.setVisibility(View.GONE);
			}
		}

		// The null checks let these cached lookups be reused by updatePlayControls, which looks
		// the buttons up again only if they are still null.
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

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; there is no null check before it is configured.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// True when a track-info fetch was in progress before recreation, so the progress dialog's
		// prepare step will restart it.
		boolean deliveringResults = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			deliveringResults = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

			// Shows the saved title at once, before the service connection supplies a fresh one.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshAnimating = savedInstanceState.getBoolean(KEY_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
		}

		pendingRefresh = false;

		// The playlist is set up here only when the manager is neither loading nor expanding.
		// Otherwise its result arrives later through PlaylistManagerReceiver.
		if (!Audio233811_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233811_track_types,
					R.array.Audio233811_track_files);

			// An expandable playlist is loaded from its saved file. The age limit becomes 0
			// instead of one day while a track-info dialog is showing or being fetched.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || deliveringResults ? 0L : ONE_DAY);
			}  else {
				// Builds a non-expandable playlist directly from the four resource arrays, with
				// the stored shuffle and repeat modes, and shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = PLAYLIST_REF;
				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio233811_track_files,
						R.array.Audio233811_track_titles,
						R.array.Audio233811_track_descriptions,
						R.array.Audio233811_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		} else {
			// On a fresh start the expandable flag is worked out here. After recreation the values
			// restored from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio233811_track_types,
						R.array.Audio233811_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show refresh progress while the playlist is still being expanded.
			if (Audio233811_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get initial screen rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Derives the tints from the toolbar theme until onToolbarSwatchReady supplies a palette
		// color.
		applyToolbarTheme(UNDEFINED_COLOR);
	}

	/**
	 * Builds the two managed dialogs on first use and leaves all other ids to the superclass.
	 * Their content is filled or their work started in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_PROGRESS:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the fetch and drops pendingTrackItem, so a later
			// recreation does not restart it. removeDialog makes the next showDialog build a fresh
			// instance. Nothing happens if no task is running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});

			dialog = progressDialog;
			break;

		case DIALOG_TRACK_INFO:
			final LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView =
					factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Clearing the flag on OK or cancel stops onSaveInstanceState from
							// saving a scroll offset and stops onPrepareDialog from filling the
							// fields for a dismissed dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on each showDialog and when a managed dialog is restored. For the info dialog it fills
	 * the fields; for the progress dialog it starts the metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Fields are filled only while showingTrackInfo is set.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView =
							(TextView)trackInfoView.findViewById(R.id.title_text);

					if (textView != null) {
						// A null or empty title falls back to track_has_no_title.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// Artist, album, year, the shoutcast block and the description each follow one
					// rule: a non-empty value shows its heading, divider and text, and a null or
					// empty value hides all three with GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position once the dialog is laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted because the ScrollView has not been laid out yet during
								// prepare, and scrollTo before layout would have no effect.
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

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// The fetch starts inside prepare, so it also restarts after recreation from the item
			// restored out of the bundle.
			final AudioItem savedTrackItem = pendingTrackItem;

			if (savedTrackItem != null) {
				// For a live source, metadata is fetched only when isNewHtml accepts the URI.
				// Otherwise the dialog is filled at once from TrackResult.empty(), which
				// showTrackInfo treats as bad info.
				if (savedTrackItem.source.isLive()) {
					if (isNewHtml(savedTrackItem.uri)) {
						pendingTrackItem = savedTrackItem;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio233811TrackLoadCallback(this, savedTrackItem));
						metadataTask = fetchTask;
						fetchTask.execute(savedTrackItem.uri);
					} else {
						showTrackInfo(savedTrackItem, TrackResult.empty());
					}
				} else {
					// For a non-live item, an asset is read through an opened file descriptor and
					// any other item is read from its URI by StreamInfoTask.
					pendingTrackItem = savedTrackItem;

					TrackInfoTask.Listener info = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackResult trackInfo) {
							showTrackInfo(savedTrackItem, trackInfo);
						}
					};

					if (savedTrackItem.isAsset()) {
						// Local file.
						MetadataTask assetTask = new MetadataTask(new Audio233811TrackInfoCallback(this, savedTrackItem));
						metadataTask = assetTask;

						try {
							String fileName = savedTrackItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// The playlist folder is prefixed when non-empty: folder "audio" with
							// uri "a.mp3" opens "audio/a.mp3", while a null or empty folder opens
							// "a.mp3".
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;

							assetTask.execute(getAssets().openFd(fileName));
						} catch (IOException exception) {
							// When the asset cannot be opened, the task and item are cleared and
							// the info dialog is posted to the handler rather than shown from
							// inside prepare.
							exception.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Audio233811ShowTrackInfoRunnable(this, savedTrackItem));
							}
						}
					} else {
						// Remote file.
						StreamInfoTask streamTask = new StreamInfoTask(info);
						// The listener passes the result to showTrackInfo, which clears
						// metadataTask and pendingTrackItem.
						metadataTask = streamTask;
						streamTask.execute(savedTrackItem.uri);
					}
				}
			} else {
				// The track item to be inspected may have been lost. Give up.
				if (handler != null) {
					// Without an item nothing can be fetched, so the dialog is removed. The
					// removal is posted so it runs after this prepare call has returned.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * The share item is either forced into the action bar with its icon or removed. The refresh
	 * item is kept only when needRefreshAction is set, and it starts animating if a refresh was
	 * requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start animation if it was already started.
			if (refreshAnimating)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * Checks the submenu items that match the stored modes; a stored "SHUFFLE", for example,
	 * checks shuffle_mode_on, and a stored "ONE_TRACK" checks repeat_mode_single.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select current shuffle and repeat modes in menu items.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int shuffleItemId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleItemId = R.id.shuffle_mode_off;

				item = subMenu.findItem(shuffleItemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int repeatItemId = R.id.repeat_mode_off;

				switch (getRepeatMode()) {
				case OFF:
					repeatItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				item = subMenu.findItem(repeatItemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles refresh, share, mode changes, the current-track item and stop. Items left unhandled,
	 * including both shuffle items, also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The list position and playback state are saved before re-expanding, so refreshList can
		// scroll back afterwards.
		case R.id.refresh:
			savePlaylistState();
			refreshPlaylist();
			handled = true;
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Share text comes from the service's now-playing title (unless it is the no_track text)
		// plus the current item's URI when it shows one. Without a track, it comes from the
		// playlist's current item, and with neither, from the app label. The result is sent as
		// plain text through ACTION_SEND.
		case R.id.share: {
			String text = "";

			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, trackTitle);

				AudioItem item1 = audioService.getCurrentItem();

				if (item1 != null && item1.showsUrl()) {
					if (text.length() > 0)
						text += " ";

					text += item1.uri;
				}
			} else if (playlist != null) {
				// Only used when the playlist has a current item; an index of -1 leaves the text
				// empty for the app-label fallback.
				if (playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					text = describeTrack(item1);
				}
			}

			if (text.length() == 0)
				text = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}

		// These set the mode without a toast, while the on-screen indicator passes a message.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;

		// Each repeat item counts as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,
						null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}

			break;

		// Always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The stop action is sent as a service intent to the bound service's class, so nothing is
		// sent before the connection arrives.
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));

			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Menu items carry the playlist position as their item id and the action as their group id, as
	 * added in onCreateTrackContextMenu. An id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int pos = item.getItemId();

		if (pos != -1) {
			switch (item.getGroupId()) {
			// Sound groups 1 to 3 need write-settings permission first. If it is missing, the user
			// is sent through the system screen, and onActivityResult continues to the storage
			// permission step.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						prepareSoundPermission(RINGTONE, pos);
					else
						prepareWriteSettingsPermission(RINGTONE, pos);
				}

				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						prepareSoundPermission(NOTIFICATION, pos);
					else
						prepareWriteSettingsPermission(NOTIFICATION, pos);
				}

				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						prepareSoundPermission(ALARM, pos);
					else
						prepareWriteSettingsPermission(ALARM, pos);
				}

				break;

			// Shares one track's description, or the app label when the description is empty, and
			// shows a toast if the playlist or item is missing.
			case 4:
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item1 = playlist.getItem(pos);

						if (item1 != null) {
							String text = describeTrack(item1);

							if (text.length() == 0)
								text = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;

			// Stores the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);

					if (item1 != null) {
						item1.source.isLive();
						pendingTrackItem = item1;
						showDialog(DIALOG_PROGRESS);
					}
				}

				break;

			// Groups 11 and 12 download only downloadable, non-live items. They call the bound
			// cache service directly or, if it is not bound, start it with a DOWNLOAD intent
			// carrying the URI and the autoplay flag.
			case 11:
				// Download audio and play it when finished.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);

					if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadAudio(item1.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item1.uri);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;

			case 12:
				// Download audio but don't play it.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);

					if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadAudio(item1.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item1.uri);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				// Cancel pending cache download.
				if (playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(pos);

					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
					}
				}

				break;

			case 14:
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause (16) and stop (17) act only when the chosen position is the service's current
			// track in this same playlist.
			case 16:
				if (audioService != null) {
					boolean playing = playlist != null ?
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(pos)) : false;

					if (playing) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}

				break;

			case 17:
				if (audioService != null) {
					boolean playing = playlist != null ?
							(playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(pos)) : false;

					if (playing) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}

				break;

			// Resetting a track's position seeks the service to 0 when it is the current track,
			// and stores 0 for the track's URI when the cache service is bound. The list is
			// redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos);
					boolean changed = false;

					// A track that is not current can only be reset through the cache service;
					// without it the request is ignored.
					if (playing) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.putInt(playlist.getUri(pos), 0);
						}

						changed = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.getUri(pos), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;

			// Deletes the cached file through the bound service, or through a DELETE intent when
			// the service is not bound.
			case 19:
				// Delete cached audio.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);

					if (item1 != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(item1.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}

				break;

			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and playback index every time the screen leaves the foreground, so
	 * refreshList can restore them.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Marks a configuration-change retain; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live ScrollView only while the info dialog is showing.
	 * Otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);

		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_PROGRESS, refreshAnimating);
		outState.putBoolean(KEY_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returning from the stopped state re-syncs an expandable playlist according to the manager's
	 * status: EXPANDED triggers another expansion and SAVED reloads the file with a one-day limit.
	 * Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio233811_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the service once per start and registers the three receivers; each is registered only
	 * when its field is null, so a repeated onStart does not register it twice. onStop unregisters
	 * and clears them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Redraws the controls when the service is already bound; otherwise onServiceConnected
		// does it.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds, unregisters the receivers and stops the refresh animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio233811_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindingStarted) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingStarted = false;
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

		// Cleared so that updateSeekBar and setTrackTitle look the views up again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any running metadata fetch and stops the blinker. onSaveInstanceState has already
	 * run by now, so clearing pendingTrackItem does not lose it from the bundle.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233811_activity_title);
	}

	/**
	 * Handles the control strip buttons.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {

			// Play hands the activity's playlist to the service and asks it to play the playlist's
			// current index, or 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				break;

			// When the service holds this playlist, previous and next go to the service. Otherwise
			// only the local current index moves and the list is redrawn, without starting
			// playback.
			case R.id.prev:
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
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

				break;

			case R.id.next:
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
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

				break;

			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
			// new state.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				break;

			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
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

				break;

			default:
				break;
			}
		}
	}

	/**
	 * After the write-settings screen, a granted permission continues the waiting sound change to
	 * the storage permission step. A refusal discards it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionPosition != -1)
					prepareSoundPermission(pendingPermissionType, pendingPermissionPosition);
			} else {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type passed by prepareSoundPermission. An empty result array,
	 * as from an interrupted request, is treated as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case RINGTONE:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case NOTIFICATION:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case ALARM:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The waiting request is cleared in every case, including unrelated request codes passed
		// to the superclass.
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts and appends the URI for remote
	 * items. For example, title "Song", album "A" and artist "B" give "Song (A, B)". An item with
	 * no title uses its URI, or "" if that is empty too. A non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";

		if (item != null) {
			desc = item.title;

			if (desc == null || desc.length() <= 0) {
				desc = item.uri;

				if (desc != null && desc.length() > 0)
					desc = item.uri;
				else
					desc = "";
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				// ", " goes only between parts that are present: artist "B" and year "1999" with
				// no album give "Song (B, 1999)", and only year "1999" gives "Song (1999)".
				if (showAlbum || showArtist || showYear) {
					desc += " (";

					if (showAlbum) {
						desc += album;

						if (showArtist)
							desc += ", " + artist;

						if (showYear)
							desc += ", " + year;
					} else if (showArtist) {
						desc += artist;

						if (showYear)
							desc += ", " + year;
					} else if (showYear) {
						desc += year;
					}

					desc += ")";
				}

				if (item.showsUrl()) {
					if (desc.length() > 0)
						desc += " ";

					desc += item.uri;
				}
			}
		}

		// Only a non-empty description is wrapped, so callers can test for "" to pick their
		// fallback text.
		if (desc.length() > 0)
			desc = getString(R.string.listening_to, desc);

		return desc;
	}

	/**
	 * Records the waiting change, then ensures storage permission. If it is missing, the method
	 * explains why and asks, or asks directly, using the sound type as the request code. If it is
	 * already granted, the sound is set at once and the waiting change cleared.
	 */
	private void prepareSoundPermission(int soundType, int position) {
		pendingPermissionType = soundType;
		pendingPermissionPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored type, which equals soundType at this point,
									// so onRequestPermissionsResult can map the code back.
									ActivityCompat.requestPermissions(Audio233811.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionPosition = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			switch (soundType) {
			case RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Records the waiting change and, after the user confirms, opens the system screen that
	 * manages write-settings access for this app's package. The result arrives in onActivityResult
	 * under REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void prepareWriteSettingsPermission(int soundType, int position) {
		pendingPermissionType = soundType;
		pendingPermissionPosition = position;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				});
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Both buttons share one listener, which tells them apart through its which argument.
	 * Cancelling the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
	 * stores the mode and shows the message if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist playlistInService = audioService != null ?
				audioService.getPlaylist() : null;

		if (playlistInService != null) {
			playlistInService.shuffleMode = mode;

			// The service's playlist is shuffled on its own only when hasSameOrder reports that
			// its order differs from the local list just shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Don't shuffle the service playlist again if it already has the same order.
				boolean sameList = playlist != null ?
						playlistInService.hasSameOrder(playlist) : false;

				if (!sameList)
					playlistInService.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Update shuffle mode preference so the playlist service can access it.
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the stored mode is already on disk when the
				// playlist manager next reads it.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, redraws the indicator, stores the mode
	 * name and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		// Update repeat mode preference so the playlist service can access it.
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * is valid, that the track is not a live stream and, for ringtones, that the device has a
	 * phone. Each failure shows its own toast. On success SetRingtoneService receives the item,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the display name of a RingtoneManager type. Only the three types used by setAsSound
	 * are accepted; any other throws.
	 */
	private String getSoundTypeName(int type) {
		String text;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			text = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			text = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			text = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return text;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dimmer accent tint, and SHUFFLE keeps the current
	 * icon but tints it with the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF uses the accent tint, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat icon, both
	 * in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				// This call replaces the filter set just above, so the final tint is primaryColor.
				imageView.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads the stored enum name, with SEQUENTIAL as the default. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw. The in-memory fallbacks apply only if no
	 * preferences object was returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.
					getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			// Try to get it from memory objects.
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
	 * Same pattern as getShuffleMode, with OFF as the default and fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(
					preferences.getString(KEY_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			// Try to get it from memory objects.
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
	 * The playlist goes to the manager through its static setter, which must run before the SAVE
	 * intent so the service finds it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.action.SAVE",
				null, this, Audio233811_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio233811_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
	 * acts on either.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.action.LOAD", null,
				this, Audio233811_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Places a freshly built playlist carrying the stored modes as the manager's current playlist,
	 * then asks the manager to expand it from the four resource arrays and save the result. The
	 * animation started here stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING or in onStop.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio233811_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = PLAYLIST_REF;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio233811_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio233811_track_files);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio233811_track_titles);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio233811_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio233811_track_types);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Both time setters look their view up lazily and keep it for later calls.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves the local current index first, then takes the item from the adapter, so an index
	 * outside the adapter plays nothing. Playback is requested only when a service reference
	 * exists.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ?
				(AudioItem)adapter.getItem(index) : null;

		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
			startService(intent);

			// Force the title view to be looked up again.
			titleView = null;

			// If the reference exists but the binding was lost, it binds again with the same play
			// intent; otherwise the controls are redrawn now.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. It is enabled only while
	 * the service holds this playlist, and a track present sets its range to the duration and
	 * starts the one-second updater when playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Force title update.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int seconds = audioService.getPosition();

					// A position or duration of -1 is shown as 0:00, with the bar at 0.
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.format(seconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTime(TIMEZERO);
					}

					seconds = audioService.getDuration();

					if (seconds != -1)
						setTotalTime(TimeFormatter.format(seconds));
					else
						setTotalTime(TIMEZERO);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service still holds this playlist.
				// Programmatic updates from progressUpdater arrive with fromUser false and are
				// ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlayingPlaylist())
									audioService.seekTo(progress);

								setCurrentTime(TimeFormatter.format(progress));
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

				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows pause and hides play when tracking is true and the service holds this playlist; any
	 * other case shows play and hides pause.
	 */
	private void updatePlayControls(boolean tracking) {
		boolean enable = tracking && isServicePlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (enable)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (enable)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Tests only that the service's playlist is the same as the activity's, whatever the playback
	 * state.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTrackTitle(String title) {
		// Stored so the title survives recreation through the bundle and so the Stopped and
		// NOW_PLAYING_TEXT handlers can compare against it.
		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, which the adapter may report for a row without a position, are
		// ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the position and its group id the action number used by
	 * onContextItemSelected. The track-info entry appears only when the item exists, and the
	 * ringtone entry also needs a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Stores the first fully visible row. When none is fully visible, -1 is stored as 0,
			// so refreshList scrolls to the top.
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisiblePos == -1)
				firstVisiblePos = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstVisiblePos);

					if (playlist != null) {
						// The state name and current index are written only when a playlist
						// exists.
						editor.putString(KEY_STATE, playlist.playbackState.name());
						editor.putInt(KEY_POSITION, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll row.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio233811));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				int position = preferences.getInt(KEY_LIST_INDEX, 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(position);
			}

			if (pendingRefresh && playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// A pending refresh starts track 0 when the service is stopped, or paused on a
				// different playlist; it is cleared in any case once the service and playlist
				// exist.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(0);

				pendingRefresh = false;
			}
		}
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so it reports true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ?
				Settings.System.canWrite(this) : true;
	}

	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One Toast is reused, so a new message replaces the one shown instead of queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A defined vibrant color becomes the control strip background. The title text color, or
	 * UNDEFINED_COLOR, goes to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int titleText) {
		if (vibrant != UNDEFINED_COLOR) {
			toolbarColor = vibrant;
			LinearLayout controlsLayout =
					(LinearLayout)findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleText);
	}

	private void applyToolbarTheme(int titleText) {
		// With no color given, the primary color comes from the toolbar theme's text color. If the
		// theme attribute is missing, the previous primaryColor stays.
		if (titleText == UNDEFINED_COLOR) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = titleText;
		}

		// The accent starts equal to the primary color and becomes the theme's secondary text
		// color when a toolbar theme exists.
		accentColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(
					this, toolbarTheme), primaryColor);
		}

		// Transport buttons and time texts get the primary color, and the two indicators the
		// accent. updateShuffleIndicator and updateRepeatIndicator may then retint the indicators
		// for the active mode.
		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * Clears the task and pending item first, so a later recreation does not restart the fetch.
	 * The dialog swap is posted to the handler, so it runs after the caller's callback has
	 * returned. A failed fetch (null info) only removes the progress dialog and shows a toast.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult trackInfo) {
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(trackInfo == null ? new Audio233811TrackInfoErrorRunnable(this) : new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					// Empty info is detected by identity with TrackResult.empty(). Both null and
					// the empty instance take the "bad track info" branch.
					if (trackInfo != null && trackInfo != TrackResult.empty()) {
						String separator = System.getProperty("line.separator");

						// A non-empty song title goes under the item title after two line
						// separators: "Radio" and "Tune" give "Radio", a blank line, then "Tune".
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// online non-zero reads as online. The block then lists current and unique
						// listeners, peak, maximum and bitrate on separate lines, and is kept only
						// for live items.
						String shoutcast = trackInfo.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcast += separator;
						shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = item.source.isLive() ? shoutcast : "";
					} else {
						// Bad track info.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are a remote file's tags (blank for a stream). The
					// scroll position restarts at the top.
					trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
					trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
					trackInfoYear = trackInfo != null ? trackInfo.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Null is never new; otherwise true unless the value equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Acts on service broadcasts only while the service holds this playlist, so broadcasts about
	 * another screen's playlist leave this one unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isServicePlayingPlaylist()) {
				if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);

					// The state extra must name a PlaybackState constant; valueOf throws for
					// anything else.
					switch (AudioService.PlaybackState.valueOf(stateName)) {

					// Preparing shows the pause button, stops blinking and resets the time to 0:00
					// before the track starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayControls(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime(TIMEZERO);
						break;

					// Playing goes through updateSeekBar, which sets the new duration and restarts
					// the one-second updater.
					case Playing:
						updateSeekBar();

						updatePlayControls(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and starts blinking the current time.
					case Paused:
						updatePlayControls(false);

						if (blinker != null)
							blinker.start();

						break;

					// Stopped resets the bar and time, stops blinking and blanks the title unless
					// it already shows the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime(TIMEZERO);
						updatePlayControls(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					default:
						break;
					}

					// The list is redrawn after every state change so rows can show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String titleText = intent.
							getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");

					// Empty text shows no_track. Non-empty text is blanked while the service is
					// stopped and the title is not no_track, so a stopped player does not show
					// stale text.
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getPlaybackState() ==
										AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(
										getString(R.string.no_track))) {
							titleText = "";
						}
					}

					setTrackTitle(titleText);
				} else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {
					;
				} else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a null message is ignored.
					String message = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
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

	/**
	 * Applies playlist manager results. Loaded or expanded playlists become the activity's
	 * playlist with the stored modes, are synced into the service and shown, and a failed load
	 * starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list against the old playlist. A service with no playlist counts as the same.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistReceived = Audio233811_PlaylistManager.getCurrentPlaylist();

				if (playlistReceived != null) {
					playlist = playlistReceived;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs after the field is assigned, so syncPlaylist sees the new playlist both
					// as its argument and in the field.
					syncPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved back; the expanded branch skips this because the
					// EXPAND intent already asked for a save.
					savePlaylist();

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isServicePlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt by expansion.
				refreshPlaylist();
			} else if ("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistReceived = Audio233811_PlaylistManager.getCurrentPlaylist();

				if (playlistReceived != null) {
					playlist = playlistReceived;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// The animation stops whether or not a playlist was received.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, stopping the refresh animation. A status
				// name that is not a PlaylistStatus constant makes valueOf throw.
				String statusStr = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");

				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}

		// Keeps the service's current track and state when it receives the new playlist.
		private void syncPlaylist(Playlist newPlaylist) {
			// If the service has no playlist, the new one is handed over at once. Otherwise its
			// playback state is copied across first and, when needed, its current index is matched
			// to the service's track.
			if (audioService != null && newPlaylist != null) {
				Playlist playlistInService = audioService.getPlaylist();

				if (playlistInService != null) {
					// A service list that matches keeps its place and only the state is copied. A
					// non-matching list that is also not isSamePlaylist returns early, leaving the
					// service unchanged.
					if (!playlistInService.matches((Object)playlist)) {
						if (!playlistInService.isSamePlaylist(newPlaylist))
							return;

						int toPos = playlistInService.getCurrentIndex();

						// The service's current index is kept when its item is the service's
						// current item. Otherwise the new list is searched by item, then by URI;
						// for example, an item found at 5 becomes index 5, and -1 leaves the index
						// alone.
						if (toPos == -1 || !AudioItem.areSame(playlistInService.getItem(toPos),
								audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();

							if (item != null) {
								toPos = newPlaylist.indexOf(item);

								if (toPos == -1)
									toPos = newPlaylist.indexOfUri(item.uri);
							} else {
								toPos = -1;
							}
						}

						if (newPlaylist.isValidIndex(toPos)) {
							newPlaylist.setCurrentIndex(toPos);
						}
					}

					newPlaylist.playbackState = audioService.getPlaybackState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.trackIndex = 0;
			}
		}
	}

	/**
	 * Both ringtone-service broadcasts are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist on a background thread and returns whether the
	 * list needs redrawing. The activity field must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio233811 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean updateUi = false;

			// Does nothing unless both the playlist and the cache service are present.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// When the service holds another playlist, tracks are compared against an
					// empty item.
					AudioItem currentItem = sameList ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A record marked cached is reset to not cached when caching is
								// disabled, the URI is empty or the cached file no longer exists.
								if (cacheItem.cached) {
									boolean isCached = cacheEnabled && activity.cacheService !=
											null && uri != null && uri.length() > 0 &&
											new File(activity.cacheService.getValue(uri)).exists();

									if (!isCached) {
										activity.cacheService.putBoolean(uri, false);
										updateUi = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, queued, downloadable, non-live items are
								// downloaded now without autoplay.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.downloadAudio(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// Only the service's current track may be playing.
									if (!sameList || !isCurrentTrack) {
										// A PLAYING or STREAMING mark on any track other than the
										// service's current one in this playlist is reset to
										// STOPPED.
										activity.cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
										updateUi = true;
									}
								}
							}

							// The current track's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (sameList && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putItem(uri,
												CacheItem.CacheState.STREAMING);
										updateUi = true;
									} else {
										activity.cacheService.putItem(uri,
												CacheItem.CacheState.PLAYING);
										updateUi = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.putItem(uri,
											CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached-file check runs.
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.cached) {
									boolean isCached = cacheEnabled && activity.cacheService !=
											null && uri != null && uri.length() > 0 &&
											new File(activity.cacheService.getValue(uri)).exists();

									if (!isCached) {
										activity.cacheService.putBoolean(uri, false);
										updateUi = true;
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

			return new Boolean(updateUi);
		}

		@Override
		protected final void onPostExecute(Object data) {
			Boolean updateUi = (Boolean)data;

			// A cancelled task leaves the list as it is.
			if (!isCancelled() && updateUi && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * With a menu item present the animation starts now and the flag is cleared; otherwise the
	 * flag is set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the action view if the item exists and always clears the pending flag.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshAnimating = false;
	}
}
