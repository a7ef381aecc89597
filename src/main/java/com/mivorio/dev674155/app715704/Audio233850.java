/*
 * An Android activity that lists audio tracks, binds to the playback service, and mirrors that
 * service in a control bar: play and pause buttons, a seek bar, elapsed and total time, and
 * shuffle and repeat indicators. The list is built straight from resource arrays when it is not
 * expandable. When it is expandable, it is requested from a playlist manager service that loads or
 * expands it asynchronously and answers with broadcasts, which PlaylistManagerReceiver handles.
 * Playback commands go to the service as intents. State, position and now-playing text come back
 * through AudioServiceReceiver, and a self-reposting one-second runnable moves the seek bar while
 * playing. Shuffle and repeat choices are kept in shared preferences and pushed to both the local
 * and the service playlist. The service binding and the three receivers are set up in onStart and
 * torn down in onStop.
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
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener; refreshList passes this activity in those roles when it creates the
 * PlaylistAdapter.
 */
public class Audio233850 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/*--------------------------------------------------------------------------------*
	 * Constants.
	 *--------------------------------------------------------------------------------*/
	private static final int AUDIO_TRACK_INFO_DIALOG = 2;
	private static final int AUDIO_TRACK_LOADING_DIALOG = 3;

	/**
	 * Bundle key under which lastHtml is written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD7_HTML_TAG = "LastBad7Html";

	/**
	 * Bundle keys for the track info dialog state; onSaveInstanceState writes them and onCreate
	 * restores them, so an open or pending dialog comes back after recreation.
	 */
	private static final String SHOWING_AUDIO_TRACK_INFO_TAG = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_TAG = "TrackInfoScrollY";
	/**
	 * Key for statusText, the last text given to setTrackTitle, which onCreate puts back into the
	 * title view.
	 */
	private static final String STATUS_TEXT_TAG = "StatusText";

	/**
	 * Cache file name passed to the cache service's requestCache as soon as cacheServiceConnection
	 * connects.
	 */
	private static final String AUDIO_CACHE_FILENAME = "Audio233850_cache.dat";

	/*--------------------------------------------------------------------------------*
	 * Inner classes.
	 *--------------------------------------------------------------------------------*/
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless isPlayingPlaylist holds. When the service plays some
		 * other list, this screen's controls and title stay as they are.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws for a missing or unknown name, so the sender must always
					// put a valid PlaybackState name in the STATE extra.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the new now-playing text, switches to the pause button
						// and zeroes the seek bar and elapsed time before any position broadcast
						// arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayControls(true);
							startBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;
						// Stopped blanks the title, except when it already shows the no_track
						// string, so that message stays readable after a stop.
						case Stopped:
							resetSeekBar();
							updatePlayControls(false);
							startBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing goes through updateProgress, which re-reads duration and
						// position and restarts the one-second progressUpdater loop.
						case Playing:
							updateProgress();
							updatePlayControls(true);
							startBlinking();
							break;
						// Paused only switches the buttons and stops the blink timer; the seek bar
						// keeps its last position.
						case Paused:
							updatePlayControls(false);
							stopBlinking();
							break;
						default:
							// ignore other states
							break;
					}
					// The list is redrawn after each state change so that rows can reflect the
					// current track's new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra counts as 0. The same value drives both the
						// seek bar and the formatted elapsed time, so they cannot drift apart.
						int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text becomes no_track. A real text that arrives while
					// the service is stopped is blanked, unless no_track is already shown, which
					// matches the Stopped branch above.
					String title = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
					// A broadcast without a message leaves the current title in place.
					String msg = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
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
	 * LOADED and EXPANDED both take Audio233850_PlaylistManager.getCurrentPlaylist as the new
	 * list. NOT_LOADED falls back to a fresh expansion, and an ERROR carrying ERROR_EXPANDING
	 * collapses the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before playlist is replaced below. It is true when the
				// service exists and either has no playlist or already holds one that isSamePlaylist the
				// old playlist.
				boolean wasSamePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					wasSamePlaylist = false;
				}
				// The modes come from preferences, not from the loaded list, so the user's last
				// shuffle and repeat choice overrides whatever the saved list carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist list = Audio233850_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// attachPlaylist hands the new list to the service and, where it can, keeps
					// the track the service is on selected in it.
					attachPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					// Only the LOADED branch saves right away. The EXPAND request already sets
					// SAVE_AFTER_EXPANDING, so the EXPANDED branch below leaves saving to the
					// manager.
					savePlaylist();
					if (wasSamePlaylist) {
						// wasSamePlaylist can only be true when audioService was non-null, so the
						// service is present here.
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateProgress();
					// After the reload a paused service keeps its blink timer stopped, since
					// updateProgress does not change it.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						stopBlinking();
					}
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt from the resource arrays
				// through the manager instead.
				expandPlaylist();
			} else if ("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as in the LOADED branch, taken before the playlist field is replaced.
				boolean wasSamePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					wasSamePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist list = Audio233850_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					if (wasSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// Expansion has ended, whether or not a list came back, so the refresh progress is
				// collapsed.
				hideRefreshAction();
			} else if ("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws for a name the enum does not define; only
				// ERROR_EXPANDING changes anything here.
				String status = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							// ignore other status codes
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-URL records with the playlist and
	 * the playback service. It clears cached marks whose file has gone or when auto-delete is off,
	 * starts queued downloads when auto-download is on, and sets the current track to PLAYING,
	 * STREAMING or PAUSED while resetting stale playback marks to STOPPED. The activity field must
	 * be set before execute, because doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio233850 activity;

		@Override
		protected
		final Object doInBackground(Object[] params) {
			// Set whenever a cache record is changed; returned boxed so onPostExecute knows
			// whether the list needs a redraw.
			boolean updateView = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean allowAutoDelete = CacheSettings.isCacheEnabled();
				boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Playback marks follow the service only when it plays this same playlist;
					// otherwise the current item is AudioItem.empty().
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked before each item, so the cancel(true) in onStop ends
					// the pass between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A cached mark is cleared when auto-delete is off or the
								// cached file no longer exists.
								if (cacheItem.cached) {
									if (!allowAutoDelete || !activity.isCached(url)) {
										activity.audioCacheService.putBoolean(url, false);
										updateView = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when auto-download is
								// enabled, and live sources are skipped even then.
								if (allowAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Start downloading a queued item
									if (item.isDownloadable()) {
										if (!item.source.isLive()) {
											activity.audioCacheService.downloadAudio(item.uri, false, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record that is not the service's
									// current track in this playlist is out of date and is set
									// back to STOPPED.
									if (!playingThisPlaylist || !isCurrentItem) {
										activity.audioCacheService.putItem(url, CacheItem.CacheState.STOPPED);
										updateView = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other service state leaves
							// it as set above.
							if (playingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.putItem(url, CacheItem.CacheState.STREAMING);
										updateView = true;
									} else {
										activity.audioCacheService.putItem(url, CacheItem.CacheState.PLAYING);
										updateView = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.putItem(url, CacheItem.CacheState.PAUSED);
									updateView = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the cached marks are reconciled;
					// playback marks are left untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (!allowAutoDelete || !activity.isCached(url)) {
										activity.audioCacheService.putBoolean(url, false);
										updateView = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			return new Boolean(updateView);
		}

		@Override
		protected
		final void onCancelled() {
		}

		@Override
		protected
		final void onPostExecute(Object result) {
			// A cancelled task skips the redraw even if it changed records.
			Boolean doRefresh = (Boolean) result;
			if (!isCancelled() && doRefresh.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/*--------------------------------------------------------------------------------*
	 * Member variables.
	 *--------------------------------------------------------------------------------*/
	private AudioService audioService;
	/**
	 * Found in onCreateOptionsMenu. It is null before the menu exists and when refresh is removed,
	 * in which case showRefreshAction records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
	 * action once the menu is built. It is kept in the bundle across recreation.
	 */
	private boolean startProgressWhenReady;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the list
	 * turns out to be expandable.
	 */
	private boolean needRefreshAction;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * True when the list is obtained through the playlist manager (load, expand, save) rather than
	 * built straight from resources. It also gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Toolbar swatch background colour, applied to the controls bar in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	private TextView trackTitleView;

	protected
	RecyclerView recyclerView;
	protected
	LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * When true, the next refreshList or service connection starts track 0. onCreate always resets
	 * it to false.
	 */
	private boolean refreshPending;
	/**
	 * The list the adapter shows. onServiceConnected may swap it for the service's equal instance,
	 * and the manager's LOADED and EXPANDED broadcasts may replace it.
	 */
	private Playlist playlist;
	/**
	 * True only from onServiceConnected until onStop or a disconnect. serviceBindRequested covers
	 * the time between bindService and the connection.
	 */
	private boolean serviceBound = false;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Flags that gate the ringtone, notification, alarm and share entries, both in
	 * onCreateTrackContextMenu and in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, the share action stays in the options menu and is always shown as an action with
	 * the share icon; otherwise it is removed.
	 */
	private boolean shareVisible = true;

	/**
	 * Created with the activity on the main thread, so runnables that task callbacks post here do
	 * their dialog and toast work on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while the info dialog is open; the dialog's OK button and its cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; a non-null value means a lookup is pending. It is
	 * parcelled into the bundle and counts toward trackInfoPending in onCreate.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private CacheStore cacheInfo;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestCache(AUDIO_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheInfo = null;
		}
	};
	/**
	 * Last text shown as the track title. The receiver compares it with no_track, and it is saved
	 * in the bundle.
	 */
	private String statusText;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. It is saved from the live view, restored from the
	 * bundle, reapplied after the text is set, and reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	// Toggles the visibility of the current time on every tick.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkOn flips after each tick, so visible and invisible alternate for as long as
				// the timer runs.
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
	 * Read by isNewHtml. When a live item's uri equals it, onPrepareDialog skips the network fetch
	 * and shows empty results.
	 */
	volatile String lastHtml;
	/**
	 * Both colours start with the same value until applyColors replaces them from the toolbar
	 * theme or swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBindRequested = false;
	private boolean blinkOn = false;
	TrackInfoTask trackInfoTask;
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Display rotation as recorded in onCreate; -1 until then or when no display is available.
	 */
	private int lastRotation = -1;
	private Toast toast = null;
	/**
	 * Source id passed to AppLabel.get to build the fallback share text when a track gives no
	 * description.
	 */
	int defaultSourceId = -1;
	/**
	 * The pending sound request carried across permission dialogs and results: the type (1
	 * ringtone, 2 notification, 3 alarm) and the list index. -1 means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private static boolean enabledFlag = true;
	/**
	 * Shared by all instances and used by isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected
	String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected
	String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233850_activity_title);
	}

	@Override
	protected
	boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected
	boolean isDetailActivity() {
		return false;
	}

	@Override
	protected
	boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected
	boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public
	void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds share text from the title followed by album, artist and year in parentheses, joined
	 * by ", ", then the URL when showsUrl holds; an untitled item gives its URL alone. For
	 * example, title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)".
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title == null || item.title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			} else {
				title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.showsUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to format; an empty one stays empty.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Second step of the sound-setting flow. If storage permission is already granted, the sound
	 * is set at once; otherwise the system is asked, with a rationale dialog first when Android
	 * advises one. The type doubles as the permission request code, so onRequestPermissionsResult
	 * can tell which sound to set, and pendingIndex names the item.
	 */
	private void requestStoragePermission(final int type, final int pickerResult) {
		pendingType = type;
		pendingIndex = pickerResult;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// This is true when the user has denied the permission before without choosing not to
			// be asked again, so a rationale is shown before the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType still equals type here, so the request code
										// tells the result handler which sound to set.
										ActivityCompat.requestPermissions(Audio233850.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingIndex = -1;
										break;
									default:
										pendingType = -1;
										pendingIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Types 1, 2 and 3 map to ringtone, notification and alarm. Any other type sets
			// nothing, but the pending request is still cleared.
			switch (type) {
				case 1:
					setRingtoneFor(pickerResult, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(pickerResult, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(pickerResult, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * The maximum age is passed to the manager as is. onCreate passes one day normally and 0 when
	 * a track info dialog was open or pending; onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		// The playlist manager loads asynchronously and answers with a broadcast.
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.action.LOAD", null, Audio233850.this, Audio233850_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233850_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Wires the controls, restores saved state and then obtains a playlist. It is built directly
	 * from resources when not expandable, requested from the playlist manager when expandable, or
	 * left to the manager's broadcast when a load is already running.
	 */
	@Override
	public
	void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setToolbarTitle(R.string.Audio233850_activity_title);

		// With NO_ID the inflated controls keep the id from their own layout instead of taking one
		// from the stub; if inflation returns nothing, the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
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
		ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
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

		// Create the list view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a lookup was running or the info dialog was open at save time; it makes
		// loadPlaylist use a maximum age of 0.
		boolean trackInfoPending;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean(SHOWING_AUDIO_TRACK_INFO_TAG);
			lastHtml = bundle.getString(LAST_BAD7_HTML_TAG);
			trackInfoItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO_TAG);
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = bundle.getString(TRACK_INFO_TITLE_TAG);
			trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_TAG);
			trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_TAG);
			trackInfoYear = bundle.getString(TRACK_INFO_YEAR_TAG);
			trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_TAG);
			trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION_TAG);
			trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y_TAG, 0);

			statusText = bundle.getString(STATUS_TEXT_TAG);
			// Passing the saved text through setTrackTitle shows it again and keeps statusText in
			// step with it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		refreshPending = false;

		// While the manager is loading, its broadcast will deliver the list, so only the flags are
		// set below; otherwise the list is obtained here.
		if (!Audio233850_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233850_track_types, R.array.Audio233850_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, a fresh start passes DateUtils.DAY_IN_MILLIS, while a recreation
				// with the info dialog showing passes 0.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// the saved modes and this class as owner, and shown at once by refreshList.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio233850/playlist_715704_674155_233850";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio233850_track_files, R.array.Audio233850_track_titles, R.array.Audio233850_track_descriptions, R.array.Audio233850_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadPlaylistMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// After a recreation the flags came from the bundle; only a fresh start recomputes
			// them here.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio233850_track_types, R.array.Audio233850_track_files);
			}
			// An expansion already in progress shows the refresh progress now rather than waiting
			// for a broadcast.
			if (Audio233850_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		}

		// Passing -1 makes applyColors take the active colour from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestSettingsPermission. The
		// permission is checked again rather than reading resultCode: if granted, the flow moves
		// on to the storage step; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play gives this playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist. Nothing happens until the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent svcIntent = new Intent(audioService.getPlayAction(), null, Audio233850.this, audioService.getClass());
					svcIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					svcIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					startService(svcIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, Audio233850.this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, Audio233850.this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the list redraws, and with no
				// playlist a toast is shown.
				if (isPlayingPlaylist()) {
					Intent svcIntent = new Intent(audioService.getPreviousAction(), null, Audio233850.this, audioService.getClass());
					startService(svcIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio233850.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent svcIntent = new Intent(audioService.getNextAction(), null, Audio233850.this, audioService.getClass());
					startService(svcIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio233850.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle is based on the saved mode, not on the playlist's field, and each
				// switch toasts the new state.
				if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming each new state.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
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

	/**
	 * Builds each track dialog once. Their content and the metadata fetch are set in
	 * onPrepareDialog, which runs on every showDialog.
	 */
	@Override
	protected
	Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case AUDIO_TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
				// text and scroll views inside it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null, false);
				dlg = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case AUDIO_TRACK_LOADING_DIALOG:
				ProgressDialog progressDlg = new ProgressDialog(this);
				dlg = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling the loading dialog stops the running fetch, clears the lookup state
				// and removes the dialog, so the next showDialog builds a fresh one.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio233850.this.trackInfoTask != null) {
							Audio233850.this.trackInfoTask.cancel(true);
							Audio233850.this.trackInfoTask = null;
							Audio233850.this.trackInfoItem = null;
							Audio233850.this.removeDialog(AUDIO_TRACK_LOADING_DIALOG);
						}
					}
				});
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	public
	boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemIndex = item.getItemId();
		// The group id picks the action and the item id carries the track index, as
		// onCreateTrackContextMenu sets them. An item id of -1 or an unknown group goes to the
		// superclass.
		if (itemIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					// ringtone
					if (ringtoneAllowed) {
						// When settings can be written, the storage step follows at once;
						// otherwise the write-settings permission is requested first and
						// onActivityResult resumes the flow.
						if (canWriteSettings()) {
							requestStoragePermission(1, itemIndex);
						} else {
							requestSettingsPermission(1, itemIndex);
						}
					}
					break;
				case 2:
					// notification
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemIndex);
						} else {
							requestSettingsPermission(2, itemIndex);
						}
					}
					break;
				case 3:
					// alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemIndex);
						} else {
							requestSettingsPermission(3, itemIndex);
						}
					}
					break;
				case 4:
					// share
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String content = describeItem(audioItem);
								// An item that describeItem cannot describe is shared as
								// listening_to with the app label instead.
								if (content.length() == 0) {
									content = Audio233850.this.getString(R.string.listening_to, AppLabel.get(Audio233850.this, defaultSourceId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, content);
							} else {
								Toast.makeText(Audio233850.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio233850.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// get track info
					if (playlist != null) {
						// Only the item is stored here and the loading dialog is shown;
						// onPrepareDialog starts the fetch for trackInfoItem.
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioItem.source.isLive();
							trackInfoItem = audioItem;
							showDialog(AUDIO_TRACK_LOADING_DIALOG);
						}
					}
					break;
				case 11:
					// cache and play
					if (playlist != null) {
						// Only downloadable, non-live items are cached. Without a bound cache
						// service the same request goes to AudioCacheService as a DOWNLOAD intent,
						// with autoplay true here and false for plain caching below.
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, Audio233850.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, Audio233850.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// cancel caching
					if (playlist != null && audioCacheService != null) {
						// Cancelling needs a bound cache service; without one the choice does
						// nothing.
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					// play cached item
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					// play uncached item
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// pause item
					if (audioService != null && playlist != null) {
						// Pause and stop only act when the chosen row is the current track of the
						// playlist the service is playing; autoplay is switched off before the
						// command is sent.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							Intent svcIntent = new Intent(audioService.getPauseAction(), null, Audio233850.this, audioService.getClass());
							startService(svcIntent);
						}
					}
					break;
				case 17:
					// stop item
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							Intent svcIntent = new Intent(audioService.getStopAction(), null, Audio233850.this, audioService.getClass());
							startService(svcIntent);
						}
					}
					break;
				case 18:
					// reset item position
					if (audioService != null && playlist != null) {
						// For the service's current track, the position is sought back to 0. The
						// saved position in the cache is zeroed whenever the cache service is
						// bound, and the list redraws only if something changed.
						boolean needsUpdate = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.getUri(itemIndex), 0);
							}
							needsUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(itemIndex), 0);
							needsUpdate = true;
						}
						if (needsUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteAudio(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, Audio233850.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public
	boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced to show as an action with the share icon; otherwise it is
		// removed from the menu.
		if (shareVisible) {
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
		// The refresh item is kept only when needRefreshAction is set. A progress request that
		// arrived before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	protected
	void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		stopBlinking();
	}

	@Override
	public
	boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list's scroll position is saved before expanding, so refreshList can scroll
				// back to it when the new list arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, Audio233850.this, audioService.getClass());
					startService(svcIntent);
				}
				handled = true;
				break;
			case R.id.share:
				// Share text: the service's now-playing text (unless it is no_track), plus the URL
				// when showsUrl holds. Otherwise describeItem of the playlist's current item is
				// used, and as a last fallback the app label.
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.showsUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					message = describeItem(item2);
				}
				if (message.length() == 0) {
					message = Audio233850.this.getString(R.string.listening_to, AppLabel.get(Audio233850.this, defaultSourceId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle choices leave handled false, so the superclass receives them as
				// well.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices count as handled only when a playlist exists; otherwise they fall
				// through to the superclass.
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
			case R.id.goto_current_track:
				Toast.makeText(Audio233850.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected
	void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected
	void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == AUDIO_TRACK_INFO_DIALOG) {
			// Each optional section shows its heading, divider line and text together, or hides
			// all three when its value is empty. An empty title is replaced by track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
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
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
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
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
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
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);  // NOTE: Restore the scroll position *after* all text changes are complete.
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
		} else if (id == AUDIO_TRACK_LOADING_DIALOG) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live sources use MetadataFetchTask unless the uri equals lastHtml, which shows
				// the dialog with TrackResult.empty(). Assets read their tags through the asset
				// file descriptor, and other files use StreamInfoTask. Each task is stored in
				// trackInfoTask so the cancel listener can stop it.
				if (item.source.isLive()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio233850TrackLoadCallback(this, item));
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					trackInfoItem = item;
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(TrackResult trackInfo) {
							showTrackInfo(item, trackInfo);
						}
					};
					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(new Audio233850TrackInfoCallback(this, item));
						trackInfoTask = metadataTask;
						try {
							String fileUrl = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String name = fileUrl;
							// Asset paths are prefixed by the playlist's folder when it has one;
							// folder "audio" and uri "a.mp3" give "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + fileUrl;
							}
							metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
						} catch (IOException ioex) {
							// When the asset cannot be opened, the lookup state is cleared and
							// both the dialog removal and the toast are posted, so they run after
							// the current preparation returns.
							ioex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(AUDIO_TRACK_LOADING_DIALOG);
										Toast.makeText(Audio233850.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without an item to look up, only a toast is posted.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio233850.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public
	boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
		// reflects preferences rather than the playlist fields.
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				MenuItem i = submenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (i != null) {
					i.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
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
				MenuItem i = submenu.findItem(id);
				if (i != null) {
					i.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public
	void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Request codes 1 to 3 are the sound types from requestStoragePermission. A grant
				// sets that sound for pendingIndex, and the pending request is cleared whatever
				// the outcome.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected
	void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// For expandable lists, an EXPANDED status expands again and a SAVED status reloads
			// with a one-day maximum age; other statuses change nothing.
			PlaylistStatus status2 = Audio233850_PlaylistManager.getStatus(this);
			if (status2 == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status2 == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected
	void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected
	void onResume() {
		super.onResume();
	}

	@Override
	public
	Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public
	void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_TAG, trackInfoItem);
		}
		outState.putString(LAST_BAD7_HTML_TAG, lastHtml);
		outState.putBoolean(SHOWING_AUDIO_TRACK_INFO_TAG, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_TAG, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString(STATUS_TEXT_TAG, statusText);
	}

	@Override
	protected
	void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested stops a second bindService while the first connection is still
		// pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent svcIntent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
			svcIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the answer arrives in
			// audioServiceConnection.
			bindService(svcIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, f);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, f);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, f);
			}
		}
		// With no service connected yet, this only disables the seek bar; onServiceConnected calls
		// updateProgress again.
		updateProgress();
	}

	@Override
	protected
	void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio233850_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected, since bindService
		// has already registered the connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// Clearing these makes setTrackTitle and updateProgress look the views up again; a null
		// trackTitleView also lets updateProgress refill the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected
	void onToolbarSwatchReady(int toolbarSwatchBackgroundColor, int toolbarSwatchTextColor) {
		// A background colour of -1 leaves the controls bar as it is; the text colour is still
		// passed to applyColors.
		if (toolbarSwatchBackgroundColor != -1) {
			toolbarColor = toolbarSwatchBackgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(toolbarSwatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/*--------------------------------------------------------------------------------*
	 * Private methods.
	 *--------------------------------------------------------------------------------*/
	private void setTrackTitle(String title) {
		// statusText is kept in step with the view so it can be saved in the bundle and compared
		// by the receiver.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeCurrent(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTimeTotal(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void updatePlayControls(boolean isPlaying) {
		// The pause button shows only when playback is reported and the service plays this
		// playlist; in every other case the play button shows.
		boolean isPlayingThis = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * The cache service's stored value for the key is used as a file path, and the entry counts as
	 * cached only if that file exists.
	 */
	private boolean isCached(String key) {
		return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getValue(key)).exists();
	}

	private void updateProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled only when the view reference was cleared, as playTrack
					// and onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					{
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setTimeCurrent(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(0);
							setTimeCurrent("0:00");
						}
						int duration = audioService.getDuration();
						if (duration != -1) {
							setTimeTotal(TimeFormatter.format(duration));
						} else {
							setTimeTotal("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the setProgress calls made by position updates
						// arrive with fromUser false.
						if (fromUser) {
							if ((audioService != null)) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormatter.format(progress));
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
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void setRingtoneFor(int index, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// source, and telephony for ringtones. Only then are the item, folder and type sent to
		// SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							// NOTE: If there is no telephony, you can't set ringtones.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String result = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created on the first call; later calls swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233850));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the first fully visible row that savePosition stored, or 0 if none
				// was stored.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh starts track 0 when the service is stopped, or paused on a
			// different playlist. The flag stays set until a service is bound.
			if (refreshPending) {
				if (playlist != null && audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean isSamePlaylist = playlist.isSamePlaylist(svcPlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
		}
	}

	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			// Expands the refresh item's action view and clears the deferred request.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu is not created yet; show the action once it is.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233850_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio233850/playlist_715704_674155_233850";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager's current playlist is seeded with one built only from the modes, storage key
		// and owner; the resource array ids and the file name travel as extras. The answer comes
		// back as PLAYLIST_EXPANDED or an ERROR broadcast.
		Audio233850_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233850_track_files);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233850_track_titles);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233850_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233850_track_types);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233850_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.action.SAVE", null, this, Audio233850_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233850_playlist.json");
		// The list reaches the manager through its static current playlist rather than the intent,
		// so it is set before startService.
		Audio233850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// On connect, progress is refreshed first. An empty service then receives this
			// playlist without autoplay, a service holding the same playlist has its instance
			// adopted, and a pending refresh plays track 0.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateProgress();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by this one without autoplay.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Taking the service's instance means the list shown is the same object the
					// service advances, so selection and state stay in step.
					boolean sameLists = playlist.isSamePlaylist(svcPlaylist);
					if (sameLists) {
						playlist = svcPlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						// Make sure the adapter is using the right version of the playlist.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				// A refresh requested before the service was bound runs now.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(loadPlaylistMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when its order differs from the freshly
			// shuffled local list, or there is no local list.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToastText(message);
		}
	}

	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The saved name wins and defaults to SEQUENTIAL; valueOf throws for an unknown saved
			// name. The fallbacks below run only when no preferences object is returned.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// SHUFFLE keeps the current drawable and only tints it with the active colour.
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with
				// the active colour, and OFF with the inactive one.
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToastText(message);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private void showToastText(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused, so quick mode changes replace its text rather than queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTrackInfoText(AudioItem track, TrackResult trackInfo) {
		// The comparison is by reference, so only the instance returned by TrackResult.empty()
		// counts as empty.
		if (trackInfo == null || trackInfo == TrackResult.empty()) {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		} else {
			// A song title from the stream is added after a blank line; track "Station" with song
			// "Tune" gives "Station", two separators, then "Tune".
			String separator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + separator + separator + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = track.title;
			}
			// Five lines: online status, current and unique listeners, peak, max, and bitrate; a
			// remote file has none.
			trackInfoShoutcast = !track.source.isLive() ? "" :
					  (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		// A remote file's tags; empty for a stream, so their sections stay hidden in the info dialog.
		trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
		trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
		trackInfoYear = trackInfo != null ? trackInfo.year : "";
		trackInfoDescription = track.description;
	}

	void showTrackInfo(final AudioItem item, final TrackResult info) {
		// The lookup has ended, so its state is cleared before the dialog work is posted to the
		// main thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// A failed lookup (null) only removes the loading dialog and toasts.
			handler.post(info == null ? new Audio233850TrackInfoErrorRunnable(this) : new Runnable() {
				@Override
				public void run() {
					Audio233850.this.removeDialog(AUDIO_TRACK_LOADING_DIALOG);
					Audio233850.this.setTrackInfoText(item, info);
					Audio233850.this.trackInfoScrollY = 0;
					Audio233850.this.showingTrackInfo = true;
					Audio233850.this.showDialog(AUDIO_TRACK_INFO_DIALOG);
					Audio233850.this.isNewHtml(item.uri);
				}
			});
		}
	}

	// Steps of the track info helpers (TrackInfoCallback, ShowTrackInfoRunnable): the lookup has ended, and the dialog opens at
	// the top.
	void stopTrackInfoLookup() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * True for any non-null value that differs from lastHtml; while lastHtml is null, every
	 * non-null value counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * True only with a service, a playlist, and the service's list isSamePlaylist this one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier releases grant write-settings at
		// install, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestSettingsPermission(final int type, final int pickerResult) {
		pendingType = type;
		pendingIndex = pickerResult;
		String title = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system write-settings screen for this package with
								// request code 50; the result comes back in onActivityResult.
								intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void savePosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus
			// the playlist's playback state name and current index.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void attachPlaylist(Playlist receivedPlaylist) {
		// With no service or no received list, nothing changes.
		if (audioService != null && receivedPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// The comparison uses the old playlist field. When it does not match and the
				// service's list is a different playlist, the method returns without touching the
				// service.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(receivedPlaylist)) {
						return;
					}
					// Keep the track the service is playing selected in the received playlist.
					int index = svcPlaylist.getCurrentIndex();
					// The service's index is trusted only if it points, in the received list, at
					// the service's current item. Otherwise the item is looked up in the received
					// list, first by identity and then by URL.
					if (index == -1 || !AudioItem.areSame(receivedPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = receivedPlaylist.indexOf(item);
							if (index == -1) {
								index = receivedPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (receivedPlaylist.isValidIndex(index)) {
						receivedPlaylist.setCurrentIndex(index);
					}
				}
				// Whenever the service has a list, the received list takes over the service's
				// playback state.
				receivedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(receivedPlaylist);
			audioService.trackIndex = 0;
		}
	}

	private void applyColors(int inactiveColor) {
		// -1 takes the active colour from the toolbar theme's text colour; any other value becomes
		// the active colour directly. The inactive colour becomes the theme's secondary text
		// colour for that active colour, or stays equal to it when the theme attribute is missing.
		if (inactiveColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			activeColor = inactiveColor;
		}
		// Play, pause, previous, next, the title and both times are tinted with the active colour;
		// shuffle and repeat get the inactive colour until their indicators update.
		this.inactiveColor = activeColor;

		{
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), activeColor);
			}
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.prev);
		if (stopButton != null) {
			stopButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	private void startBlinking() {
		// Nothing starts until setTimeCurrent has found the elapsed-time view; the view is then
		// made visible as the blink begins.
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/*--------------------------------------------------------------------------------*
	 * Interfaces.
	 *--------------------------------------------------------------------------------*/
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// Group ids match the cases in onContextItemSelected and the item id is the track index.
		// The ringtone entry also needs telephony, and only valid indexes get a menu.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void playTrack(final int index) {
		if (playlist != null) {
			// The local selection moves first; the item is then taken from the adapter at the same
			// index, and nothing is played without an item and a service.
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent svcIntent = new Intent(audioService.getPlayAction(), null, Audio233850.this, audioService.getClass());
			svcIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
			startService(svcIntent);
			trackTitleView = null;  // so updateProgress() will refresh it.
			// When the binding has been lost, binding again brings a new onServiceConnected, which
			// calls updateProgress; otherwise the progress is refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(svcIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}
}
