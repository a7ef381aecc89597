/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * hands it to a bound AudioService for playback, while broadcast receivers push service, playlist
 * manager and ringtone events back into the seek bar, time labels, title and play/pause buttons.
 * onStart binds the service and registers the receivers, onStop may save an expandable playlist
 * and then unbinds and unregisters, and onServiceConnected reconciles the activity's playlist with
 * the service's. Shuffle and repeat modes live in a named SharedPreferences file that the getters
 * read back. Context-menu commands carry the track index as the menu item id, and setting a system
 * sound can pass through the WRITE_SETTINGS screen and a storage permission request, with
 * pendingRequestCode and pendingItemIndex carrying the request across. Track info is fetched by a
 * background task chosen from the item's type and shown through two managed dialogs.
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
 * The activity is its own PlaylistAdapter click and context-menu listener, so setupTrackList
 * passes this for both; View.OnClickListener covers the transport, shuffle and repeat buttons
 * wired in onCreate.
 */
public class Audio233785 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Keys in the activity's getPreferences file: saveListPosition writes the first fully visible
	 * row, the playback state name and the current index, and setupTrackList reads
	 * TRACK_LIST_INDEX back to restore the scroll position.
	 */
	private static final String TRACK_LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * Keys in the shared "AudioActivity" preferences file; the stored values are enum constant
	 * names, so getRepeatMode and getShuffleMode turn them back with valueOf.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * The group id picks the action in onContextItemSelected while the item id carries the track
	 * index; onCreateTrackContextMenu in this class adds items only in the TRACK_INFO, RINGTONE,
	 * NOTIFICATION, ALARM and SHARE groups.
	 */
	private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
	private static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXTMENU_GROUP_ALARM = 3;
	private static final int CONTEXTMENU_GROUP_SHARE = 4;
	private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXTMENU_GROUP_DOWNLOAD_DEFERRED = 11;
	private static final int CONTEXTMENU_GROUP_DOWNLOAD_ONLY = 12;
	private static final int CONTEXTMENU_GROUP_DELETE_ALL = 13;
	private static final int CONTEXTMENU_GROUP_PLAY = 14;
	private static final int CONTEXTMENU_GROUP_PLAY_NEXT = 15;
	private static final int CONTEXTMENU_GROUP_CONTINUE = 16;
	private static final int CONTEXTMENU_GROUP_PAUSE = 17;
	private static final int CONTEXTMENU_GROUP_RESTART = 18;
	private static final int CONTEXTMENU_GROUP_DELETE = 19;

	/**
	 * Ids for managed dialogs: onCreateDialog builds each once, onPrepareDialog fills it before
	 * every show, and removeDialog discards the progress dialog so it is not restored later.
	 */
	private final static int DIALOG_ID_SHOW_TRACK_INFO = 2;
	private final static int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * The three sound codes serve both as runtime permission request codes and as selectors in
	 * setAsSoundWithPermission and onRequestPermissionsResult; REQ_CODE_PERMISSION_WRITE_SETTINGS
	 * is kept apart from them and is matched only in onActivityResult.
	 */
	private static final int REQ_CODE_PERMISSION_SET_SOUND_RINGTONE = 1;
	private static final int REQ_CODE_PERMISSION_SET_SOUND_NOTIFICATION = 2;
	private static final int REQ_CODE_PERMISSION_SET_SOUND_ALARM = 3;
	private static final int REQ_CODE_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the title text,
	 * pending spinner and refresh action survive recreation.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_BAR_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static boolean showToastsAndDialogs = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * use here.
	 */
	private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

	/**
	 * Decides whether onStop saves the playlist file and whether onRestart reloads or re-expands
	 * it; it comes from Playlist.isExpandable or from the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected or setupTrackList starts track 0 and clears it, so
	 * the start happens once; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set when the framework asks for a retained instance on a configuration change, and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;

	//
	// Track Info
	//

	boolean showingTrackInfo;

	// Saved track info, shown in the track info dialog.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The audio item whose track info is being fetched.
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch, if any; cancelling the progress dialog and onDestroy cancel it,
	 * and showTrackInfo and the error task clear it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * hasNewHtml compares a live item's URI with this value, and a match skips the network fetch
	 * in favour of empty info. TrackInfoReceiver.onError writes it, and volatile makes a write
	 * from another thread visible to the next read.
	 */
	volatile String lastBad7Html;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info scroll view: read live in onSaveInstanceState, restored in
	 * onCreate, reset to 0 for fresh info, and applied by onPrepareDialog through a posted
	 * scrollTo.
	 */
	int trackInfoScrollY;

	//
	// UI
	//

	// Which type of player are we using?
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast is kept and reused by showToast, so quick repeated mode changes replace the text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Passed to AppLabel.get to build the fallback share text when no track description can be
	 * made.
	 */
	int shareLabelId = -1;
	/**
	 * Last text given to setTrackTitleText, saved across recreation. Several places compare it
	 * with the no_track string to leave that text in place rather than blanking the title.
	 */
	private String statusText;
	/**
	 * Both starting values are replaced in applyToolbarColors, which onCreate calls last;
	 * updateShuffleIcon and updateRepeatIcon tint the mode icons with them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Track requests so we can continue menu commands that require permissions after returning from the permissions dialogs.
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	//
	// Audio Service
	//

	// True if we're bound to the playback service, false otherwise.
	private boolean serviceBound = false;

	/**
	 * True from the bindService call until onStop. With serviceBound it stops onStart from binding
	 * twice, and tells onStop to unbind even when the connection has not arrived yet.
	 */
	private boolean serviceStartPending = false;

	// Reference to the service.
	private AudioService audioService;

	/**
	 * Non-null only while registered; onStop unregisters and nulls it so the next onStart
	 * registers a fresh one.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	//
	// Ringtone
	//

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Read in onCreateOptionsMenu: true keeps the share action with its icon, false removes it
	 * from the menu.
	 */
	private boolean shareMenuVisible = true;

	private SetRingtoneReceiver setRingtoneReceiver;

	//
	// Playlist and Playlist Manager
	//

	// The playlist.
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Track list GUI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	//
	// Action Bar
	//

	// We need to access the refresh action to start and stop the progress display.
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady; // If we tried to start the refresh UI before the action bar was ready.
	/**
	 * Whether the options menu keeps the refresh action; true whenever the playlist is expandable,
	 * and saved in the bundle so a recreated activity keeps it while the manager works.
	 */
	private boolean needRefreshAction;

	private CacheStore loadTask;

	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
	 */
	private CacheStatusTask cacheStatusTask;

	private int toolbarColor;

	//
	// Detect Rotation
	//

	private int lastRotation = -1;

	//
	// Cache support
	//

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Flipped on every blink tick; stopBlinking forces the time label visible again whatever phase
	 * the blink was in.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so it posts to the thread whose Looper built it; showTrackInfo
	 * and onPrepareDialog use it to move dialog work onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect the UI is refreshed first, then the playlists are reconciled: an empty service
	 * receives ours, a matching one replaces ours so both sides share one object, and a service
	 * playing some other list is left alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Synchronize our playlist with the one in the audio service.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist takes ours without autoplay, so binding
				// alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					// Make sure the adapter uses the same playlist we have.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending refresh needs both the playlist and the service, so this is the other
				// place besides setupTrackList that can run it.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Icons are redrawn from the stored modes once the service is reachable.
			updateShuffleAndRepeat();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; on connect it asks for this activity's cache file by name,
	 * and on disconnect it drops loadTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.requestCache("Audio233785_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;

			loadTask = null;
		}
	};

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// A null label skips the tick without flipping blinkOn; otherwise two ticks make
				// one hidden-then-shown cycle.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Update the timer during playback.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {

				if (seekBar != null) {
					// A position of -1 means the service has none; the label then shows 0:00
					// rather than a formatted -1.
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// Start over again if still playing
					if (audioService.isPlaying()) {
						// The loop re-posts on seekBar only while playing, so it ends by itself on
						// pause or stop; onStop nulls seekBar, which also ends it because the null
						// check skips the re-post.
						seekBar.postDelayed(progressUpdater, 1000L); // ms
					}
				}
			}
		}
	};

	//
	// Listener/callback for receiving updates from AudioService.
	//

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Ignore broadcasts for a different playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
				intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of an AudioService.PlaybackState
				// constant; Enum.valueOf throws on any other string, null included.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);

				switch (playbackState) {
					// A new track is being prepared: show its title, show the pause button, and
					// restart the time at 0:00 without blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// seekBar is null after onStop or before refreshPlaybackUi has run, so it
						// is looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopBlinking();

						// The title is blanked only when it shows something other than the
						// no_track text, so that placeholder stays visible.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							// Clear the title until the new metadata arrives.
							setTrackTitleText("");
						}
						break;

					// refreshPlaybackUi sets the bar's maximum and position from the service and
					// restarts the once-a-second progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;

					// Paused keeps the position on screen and blinks the current time until
					// playback resumes or stops.
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Update the indicators on the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text becomes the no_track string so the title is
				// never left blank by this broadcast.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, incoming text is blanked unless the title shows no_track,
					// matching the Stopped case above that clears the title until new metadata
					// arrives.
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}

				setTrackTitleText(nowPlayingText);

			} else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
				if (statusMessage != null) {
					setTrackTitleText(statusMessage);
				}
			}
		}
	}

	//
	// Callback for menu to set ringtone/notification/alarm
	//

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//
	// Callback/listener for playlist manager.
	//

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The modes come from preferences and are stamped onto the loaded playlist, so a file
			// saved with other modes follows the user's current choice.
			if ("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True if the service has no playlist or already uses this one.
				boolean isSwappingPlaylists = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio233785_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Done before setupTrackList so the playlist already carries the service's
					// current index when the adapter draws it.
					assignPlaylistTracksToServiceAndPreservePlaylistIndex(playlist);

					setupTrackList();

					updateShuffleAndRepeat();

					// Save the playlist away to the playlist file
					savePlaylistFile();

					// isSwappingPlaylists was computed against the previous playlist, before the
					// assignment above, so the service takes the new list only when it had none or
					// was using the old one.
					if (isSwappingPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					refreshPlaybackUi();

					// A freshly loaded list that the service is paused on resumes the blinking
					// time.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the resource arrays
				// through expandPlaylist.
				expandPlaylist();
			} else if ("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// True if the service has no playlist or already uses this one.
				boolean isSwappingPlaylists = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio233785_PlaylistManager.getPlaylist();

				if (expandedPlaylist != null) {
					// Same steps as a load, except no save here: expandPlaylist asks the manager
					// to save after expanding.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					assignPlaylistTracksToServiceAndPreservePlaylistIndex(playlist);

					setupTrackList();

					updateShuffleAndRepeat();

					if (isSwappingPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// The refresh spinner stops whether or not an expanded playlist was available.
				hideRefreshItem();

			} else if ("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusName = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null) {
					// The status extra must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING acts, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//
	// ContextMenu callback
	//

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int selectedItem) {
		// Every item uses selectedItem as its item id, which onContextItemSelected reads back as
		// the track index; with no playlist or an invalid index the menu stays empty.
		if (playlist == null) {
			return;
		}

		if (playlist.isValidIndex(selectedItem)) {

			AudioItem audioItem = playlist.getItem(selectedItem);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXTMENU_GROUP_TRACK_INFO, selectedItem, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone also needs telephony, so the item is left out on devices that report no
			// phone type.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXTMENU_GROUP_RINGTONE, selectedItem, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXTMENU_GROUP_NOTIFICATION, selectedItem, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXTMENU_GROUP_ALARM, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXTMENU_GROUP_SHARE, selectedItem, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The pause button shows only when menu is true and the service plays this playlist; in every
	 * other case play shows. Both buttons are found lazily in case onCreate ran before the
	 * controls were inflated.
	 */
	private void updatePlayPauseVisibility(boolean menu) {

		boolean control = menu && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (control) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (control) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * AudioServiceReceiver ignores all broadcasts while this is false, and the seek bar stays
	 * disabled.
	 */
	private boolean isPlayingThisPlaylist() {
		// True if the service is bound and is using this activity's playlist.
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned without
	 * checking.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE returns
	 * false, which hides the ringtone item and blocks setting one.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The label is forced visible because the blink may have stopped while it was hidden; nothing
	 * happens until the time view has been found.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * A URI counts as cached only when the cache service is bound, the URI is non-empty and the
	 * file path it maps to exists on disk.
	 */
	private boolean hasCachedFile(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getValue(uri)).exists();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps run in order: inflate the controls and wire listeners, restore saved state, pick
		// how to obtain the playlist, then apply colours.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio233785_activity_title);

		// Load the music controls layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout file instead of a
			// replacement id.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean haveTrackInfoState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// Track info state counts as present when a fetch was pending or the dialog was
			// showing; either one lifts the age limit on the saved playlist below.
			haveTrackInfoState = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_BAR_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// A refresh never carries over from a previous instance.
		refreshPending = false;

		// Initialize the playlist.
		if (Audio233785_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager is already busy, so no new load or expand is started; only a fresh start
			// has to work out the expandable flags, since otherwise the bundle already held them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio233785_track_types, R.array.Audio233785_track_files);
			}
			// The spinner is shown only while expanding, not while merely loading.
			if (Audio233785_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {

			// Either expand the playlist or load it from the saved file.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233785_track_types, R.array.Audio233785_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist regardless of its age if track info state was saved.
				long maxAge = ((showingTrackInfo) || (haveTrackInfoState)) ? 0L : (24 * 60 * 60 * 1000);
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; the value reaches the manager as
				// MAX_AGE_MILLISECS.
				loadPlaylistFile(maxAge);
			} else {

				// A playlist that cannot be expanded is built at once from the resource arrays and
				// shown directly, without a round trip through the playlist manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// The same storage key as in expandPlaylist, so both builders identify the same
				// playlist.
				playlistExpander.storageKey = "Audio233785/playlist_715704_674155_233785";
				Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Audio233785_track_files, R.array.Audio233785_track_titles, R.array.Audio233785_track_descriptions, R.array.Audio233785_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				playlist = trackExpander.build();
				setupTrackList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarColors to take the icon colour from the toolbar theme, before any
		// toolbar swatch is ready.
		applyToolbarColors(-1);
	}

	/**
	 * Hand the playlist to the playback service, keeping the service's current track if the playlists match.
	 */
	private void assignPlaylistTracksToServiceAndPreservePlaylistIndex(Playlist newPlaylist) {
		// A service with no playlist takes newPlaylist as it is. One that matches the current
		// playlist keeps newPlaylist's index but copies the playback state. One that is the same
		// playlist without matching has its current track mapped into newPlaylist, and any other
		// list stays in the service.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's index while the new list holds the track the service is on
					// at it. Otherwise look that item up in the new list, first as an item and then
					// by URI. With no current item the index becomes -1.
					int index = servicePlaylist.getCurrentIndex();
					// For example, with the service on index 3 playing X: if
					// newPlaylist.getItem(3) is X the index stays 3; if X now sits at 5 the lookup
					// gives 5; if neither item nor URI is found it ends as -1.
					if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// -1 fails isValidIndex, so newPlaylist then keeps whatever current index it
					// already had.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a playlist, so the rows
				// show playing or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share and refresh actions are kept or removed per instance, so the menu is rebuilt
		// from these flags each time it is created.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A refresh started before the menu existed set startProgressWhenReady, and the spinner is
		// started now that the menu item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display, so the checked submenu items always reflect the stored modes
		// even when the buttons changed them.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Construct a suitable track description for the provided audio item.
	 *
	 * @param item The item.
	 * @return Description string.
	 */
	private String describeTrack(AudioItem item) {
		// For example, title "Song" with artist "Band" gives "Song (Band)", and with album "LP" as
		// well, "Song (LP, Band)". A web link adds a space and its URI. With no title the URI
		// alone is used. A non-empty result is passed through listening_to; an empty one is returned.
		String description = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				description = item.title;
				// Year goes last: album, artist and year give "Song (LP, Band, 1999)", artist and
				// year "Song (Band, 1999)", and year alone "Song (1999)".
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += (album);
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (item.showsUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				description = item.uri;
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs call this once per id until removeDialog; the content is filled in
		// onPrepareDialog, which runs before every show.
		switch (id) {
			case DIALOG_ID_SHOW_TRACK_INFO:

				// The view is kept so onPrepareDialog can fill its fields and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)

						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Clearing the flag stops onPrepareDialog refilling the views and
								// stops onSaveInstanceState recording a scroll offset.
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

			case DIALOG_ID_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the fetch and removes the dialog, so a later request
						// builds a fresh one and its result never reaches showTrackInfo through
						// this task.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here fall through to the superclass after the switch.
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.stop:
				if (audioService != null) {
					// Playback commands go to the service as started intents; the target class is
					// taken from the bound instance.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			case R.id.share:
				String description = "";
				// Prefer the service's now-playing text, adding the URI for web links. Otherwise
				// describe the current list item. The last fallback formats listening_to with the
				// AppLabel result.
				if ((audioService != null) && (audioService.hasTrack())) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as if it were a track.
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
						description = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.showsUrl()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					description = describeTrack(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);

				handled = true;
				break;

			// The scroll position is saved first so setupTrackList can scroll back to it once the
			// expanded list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The shuffle items leave handled false, so the superclass also receives them after
			// the mode is applied.
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Each repeat item acts and counts as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// This shows the no_current_track toast whatever the playback state.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// The item id carries the track index set in onCreateTrackContextMenu, and the group id selects
		// the action.
		final int index = item.getItemId();
		// An id of -1 carries no track index, so the superclass handles it.
		if (index != -1) {

			switch (item.getGroupId()) {
				// Only the pending item is set and the progress dialog shown; onPrepareDialog for
				// that dialog then starts the right fetch.
				case CONTEXTMENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.source.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;

				case CONTEXTMENU_GROUP_RINGTONE:
					// The WRITE_SETTINGS grant is checked first; the storage permission check
					// follows in setAsSoundWithPermission, either now or after returning from the
					// settings screen.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(REQ_CODE_PERMISSION_SET_SOUND_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQ_CODE_PERMISSION_SET_SOUND_RINGTONE, index);
						}
					}
					handled = true;
					break;

				// With no bound cache service an intent starts it instead; the intent's AUTOPLAY
				// extra carries the same true as the last downloadAudio argument, and
				// DOWNLOAD_ONLY below passes false in both places.
				case CONTEXTMENU_GROUP_DOWNLOAD_DEFERRED:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;

				case CONTEXTMENU_GROUP_DOWNLOAD_ONLY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// Acts only with a bound cache service, cancelling the selected item's download.
				case CONTEXTMENU_GROUP_DELETE_ALL:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;

				// PLAY and PLAY_NEXT both start the selected track at once through playTrackAt.
				case CONTEXTMENU_GROUP_PLAY:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case CONTEXTMENU_GROUP_PLAY_NEXT:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case CONTEXTMENU_GROUP_CONTINUE:
					// Acts only when the service is on this playlist and the selected row is its
					// current track.
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					handled = true;
					break;

				case CONTEXTMENU_GROUP_PAUSE:
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					handled = true;
					break;

				case CONTEXTMENU_GROUP_RESTART:
					// The current track is also sought to 0 in the service; in both branches 0 is
					// stored under the track's URI in the cache service. restarted records whether
					// anything changed so the list is redrawn only then.
					if ((audioService != null) && (playlist != null)) {
						boolean restarted;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.getUri(index), 0);
							}
							restarted = true;
						} else if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(index), 0);
							restarted = true;
						} else {
							restarted = false;
						}
						if (restarted) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				case CONTEXTMENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteAudio(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case CONTEXTMENU_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(REQ_CODE_PERMISSION_SET_SOUND_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(REQ_CODE_PERMISSION_SET_SOUND_NOTIFICATION, index);
						}
					}
					handled = true;
					break;

				case CONTEXTMENU_GROUP_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(REQ_CODE_PERMISSION_SET_SOUND_ALARM, index);
						} else {
							requestWriteSettingsPermission(REQ_CODE_PERMISSION_SET_SOUND_ALARM, index);
						}
					}
					handled = true;
					break;

				// The share text comes from describeTrack, with the listening_to and AppLabel
				// fallback when the item yields no description.
				case CONTEXTMENU_GROUP_SHARE: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String description = describeTrack(audioItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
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
					handled = true;
					break;
				}

				default:
					// Unknown groups return the superclass result directly, bypassing handled.
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the WRITE_SETTINGS screen: the outcome is read from canWriteSettings rather
		// than resultCode, and a saved request resumes with the storage permission step.
		if (requestCode == REQ_CODE_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				// Stop doing whatever it was we were trying to do.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		// Save the request so it can continue after returning from the settings screen.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// A package URI opens this app's own page of the write-settings
								// screen.
								intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
								startActivityForResult(intent, REQ_CODE_PERMISSION_WRITE_SETTINGS);
								break;

							// default shares the negative branch, so any button other than OK
							// drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								// Stop doing whatever it was we were trying to do.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},

				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Stop doing whatever it was we were trying to do.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The item comes from pendingItemIndex, which setAsSoundWithPermission stored before
		// requesting. An empty grantResults, as on an interrupted request, does nothing, and the
		// pending state is cleared after every result.
		switch (requestCode) {
			case REQ_CODE_PERMISSION_SET_SOUND_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQ_CODE_PERMISSION_SET_SOUND_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQ_CODE_PERMISSION_SET_SOUND_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void setAsSoundWithPermission(final int requestCode, final int index) {
		// The request is stored before anything else so every path, including a later permission
		// result, can find the item index. Three paths follow: a rationale dialog, a direct
		// request, or an immediate set when the permission is already held.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio233785.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									default:
									case DialogInterface.BUTTON_NEGATIVE:
										// Stop doing whatever it was we were trying to do.
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Stop doing whatever it was we were trying to do.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQ_CODE_PERMISSION_SET_SOUND_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQ_CODE_PERMISSION_SET_SOUND_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQ_CODE_PERMISSION_SET_SOUND_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Ask the ringtone service to set the given track as a ringtone, notification or alarm sound.
	 */
	private void setAsSound(int index, int soundType) {
		// Checks run in order, each ending with a toast on failure: external storage mounted,
		// playlist present, valid index, not a live stream, and telephony when a ringtone is asked
		// for.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The item, the playlist folder and the RingtoneManager type go to
						// SetRingtoneService, whose result comes back through SetRingtoneReceiver.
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

	private String getSoundTypeName(int soundType) {
		// Callers here pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		String name;
		switch (soundType) {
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
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist and starts at the playlist's current
					// index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the list's current index and redraw the rows.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
				// new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:

						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		// Both the activity's playlist and the service's are updated. When they are one object,
		// after onServiceConnected adopted it, hasSameOrder is true and the list is not shuffled a
		// second time.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save shuffle mode for when the service starts up.
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.commit();
			}
		}

		// Tell the user what it did.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through setRepeatMode and the local playlist through its
		// field; either may be missing without affecting the other.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Save the value so it is available for when the screen rotates or when the service starts up.
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Tell the user what it did.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Respond to clicks on tracks in the list.
	 */
	@Override
	public void onTrackClick(int index) {

		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Make the given track current and ask the service to play it.
	 */
	private void playTrackAt(int index) {
		// The index is set on the playlist even if no adapter or service is available, so the list
		// still shows the selection.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter; with no adapter or no item at that index nothing is
		// sent to the service.
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling titleView makes refreshPlaybackUi, which only writes the title when
			// titleView is null, show the new track's now-playing text.
			titleView = null;
			// If not yet bound, the play intent is also used to bind, and serviceStartPending
			// stops onStart from binding again.
			if (!serviceBound) {
				serviceStartPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * @return Event name to log.
	 */
	private static String getEventName() {
		// toLowerCase gives "audio", so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Save our current list location in SharedPreferences.
	 */
	private void saveListPosition() {
		// Save the first visible item so we can restore the scroll position when we re-create the view.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, and is stored as 0.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt(TRACK_LIST_INDEX, firstVisible);

					if (playlist != null) {
						// Save the current track and the state.
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}

			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// The same preferences file and key that applyShuffleMode writes; a missing entry reads as
		// SEQUENTIAL.
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPref.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Fall back to the playlist, then the service, then the default value.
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			// The same file and key that applyRepeatMode writes; a missing entry reads as OFF.
			repeatMode = Playlist.RepeatMode.valueOf(sharedPref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		// Fall back to the playlist, then the service, then the default value.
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233785_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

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
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Track info state is saved so a recreated activity can reopen the dialog with the same
		// content and scroll offset.
		super.onSaveInstanceState(state);

		if (pendingTrackInfoItem != null) {
			state.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		state.putString(LAST_BAD_HTML, lastBad7Html);

		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The offset is read from the live view only while the dialog shows; otherwise the key is
		// not written and onCreate falls back to 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(START_PROGRESS_WHEN_ACTION_BAR_READY, startProgressWhenReady);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		// The player type is read again on every start in case preferences changed while stopped.
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to the playback service.
		if (!serviceBound && !serviceStartPending) {
			serviceStartPending = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE
			// extra go along in the bind intent.
			Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks register each receiver once per start and stop pair.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");

			// Adding CATEGORY_DEFAULT does not narrow the match: broadcasts without categories
			// still pass, since only categories the intent carries must appear in the filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// If the service has not connected yet this disables the seek bar; onServiceConnected
		// refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, since an expansion
		// saves its own result.
		if (playlistExpandable && !Audio233785_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// onServiceConnected starts the blink again after the next bind if still paused.
		stopBlinking();

		// The connection is unbound even while still pending, because bindService registered it as
		// soon as it was called.
		if (serviceBound || serviceStartPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartPending = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views found lazily are dropped so the next start and refresh look them up again.
		titleView = null;
		seekBar = null;

		hideRefreshItem();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position is saved on every pause, so leaving the screen by any route keeps
		// it.
		saveListPosition();

		retainingInstance = false;
	}

	private void hideRefreshItem() {
		// Collapsing the action view stops the spinner, and clearing startProgressWhenReady
		// cancels any deferred start.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void showRefreshItem() {
		// Without a menu item yet the request is remembered, and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true; // Start the progress display once the menu is ready.
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps whatever drawable is set and only changes the tint; the other modes
			// reset the drawable with the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one drawable, while ALL_TRACKS uses the normal
			// repeat drawable with the active tint.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:

					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio233785.this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleAndRepeat() {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist.RepeatMode repeatMode = getRepeatMode();

		updateShuffleIcon(shuffleMode);
		updateRepeatIcon(repeatMode);
	}

	private void showToast(final String message) {
		// Empty or null messages are dropped, so mode changes from the menu, which pass null, show
		// no toast.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Audio233785.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Brings the cache service's flags in line with the playlist and the service. It drops
	 * cached flags when caching is off or the file is gone, and starts queued downloads when
	 * auto-download is on. It also resets stale PLAYING or STREAMING marks and marks the service's
	 * current track. Returns whether the list needs redrawing.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute, since doInBackground and onPostExecute read the activity's
		 * fields through it.
		 */
		Audio233785 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs off the main thread and reads the playlist and both services directly; it
			// returns whether any cache entry changed so the list needs redrawing.
			boolean refreshAdapter;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {

				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadAfterDeferred = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list the comparison item is
					// AudioItem.empty(), and the isServicePlaylist checks below keep any row from
					// being marked current.
					AudioItem audioItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					refreshAdapter = false;
					// The loop checks isCancelled on every pass, so onStop can end it partway
					// through.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean isServiceAudioItem = item.isSameTrack(audioItem);

							if (activity.audioCacheService.contains(uri)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Clear the cached flag if caching is off or the cached file is gone.
								if (cacheItem.cached && !(cacheEnabled && activity.hasCachedFile(uri))) {
									activity.audioCacheService.putBoolean(uri, false);
									refreshAdapter = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued items start downloading when auto-download is on;
								// otherwise a PLAYING or STREAMING mark on a row that is not the
								// service's current item is reset to STOPPED.
								if ((autoDownloadAfterDeferred) && (cacheStatus == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.source.isLive())) {
										activity.audioCacheService.downloadAudio(item.uri, false, false);
									}
								} else if ((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING)) {
									if ((!isServicePlaylist) || (!isServiceAudioItem)) {
										activity.audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
										refreshAdapter = true;
									}
								}
							}

							// The service's current track is then marked: for example, with the
							// service streaming row 2 of this list, row 2 becomes STREAMING while
							// a stale PLAYING mark on row 5 was reset to STOPPED above.
							if ((isServicePlaylist) && (isServiceAudioItem)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
										refreshAdapter = true;
									} else {
										activity.audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
										refreshAdapter = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
									refreshAdapter = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached flags are checked.
					int trackCount = activity.playlist.size();
					refreshAdapter = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).cached
									&& !(cacheEnabled && activity.hasCachedFile(uri))) {
								activity.audioCacheService.putBoolean(uri, false);
								refreshAdapter = true;
							}
						}
					}
				}

			} else {
				refreshAdapter = false;
			}

			return new Boolean(refreshAdapter);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean isRefreshList = (Boolean) object;
			// Runs on the main thread; a cancelled task or one with nothing changed leaves the
			// list alone.
			if ((!this.isCancelled()) && (isRefreshList) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are rechecked: an EXPANDED status runs the expansion again and
		// a SAVED one reloads the file.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// See what the playlist manager is doing with the playlist.
			PlaylistStatus status = Audio233785_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// The same one-day limit as onCreate uses when no track info state was saved.
				loadPlaylistFile(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The fetch is cancelled and the pending item dropped so no result reaches a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//
	// Playlist file save and load
	//

	private void savePlaylistFile() {
		// The playlist is handed over through the static setPlaylist rather than the intent, so it
		// must be set before startService.
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.action.SAVE", null, this, Audio233785_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233785_playlist.json");
		Audio233785_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylistFile(long maxCacheFileAgeInMillis) {
		// PlaylistManagerReceiver reads the loaded list afterwards from
		// Audio233785_PlaylistManager.getPlaylist.
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.action.LOAD", null, this, Audio233785_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233785_playlist.json");

		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheFileAgeInMillis);

		startService(intent);
	}

	//
	// Track Info
	//

	private boolean hasNewHtml(String html) {
		// A null string never counts as new.
		return (html != null) && (!html.equals(lastBad7Html));
	}

	/**
	 * Passes null info, which showTrackInfo routes to its error path.
	 */
	private final class ShowTrackInfoTask implements Runnable {
		Audio233785 activity;
		AudioItem item;

		ShowTrackInfoTask(Audio233785 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.showTrackInfo(item, null);
		}
	}

	/**
	 * Clears the fetch state, removes the progress dialog and shows the could-not-get-item toast.
	 */
	private final class TrackInfoErrorTask implements Runnable {
		Audio233785 activity;

		TrackInfoErrorTask(Audio233785 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	private final class TrackInfoLoadedCallback implements TrackInfoTask.Listener {
		Audio233785 activity;
		AudioItem item;

		public TrackInfoLoadedCallback(Audio233785 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackResult trackInfo) {
			activity.showTrackInfo(item, trackInfo);
		}
	}

	/**
	 * A failed live fetch records the returned text in lastBad7Html and still opens the dialog
	 * with empty info.
	 */
	private final class TrackInfoReceiver implements MetadataFetchTask.LoadListener {
		AudioItem item;
		Audio233785 activity;

		public TrackInfoReceiver(Audio233785 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onError(String result, int code) {
			activity.lastBad7Html = result;
			activity.showTrackInfo(item, TrackResult.empty());
		}

		@Override
		public void onTrackLoaded(TrackResult trackInfo) {
			activity.showTrackInfo(item, trackInfo);
		}
	}

	// Steps of the track info helpers: the fetch state is cleared before the fields are filled, and
	// the dialog opens scrolled to the top.
	void stopTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final TrackResult info) {
		// The fetch state is cleared first so a new request can start even before the posted work
		// runs.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Dialog work is posted through handler, which was created with the activity. It therefore
		// runs on that thread whichever thread delivers the result. A failed fetch (null info) only
		// removes the progress dialog and shows a toast.
		if (handler != null) {
			handler.post(info == null ? new Audio233785TrackInfoErrorTask(this) : new Runnable() {
				public void run() {

					// Dismiss the progress dialog.
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

					// The platform line separator; two of them put a blank line between the item
					// title and the song title.
					String newLine = System.getProperty("line.separator");
					String newLines = newLine + newLine;

					// Empty info keeps the item's own title and clears the stream status text.
					if ((info == null) || (info == TrackResult.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (info.getSongTitle().length() > 0) {
							// For example, title "Station" with song "Tune" gives "Station", a
							// blank line, then "Tune"; an empty song title leaves just "Station".
							trackInfoTitle = item.title + newLines + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Live items get five lines: online or offline, current and unique
						// listeners, peak, maximum, and bitrate. Any other item gets an empty
						// string, which hides that section.
						trackInfoShoutcast = !item.source.isLive() ? "" : getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are a remote file's tags; a stream has none, so those
					// sections stay hidden.
					trackInfoArtist = info != null ? info.artist : "";

					trackInfoAlbum = info != null ? info.album : "";

					trackInfoYear = info != null ? info.year : "";

					trackInfoDescription = item.description;

					// New info always opens scrolled to the top; only a restored dialog uses a
					// saved offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog calls onPrepareDialog, which copies these fields into the views.
					showDialog(DIALOG_ID_SHOW_TRACK_INFO);

					hasNewHtml(item.uri);

				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The info dialog's views are filled from the saved fields on every show, and showing the
		// progress dialog starts the fetch.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_ID_SHOW_TRACK_INFO: {
				// Each section's heading, divider and text are shown only when its field is
				// non-empty, and hidden together otherwise.
				if ((showingTrackInfo) && (trackInfoView != null)) {

					TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTextView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							trackInfoTextView.setText(trackInfoTitle);
						} else {
							trackInfoTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoTextView != null) {
							trackInfoTextView.setText(trackInfoArtist);
							trackInfoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (trackInfoTextView != null) {
							trackInfoTextView.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoTextView != null) {
							trackInfoTextView.setText(trackInfoAlbum);
							trackInfoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (trackInfoTextView != null) {
							trackInfoTextView.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoTextView != null) {
							trackInfoTextView.setText(trackInfoYear);
							trackInfoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (trackInfoTextView != null) {
							trackInfoTextView.setVisibility(View.GONE);
						}
					}

					// Shoutcast metadata. Hide the whole section if there is nothing to show.
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoTextView != null) {
							trackInfoTextView.setText(trackInfoShoutcast);
							trackInfoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (trackInfoTextView != null) {
							trackInfoTextView.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoTextView != null) {
							trackInfoTextView.setText(trackInfoDescription);
							trackInfoTextView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position.
							final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
							if (scrollview != null) {
								// Posting lets the scroll view lay out the new text before
								// scrolling, so the offset is not lost on an unmeasured view.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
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
						if (trackInfoTextView != null) {
							trackInfoTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			case DIALOG_ID_GETTING_TRACK_INFO: {
				// The fetch type depends on the item: a live stream uses MetadataFetchTask unless
				// hasNewHtml says the URI was already seen, a bundled asset uses MetadataTask on
				// an asset file descriptor, and anything else uses StreamInfoTask on the URI.
				AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						if (hasNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							Audio233785TrackInfoReceiver tracktaskreceiver = new Audio233785TrackInfoReceiver(this, item);

							MetadataFetchTask trackTask = new MetadataFetchTask(tracktaskreceiver);
							trackInfoTask = trackTask;
							trackTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackResult.empty());
						}
					} else {

						pendingTrackInfoItem = item;
						TrackInfoLoadedCallback callBack = new TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							MetadataTask trackTask = new MetadataTask(new Audio233785TrackInfoLoadedCallback(this, item));
							trackInfoTask = trackTask;

							try {
								String path = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// A non-empty folder is prefixed, so folder "audio" and URI
								// "a.mp3" open "audio/a.mp3".
								if ((folder != null) && (!"".equals(folder))) {
									path = folder + "/" + path;
								}
								trackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e2) {
								e2.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Audio233785ShowTrackInfoTask(this, item));
								}
							}
						} else {
							StreamInfoTask trackTask = new StreamInfoTask(callBack);
							trackInfoTask = trackTask;
							trackTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without a pending item, as when the dialog is re-prepared with nothing to
					// fetch, the error task removes the dialog.
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
			}
			break;
		}
	}

	private void setTrackTitleText(String text) {
		// statusText is updated even when the view is missing, so the text survives a later save
		// and restore.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sync the seek bar, times, title and play/pause buttons with the playback service.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop nulls seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the duration, in the same units as getPosition, so
					// progress maps straight onto position.
					seekBar.setMax(audioService.getDuration());
					// The title is written only when titleView is null, which holds after onStop
					// and after playTrackAt.
					if (titleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is attached again on each refresh; only user moves seek, only while
				// this playlist plays, though the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				// Without the service or while it plays another list the bar is disabled, so it
				// cannot seek someone else's track.
				seekBar.setEnabled(false);
			}
		}
	}

	//
	// Launch the playlist expander.
	//
	private void expandPlaylist() {

		// The application context keeps the intent independent of this activity. The builder
		// without resource arrays travels through the static setPlaylist, while the array ids go
		// as extras; SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON
		// file used by load and save.
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio233785_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.storageKey = "Audio233785/playlist_715704_674155_233785";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		// Must run before startService so the manager finds the playlist when it handles the
		// intent.
		Audio233785_PlaylistManager.setPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233785_track_files);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233785_track_titles);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233785_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233785_track_types);

		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233785_playlist.json");

		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshItem();
	}

	private void setupTrackList() {

		// The first call creates the adapter with this activity as context and both listeners;
		// later calls only swap in the new playlist.
		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio233785));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the row saved by saveListPosition, or row 0 when nothing was saved.
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				int firstVisible = sharedPref.getInt(TRACK_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisible);
				}
			}

			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another playlist, so an active session on this list is not interrupted.
			if ((refreshPending) && (playlist != null) && (audioService != null)) {
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameAsService))) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int iconColor) {
		// -1 means the swatch has no title colour, so the controls' background is left unchanged.
		if (titleTextColor != -1) {
			toolbarColor = titleTextColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(iconColor);
	}

	private void applyToolbarColors(int iconColor) {

		// With -1 the active colour comes from the toolbar theme's text colour; a theme id of 0
		// leaves the previous value in place.
		if (iconColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}

		} else {
			activeColor = iconColor;
		}

		// The inactive colour starts equal to the active one and becomes the theme's secondary
		// text colour when a toolbar theme exists; shuffle and repeat get it here until
		// updateShuffleIcon and updateRepeatIcon retint them.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}


}
