/*
 * Runs a playlist screen for audio tracks: it lists them in a RecyclerView, drives playback
 * through a bound AudioService and keeps per-track cache and playback marks in AudioCacheService.
 * The playlist is either built directly from resource arrays or, when expandable, loaded or
 * expanded by the Audio233828_PlaylistManager service. That service reports back by broadcast and
 * hands the playlist over through its static current playlist. Broadcasts from the audio service
 * update the seek bar, time labels, title and play/pause buttons, but only while the service is
 * playing this activity's playlist. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the local and the service playlist. onStart binds the service and registers the
 * receivers; onStop undoes both, saves the playlist and cancels the cache task.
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
 * Registers itself in onCreate as click listener for the transport and mode buttons, and
 * refreshList passes it to PlaylistAdapter as the row click and row context-menu listener.
 */
public class Audio233828 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Background pass that brings the cache service's per-URL entries in line with the playlist
	 * and the audio service's current playback. It returns a Boolean that is true when any entry
	 * was written, and onPostExecute uses it to redraw the list. The activity field is read
	 * without a null check, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio233828 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean updated;
			// With no playlist or no bound cache service nothing is checked, and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change made while the loop runs is not
				// seen until the next run.
				final boolean deleteUnused = CacheSettings.isCacheEnabled();
				final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is playing another playlist, currentItem is an empty item,
					// and the playback-state block further down also requires isCurrentPlaylist,
					// so no item gets a playing or paused mark in that case.
					final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					updated = false;
					// isCancelled is checked on each pass, so the cancel(true) issued in onStop
					// ends a long scan early instead of letting it write to the cache after the
					// screen has stopped.
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean sameAs = item.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(url)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A cached flag is cleared unless unused files are being deleted
								// and the file still exists on disk, in which case it stays set.
								if (cacheItem.cached && !(deleteUnused && activity.hasCachedFile(url))) {
									activity.audioCacheService.putBoolean(url, false);
									updated = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// A QUEUED entry starts downloading only when auto download is on
								// and the item is downloadable and not live. Because of the
								// else-if, a QUEUED entry with auto download off falls into the
								// next test, which cannot match a QUEUED state, so it stays
								// queued.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.audioCacheService.downloadAudio(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameAs)) {
									activity.audioCacheService.putItem(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// This runs after the reset above, so for the service's current track
							// the live state overrides whatever was stored. When the service is
							// neither playing nor paused nothing is written, and an earlier
							// STOPPED reset stands.
							if (isCurrentPlaylist && sameAs) {
								if (activity.audioService.isPlaying()) {
									// Streaming and local playback get different marks so rows can
									// show which one is in use.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.putItem(url, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.audioCacheService.putItem(url, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.putItem(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only cached flags are reconciled; playback
					// states are left as stored.
					final int size2 = activity.playlist.size();
					updated = false;
					for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
						final AudioItem item3 = activity.playlist.getItem(j);
						if (item3 != null) {
							final String url2 = item3.uri;
							if (activity.audioCacheService.contains(url2) && activity.audioCacheService.getItem(url2).cached && !(deleteUnused && activity.hasCachedFile(url2))) {
								activity.audioCacheService.putBoolean(url2, false);
								updated = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					final AudioCacheService audioCacheService = activity.audioCacheService;
				}
				updated = false;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			// The list is redrawn only if the task was not cancelled, something changed and the
			// RecyclerView exists; notifyDataSetChanged rebinds every visible row.
			if (!this.isCancelled() && (Boolean) o && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Handles AudioService broadcasts. Every action is ignored unless the service's playlist is
	 * the same playlist as this screen's, so playback of another screen's playlist does not move
	 * this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (Audio233828.this.isPlayingPlaylist()) {
				if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
					final String stringExtra = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws NullPointerException when the STATE extra is missing and
					// IllegalArgumentException when it names no PlaybackState, and neither is
					// caught here.
					switch (AudioService.PlaybackState.valueOf(stringExtra)) {
						default:
							break;
						case Stopped:
							// The seek bar is looked up again here because onStop clears the
							// cached reference.
							if (seekBar == null) {
								seekBar = ((SeekBar) Audio233828.this.findViewById(R.id.seekbar));
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							Audio233828.this.setCurrentTimeText("0:00");
							Audio233828.this.updatePlayPauseButtons(false);
							// Stopping the blink timer is followed by forcing the time label
							// visible, since the timer may have left it hidden mid-blink.
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked unless it is already the "no track"
							// text, which is left in place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								Audio233828.this.setTrackTitle("");
							}
							break;
						// The now-playing text and the pause button appear as soon as preparing
						// starts, and the time is reset to 0:00 before the first position arrives.
						case Preparing:
							if (audioService != null) {
								Audio233828.this.setTrackTitle(audioService.getNowPlayingText());
							}
							Audio233828.this.updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							Audio233828.this.setCurrentTimeText("0:00");
							break;
						case Paused:
							Audio233828.this.updatePlayPauseButtons(false);
							// While paused the current time blinks; playing or stopping turns the
							// blink off again.
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Playing:
							// updateSeekBar reads duration and position afresh and, while the
							// service is playing, starts the once-a-second progressUpdater.
							Audio233828.this.updateSeekBar();
							Audio233828.this.updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
					}
					// Rows are redrawn after every state change so the marker on the current row
					// follows the new state.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are applied only when the seek bar has already been found;
					// progress and label use the same value, e.g. n passed to TimeFormatter.format
					// gives the shown time.
					if (seekBar != null) {
						final int n = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
						seekBar.setProgress(n);
						Audio233828.this.setCurrentTimeText(TimeFormatter.format(n));
					}
				} else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String s = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
					// A null or empty text becomes the "no track" string. A non-empty text is
					// blanked when the service is stopped and the title is not already "no track",
					// which matches the Stopped handling above.
					if (s == null || s.length() == 0) {
						s = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								s = "";
							}
						}
					}
					Audio233828.this.setTrackTitle(s);
				} else {
					// Track changes need no work here; the state change that follows a new track
					// updates the controls.
					if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {
						return;
					}
					if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
						final String stringExtra2 = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
						// An error broadcast without a message leaves the current title untouched.
						if (stringExtra2 != null) {
							Audio233828.this.setTrackTitle(stringExtra2);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. The loaded or expanded playlist is not
	 * carried in the intent; it is read from Audio233828_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean mergePlaylist = true;
				// Decided before the playlist field is replaced, so it compares the service's
				// playlist with the old one. The service takes the new playlist only when it is
				// bound and holds either no playlist or the same one; a service busy with another
				// playlist is left alone.
				if (Audio233828.this.audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					mergePlaylist = false;
				}
				// The stored shuffle and repeat modes override whatever modes the loaded playlist
				// carried.
				final Playlist.RepeatMode mode = Audio233828.this.loadRepeatMode();
				final Playlist.ShuffleMode mode2 = Audio233828.this.loadShuffleMode();
				final Playlist currentPlaylist = Audio233828_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = mode2;
					// mergePlaylist copies the service's current index and playback state into the
					// new playlist before the list is redrawn, so the playing row stays marked.
					Audio233828.this.mergePlaylist(playlist);
					Audio233828.this.refreshList();
					Audio233828.this.updateShuffleIndicator(Audio233828.this.loadShuffleMode());
					Audio233828.this.updateRepeatIndicator(Audio233828.this.loadRepeatMode());
					// Only the loaded branch saves. Expanding asks the manager to save by itself
					// through SAVE_AFTER_EXPANDING.
					Audio233828.this.savePlaylist();
					if (mergePlaylist) {
						// Each setPlaylist call in this class is followed by trackIndex = 0; keep
						// the pair together when adding new calls.
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					Audio233828.this.updateSeekBar();
					if (audioService != null) {
						// A playlist that arrives while playback is paused restarts the blink,
						// which a freshly loaded screen would otherwise lack.
						if (Audio233828.this.isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else {
				// When no saved playlist was loaded, the playlist is expanded from the resource
				// arrays instead.
				if ("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					Audio233828.this.expandPlaylist();
					return;
				}
				// Same handover as the loaded case, but without saving, and the refresh spinner is
				// hidden even when no playlist was produced.
				if ("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean mergePlaylist2 = true;
					if (Audio233828.this.audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
						mergePlaylist2 = false;
					}
					final Playlist.RepeatMode mode3 = Audio233828.this.loadRepeatMode();
					final Playlist.ShuffleMode mode4 = Audio233828.this.loadShuffleMode();
					final Playlist currentPlaylist2 = Audio233828_PlaylistManager.getCurrentPlaylist();
					if (currentPlaylist2 != null) {
						playlist = currentPlaylist2;
						playlist.repeatMode = mode3;
						playlist.shuffleMode = mode4;
						Audio233828.this.mergePlaylist(playlist);
						Audio233828.this.refreshList();
						Audio233828.this.updateShuffleIndicator(Audio233828.this.loadShuffleMode());
						Audio233828.this.updateRepeatIndicator(Audio233828.this.loadRepeatMode());
						if (mergePlaylist2) {
							audioService.setPlaylist(playlist);
							audioService.trackIndex = 0;
						}
					}
					Audio233828.this.hideRefreshAction();
					return;
				}
				if ("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					return;
				}
				// Only ERROR_EXPANDING gets a reaction, which hides the refresh spinner. Other
				// statuses and a missing STATUS extra are ignored, and a status name that is not a
				// PlaylistStatus makes valueOf throw.
				if ("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.ERROR".equals(action)) {
					final String stringExtra = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
					if (stringExtra != null) {
						switch (PlaylistStatus.valueOf(stringExtra)) {
							default:
								return;
							case ERROR_EXPANDING:
								Audio233828.this.hideRefreshAction();
								return;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private static MivorioActivity.ParentChecker sMivorioHelper;
	private static boolean defaultFlag;
	/**
	 * Menu group of a ringtone, notification or alarm request (1, 2 or 3) that is waiting on a
	 * permission, or -1 when none is waiting; the permission request also uses it as its request
	 * code.
	 */
	private int pendingRequestCode;
	/**
	 * Track index chosen in the context menu for the waiting sound request, or -1; despite the
	 * name it holds an index, not a RingtoneManager type.
	 */
	private int pendingSoundType;
	private PlayerType streamMode;
	private Toast toast;
	private int themeColor;
	private int accentColor;
	private int toolbarColor;
	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested is set when
	 * bindService is called. Together they keep onStart from binding twice and let onStop unbind
	 * even if the connection never arrived.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Null until the connection callback runs, and set back to null in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean allowRingtone;
	private boolean allowNotificationSound;
	private boolean allowAlarmSound;
	private boolean allowShare;
	private boolean showShareAction;
	/**
	 * The playlist shown in the list. It is replaced by manager results and, when the service
	 * already holds the same playlist, by the service's own object, so both then share index and
	 * state.
	 */
	private Playlist playlist;
	/**
	 * Current phase of the pause blink, flipped on each tick of blinkTimer.
	 */
	private boolean blinkOn;
	private BlinkTimer blinkTimer;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheStore cacheHelper;
	private CacheSyncTask cacheTask;
	/**
	 * Created in the constructor, so it posts to the main thread; background track-info callbacks
	 * use it to touch dialogs.
	 */
	private final Handler handler;
	/**
	 * Set only when onCreateOptionsMenu keeps the refresh item. actionProgressPending records a
	 * spinner request made before the menu existed, and onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean actionProgressPending;
	private boolean needRefreshAction;
	/**
	 * Track-info dialog state. These fields are written to the saved-instance bundle so the dialog
	 * can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null from the menu choice until showTrackInfo or
	 * a cancel clears it.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask infoTask;
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean playPending;
	private boolean configChanging;
	private int displayRotation;
	/**
	 * Mirrors the title text so it can be saved and restored and compared with the "no track"
	 * string.
	 */
	private String statusText;
	int fallbackTitleRes;

	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private Runnable progressUpdater;

	static {
		Audio233828.sMivorioHelper = new MivorioActivity.ParentChecker();
		Audio233828.defaultFlag = true;
	}

	public Audio233828() {
		this.fallbackTitleRes = -1;
		// -1 in both pending fields means no sound request is waiting for a permission.
		this.pendingRequestCode = -1;
		this.pendingSoundType = -1;
		this.streamMode = PlayerType.STREAM;
		this.toast = null;
		this.themeColor = -536870913;
		this.accentColor = -536870913;
		this.serviceBound = false;
		this.serviceBindRequested = false;
		this.allowRingtone = false;
		this.allowNotificationSound = false;
		this.allowAlarmSound = false;
		this.allowShare = true;
		this.showShareAction = true;
		this.blinkOn = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// onServiceConnected fills in the service reference and then syncs the controls
				// with the service's current state.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				Audio233828.this.serviceBound = true;
				Audio233828.this.updateSeekBar();
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
				if (Audio233828.this.playlist != null && audioService != null) {
					final Playlist playlist = audioService.getPlaylist();
					// If the service has no tracks, it takes this playlist with autoplay off. If
					// it has the same playlist, the activity adopts the service's object so index
					// and state are shared, and the adapter is pointed at it. A different playlist
					// in the service is left untouched.
					if (playlist == null || playlist.size() == 0) {
						audioService.setPlaylist(Audio233828.this.playlist);
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
					} else if (Audio233828.this.playlist.isSamePlaylist(playlist)) {
						Audio233828.this.playlist = playlist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
					// A play request made before binding completed is carried out now, from the
					// first track.
					if (Audio233828.this.playPending) {
						playTrack(0);
						Audio233828.this.playPending = false;
					}
				}
				Audio233828.this.updateShuffleIndicator(loadShuffleMode());
				Audio233828.this.updateRepeatIndicator(loadRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio233828.this.serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				// As soon as the cache service is connected, it is asked for this screen's cache
				// file.
				audioCacheService.requestCache("Audio233828_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Losing the cache connection also drops cacheHelper.
				cacheBound = false;
				cacheHelper = null;
			}
		};
		// Blinks the current time while playback is paused
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Flips the label each tick: starting with blinkOn false, the first tick hides it
				// and sets blinkOn true, the next shows it and sets it false, and so on.
				boolean b = false;
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					if (!blinkOn) {
						b = true;
					}
					blinkOn = b;
				}
			}
		});
		// Polls the service for the position once a second and reschedules itself only while the
		// service is playing, so it stops after pause or stop. A position of -1 shows 0:00.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						Audio233828.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						Audio233828.this.setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio233828.this.progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds the share text, for example title "Intro", artist "Band", album "Live" gives "Intro
	 * (Band, Live)". With no artist only album and year are listed. With no title the URL alone is
	 * used and the details are skipped. A null item, or one with neither title nor URL, gives "".
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				boolean artistValid = false;
				if (artist != null) {
					artistValid = (artist.length() > 0);
				}
				boolean albumValid = false;
				if (album != null) {
					albumValid = (album.length() > 0);
				}
				boolean yearValid = false;
				if (year != null) {
					yearValid = (year.length() > 0);
				}
				if (artistValid || albumValid || yearValid) {
					title += " (";
					if (artistValid) {
						title += artist;
						if (albumValid) {
							title = title + ", " + album;
						}
						if (yearValid) {
							title = title + ", " + year;
						}
					} else if (albumValid) {
						title += album;
						if (yearValid) {
							title = title + ", " + year;
						}
					} else if (yearValid) {
						title += year;
					}
					title += ")";
				}
				// Items that show their URL get it appended after the details, e.g. "Intro (Band)
				// " followed by the URI.
				if (audioItem.showsUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				final String url = audioItem.uri;
				title = "";
				if (url != null) {
					title = "";
					if (url.length() > 0) {
						title = audioItem.uri;
					}
				}
			}
		}
		// The text is wrapped in the listening_to string; an empty result is returned bare so
		// callers can fall back to the app label.
		return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
	}

	/**
	 * n is the request code (1 ringtone, 2 notification, 3 alarm) and n2 is the track index. Both
	 * are stored first so the permission callbacks can finish the request later.
	 */
	private void handleSoundRequest(final int n, final int n2) {
		this.pendingRequestCode = n;
		this.pendingSoundType = n2;
		// A result other than PERMISSION_GRANTED (0) means external storage cannot be written yet.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						// -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. Any answer but the
						// positive one drops the waiting request.
						switch (which) {
							case -2:
								Audio233828.this.pendingRequestCode = -1;
								Audio233828.this.pendingSoundType = -1;
								break;
							case -1:
								// The stored request code is used, and onRequestPermissionsResult
								// switches on it.
								ActivityCompat.requestPermissions(Audio233828.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio233828.this.pendingRequestCode);
								break;
							default:
								Audio233828.this.pendingRequestCode = -1;
								Audio233828.this.pendingSoundType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						Audio233828.this.pendingRequestCode = -1;
						Audio233828.this.pendingSoundType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
			}
		} else {
			// With permission already granted, the request code maps to a RingtoneManager type and
			// the request is finished right away.
			switch (n) {
				case 1:
					this.setSoundFromItem(n2, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setSoundFromItem(n2, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setSoundFromItem(n2, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingSoundType = -1;
		}
	}

	/**
	 * n is the maximum age in milliseconds a saved playlist may have; onCreate passes 0 while the
	 * track-info dialog is involved and one day otherwise.
	 */
	private void startPlaylistLoad(final long n) {
		final Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.action.LOAD", null, this, Audio233828_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233828_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
		this.startService(intent);
	}

	/**
	 * Clears the running fetch first, then builds the texts and swaps the progress dialog for the
	 * info dialog on the handler's thread. A failed fetch (null info) only removes the progress
	 * dialog and toasts.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackResult trackInfo) {
		this.infoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			// A null result posts the error runnable instead of the dialog-building runnable.
			this.handler.post(trackInfo == null ? new Audio233828ErrorRunnable(this) : new Runnable() {
				@Override
				public final void run() {
					Audio233828.this.removeDialog(3);
					// TrackResult.empty() is compared by identity. That result, given for live
					// items already in lastBadHtml, shows just the item title without listener
					// details.
					if (trackInfo != null && trackInfo != TrackResult.empty()) {
						final String property = System.getProperty("line.separator");
						// When a song title is known, it is added below the item title after a
						// blank line, e.g. "Station", empty line, "Song".
						if (trackInfo.getSongTitle().length() > 0) {
							Audio233828.this.trackInfoTitle = audioItem.title + property + property + trackInfo.getSongTitle();
						} else {
							Audio233828.this.trackInfoTitle = audioItem.title;
						}
						// Listener details apply only to live sources: online or offline, current
						// and unique listeners, peak, maximum and bitrate, one per line. For other
						// sources the field is empty and the section is hidden.
						Audio233828.this.trackInfoShoutcast = !audioItem.source.isLive() ? "" : ((trackInfo.online != 0) ? Audio233828.this.getString(R.string.metadata_status_online) : Audio233828.this.getString(R.string.metadata_status_offline)) + property + Audio233828.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + property + Audio233828.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + property + Audio233828.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + property + Audio233828.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						Audio233828.this.trackInfoTitle = audioItem.title;
						Audio233828.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are a remote file's tags; a stream has none, so
					// onPrepareDialog hides those sections.
					Audio233828.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
					Audio233828.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
					Audio233828.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
					Audio233828.this.trackInfoDescription = audioItem.description;
					// A new dialog starts scrolled to the top; only a restored dialog keeps its
					// old scroll position.
					Audio233828.this.trackInfoScrollY = 0;
					Audio233828.this.showingTrackInfo = true;
					Audio233828.this.showDialog(2);
					Audio233828.this.hasNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when
	 * SHUFFLE is chosen.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
		Playlist playlist = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The service list is shuffled only if its order differs from the local one. When both
			// are the same object, the local shuffle already covered it, and a second shuffle
			// would put it out of step.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				// commit writes synchronously, so loadShuffleMode sees the new value immediately.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		// Menu choices pass null, so only the button path shows a toast.
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				// SHUFFLE gets the theme color; any other mode gets the plain icon in the accent
				// color.
				case SHUFFLE:
					imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF and ALL_TRACKS share the same icon and differ only in tint, while ONE_TRACK uses
			// the repeat-one icon.
			switch (repeatMode) {
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first so playback follows the new mode, then the local playlist and the
	 * stored preference are updated.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// Positive and negative buttons share one listener, which tells them apart by the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void updatePlayPauseButtons(final boolean b) {
		// The pause button shows only when playback is asked for and this screen's playlist is the
		// one playing; otherwise play shows. Exactly one of the two is visible.
		final boolean b2 = b && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = ((ImageButton) this.findViewById(R.id.play));
		}
		if (this.playButton != null) {
			if (b2) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			if (b2) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasCachedFile(final String url) {
		// True only with a bound cache service, a non-empty URL and an existing file at the path
		// the cache service stores for that URL.
		return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getValue(url)).exists();
	}

	private boolean hasNewBadHtml(final String badHtml) {
		// True for any non-null URI that differs from lastBadHtml, which includes every non-null
		// URI while lastBadHtml is null.
		return badHtml != null && !badHtml.equals(this.lastBadHtml);
	}

	/**
	 * Used on API 23 and above when the app cannot write system settings. The positive button
	 * opens the system write-settings screen with request code 50, and onActivityResult resumes
	 * the request.
	 */
	private void requestWriteSettingsPermission(final int n, final int n2) {
		this.pendingRequestCode = n;
		this.pendingSoundType = n2;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case -2:
						Audio233828.this.pendingRequestCode = -1;
						Audio233828.this.pendingSoundType = -1;
						break;
					case -1:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
						Audio233828.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio233828.this.pendingRequestCode = -1;
						Audio233828.this.pendingSoundType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				Audio233828.this.pendingRequestCode = -1;
				Audio233828.this.pendingSoundType = -1;
			}
		});
	}

	private void mergePlaylist(final Playlist playlist) {
		// Nothing happens without a service or a playlist. Without a service playlist, the new one
		// is simply handed over.
		if (this.audioService != null && playlist != null) {
			final Playlist playlist2 = this.audioService.getPlaylist();
			if (playlist2 != null) {
				// If the service's playlist already matches the current field, only the playback
				// state is copied. If it is a different playlist altogether, the method returns
				// and the service keeps its own.
				if (!playlist2.matches(this.playlist)) {
					if (!playlist2.isSamePlaylist(playlist)) {
						return;
					}
					// The service's current index is trusted only if the new playlist holds the
					// item the service reports as current there. Otherwise the item is searched
					// for first by item and then by its URL.
					int indexOf = playlist2.getCurrentIndex();
					// For example, if the service reports index 4 but the new list holds another
					// item there, the current item is looked up; if it is now at 6, index 6
					// becomes current. An index that stays -1 or is invalid is not applied.
					if (indexOf == -1 || !AudioItem.areSame(playlist.getItem(indexOf), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							indexOf = playlist.indexOf(currentItem);
							if (indexOf == -1) {
								indexOf = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							indexOf = -1;
						}
					}
					if (playlist.isValidIndex(indexOf)) {
						playlist.setCurrentIndex(indexOf);
					}
				}
				playlist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.trackIndex = 0;
		}
	}

	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			// One Toast is kept and reused, so a new message replaces the one on screen instead of
			// queuing behind it.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private void applyThemeColors(final int n) {
		// -1 means no color was given, and the text color of the toolbar theme is used. If that
		// theme cannot be resolved, the previous themeColor stays.
		if (n == -1) {
			final int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resource != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resource));
			}
		} else {
			this.themeColor = n;
		}
		// The accent starts equal to themeColor and becomes the toolbar theme's secondary text
		// color when that theme resolves.
		this.accentColor = this.themeColor;
		final int resource2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (resource2 != 0) {
			this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resource2), this.themeColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(this.themeColor);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		// The mode indicators get the accent tint, while the transport buttons and texts get
		// themeColor.
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
		if (textView3 != null) {
			textView3.setTextColor(this.themeColor);
		}
	}

	/**
	 * n is the track index and n2 the RingtoneManager type (1 ringtone, 2 notification, 4 alarm).
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for ringtones a phone radio present.
	 */
	private void setSoundFromItem(final int n, final int n2) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(n)) {
					item = this.playlist.getItem(n);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
					} else if (this.hasCellularPhone() || n2 != 1) {
						// The item, playlist folder and type go to SetRingtoneService, which does
						// the work off this screen.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", n2);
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = ((TextView) this.findViewById(R.id.time_total));
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * The index is set on the local playlist first, but the item is looked up through the adapter.
	 * Without an adapter or a service nothing plays, yet the local index has still changed.
	 */
	private void playTrack(final int currentIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(currentIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(currentIndex);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.trackIndex = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", currentIndex);
			this.startService(intent);
			// Clearing trackTitleView makes updateSeekBar reload the title from the service, since
			// it only sets the title while that reference is null.
			this.trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind, and updateSeekBar
			// runs later from the connection callback.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(final String s) {
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView) this.findViewById(R.id.time_current));
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(s);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Takes a RingtoneManager type; 1, 2 and 4 have names, and any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int n) {
		switch (n) {
			default:
				throw new IllegalArgumentException("Invalid type: " + n);
			case 1:
				return this.getString(R.string.ringtone);
			case 2:
				return this.getString(R.string.notification_sound);
			case 4:
				return this.getString(R.string.alarm_sound);
		}
	}

	/**
	 * The text is stored before the view is looked up, so it survives even when the view is not
	 * found yet.
	 */
	private void setTrackTitle(final String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView) this.findViewById(R.id.track_title));
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio233828_PlaylistManager.class);
		// The built playlist is published as the manager's current one before the service starts,
		// so the manager finds it when the intent arrives.
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.storageKey = "Audio233828/playlist_715704_674155_233828";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.loadShuffleMode();
		playlistExpander.repeatMode = this.loadRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio233828_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233828_track_files);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233828_track_titles);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233828_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233828_track_types);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233828_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		this.showRefreshAction();
	}

	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				// The first call creates the adapter; later calls only swap the playlist so the
				// adapter and its listeners are reused.
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio233828));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				// Restores the scroll position that savePlaybackState stored under "listIndex",
				// defaulting to the first row.
				final int int1 = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(int1);
				}
			}
			if (this.playPending && this.playlist != null && this.audioService != null) {
				final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// A pending play starts from track 0 when the service is stopped, or when it is
				// paused on another playlist; in both cases the flag is then cleared.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
					this.playTrack(0);
				}
				this.playPending = false;
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// The stored name defaults to OFF. A stored name that is not a RepeatMode makes
			// valueOf throw, and the fallbacks below apply only when the preferences object is
			// null.
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Same scheme as loadRepeatMode, with SEQUENTIAL as default and "PLAYLIST_MODE" as
			// key.
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// -1 means no row is fully visible, e.g. an empty list, and is stored as 0.
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when a service is bound, a playlist exists and the service holds the same
		// playlist; most controls use this to decide whether to act through the service.
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 no runtime grant is needed, so writing is assumed possible.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	private boolean hasCellularPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE is 0. A missing TelephonyManager counts as having a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void showRefreshAction() {
		// With the menu item not created yet, the request is remembered and onCreateOptionsMenu
		// shows the spinner later.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.actionProgressPending = false;
		} else {
			this.actionProgressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.actionProgressPending = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on each call because onStop clears the reference.
		this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
		if (this.seekBar != null) {
			// The bar is disabled whenever the service is playing another playlist or is not
			// bound, so drags cannot seek someone else's track.
			if (this.audioService == null || !this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(false);
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The bar's range is the track duration, so positions from the service map
					// straight to progress values.
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int position2 = this.audioService.getDuration();
					if (position2 != -1) {
						this.setTotalTimeText(TimeFormatter.format(position2));
					} else {
						this.setTotalTimeText("0:00");
					}
					// The first progress update is posted only while the service is playing;
					// progressUpdater then reschedules itself.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
						// Only user drags seek. For example, dragging to 30000 seeks there when
						// this playlist is playing, while programmatic setProgress calls from the
						// broadcasts do not seek back.
						if (b && Audio233828.this.audioService != null) {
							if (Audio233828.this.isPlayingPlaylist()) {
								Audio233828.this.audioService.seekTo(n);
							}
							Audio233828.this.setCurrentTimeText(TimeFormatter.format(n));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				// The buttons follow the service's real playing state after each refresh.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.action.SAVE", null, this, Audio233828_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233828_playlist.json");
		// The manager reads the current playlist when the SAVE intent arrives, so it is set before
		// startService.
		Audio233828_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public void onTrackClick(final int trackIndex) {
		// Negative indexes, such as a row no longer in the adapter, are ignored.
		if (trackIndex >= 0) {
			this.playTrack(trackIndex);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int n) {
		// Item ids carry the track index and group ids select the action in onContextItemSelected:
		// 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (this.playlist != null && this.playlist.isValidIndex(n)) {
			final AudioItem item = this.playlist.getItem(n);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a phone radio, matching the check in
			// setSoundFromItem.
			if (this.allowRingtone && this.hasCellularPhone()) {
				contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.allowNotificationSound) {
				contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.allowAlarmSound) {
				contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.allowShare) {
				contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio233828_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio233828.sMivorioHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int n, final int n2, final Intent intent) {
		// 50 is the request code of the write-settings screen. Granted access resumes the waiting
		// request through handleSoundRequest, which may still ask for storage permission;
		// otherwise the request is dropped.
		if (n == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingSoundType != -1) {
					this.handleSoundRequest(this.pendingRequestCode, this.pendingSoundType);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingSoundType = -1;
			}
		}
		super.onActivityResult(n, n2, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				// Play hands the local playlist to the service and starts at its current index, or
				// at 0 without a playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.trackIndex = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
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
				// Previous and next go through the service when it is playing this playlist.
				// Otherwise only the local index moves and the list is redrawn, so the selection
				// changes without playback.
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes read from preferences.
				if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				switch (this.loadRepeatMode()) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// Any handled group returns true, even when its flag or data check stops the action;
		// unknown groups and items without an id go to the superclass.
		boolean b = true;
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					// Each sound group asks for write-settings access first if it is missing;
					// handleSoundRequest then handles storage permission.
					if (this.allowRingtone) {
						if (this.canWriteSettings()) {
							this.handleSoundRequest(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (this.allowNotificationSound) {
						if (this.canWriteSettings()) {
							this.handleSoundRequest(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (this.allowAlarmSound) {
						if (this.canWriteSettings()) {
							this.handleSoundRequest(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (this.allowShare) {
						Intent intent = null;
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								// If the item yields no text, the share uses the app label through
								// AppLabel.get instead.
								String s = this.buildNowPlayingText(item);
								if (s.length() == 0) {
									s = this.getString(R.string.listening_to, AppLabel.get(this, this.fallbackTitleRes));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", s);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						final AudioItem item2 = this.playlist.getItem(itemId);
						if (item2 != null) {
							item2.source.isLive();
							// The progress dialog's preparation starts the fetch for this item,
							// and showTrackInfo later replaces it with the info dialog.
							this.pendingTrackItem = item2;
							this.showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						final AudioItem item3 = this.playlist.getItem(itemId);
						// Downloads apply only to downloadable non-live items. Without a bound
						// cache service, the download is requested through an intent to
						// AudioCacheService.
						if (item3 != null && item3.isDownloadable() && !item3.source.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.downloadAudio(item3.uri, false, true);
							} else {
								final Intent intent2 = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item3.uri);
								intent2.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
								this.startService(intent2);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						final AudioItem item4 = this.playlist.getItem(itemId);
						if (item4 != null && item4.isDownloadable() && !item4.source.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.downloadAudio(item4.uri, false, false);
							} else {
								final Intent intent3 = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent3.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item4.uri);
								intent3.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
								this.startService(intent3);
							}
						}
					}
					break;
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
					this.playTrack(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 15:
					this.playTrack(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only on the row that is current in the playlist the
					// service is playing.
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.trackIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.trackIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean handled = false;
						// Rewind seeks the service to 0 only for the current row of the playing
						// playlist; for any row the stored position for its URI in the cache
						// service is reset to 0, and the list redraws if anything was done.
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
							handled = this.playlist.isCurrentIndex(itemId);
						}
						boolean b2;
						if (handled) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.putInt(this.playlist.getUri(itemId), 0);
							}
							b2 = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.putInt(this.playlist.getUri(itemId), 0);
							b2 = true;
						} else {
							b2 = false;
						}
						if (b2) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						final AudioItem item5 = this.playlist.getItem(itemId);
						if (item5 != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteAudio(item5.uri);
							} else {
								final Intent intent4 = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent4.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item5.uri);
								this.startService(intent4);
							}
						}
					}
					break;
				default:
					b = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			b = super.onContextItemSelected(menuItem);
		}
		return b;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Audio233828_activity_title);
		// The control bar is inflated before any of its buttons are looked up; without it every
		// button lookup below returns null.
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = ((ImageButton) this.findViewById(R.id.play));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener(this);
		}
		final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton3 != null) {
			imageButton3.setOnClickListener(this);
		}
		final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imageButton4 != null) {
			imageButton4.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Local flag, separate from the field of the same name; it is true when a fetch was
		// pending or the info dialog was showing when the state was saved.
		boolean showingTrackInfo = false;
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				showingTrackInfo = true;
			} else {
				showingTrackInfo = this.showingTrackInfo;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.actionProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		this.playPending = false;
		// While the manager is already loading or expanding no new load starts; its result arrives
		// later through the receiver registered in onStart.
		if (!Audio233828_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233828_track_types, R.array.Audio233828_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A saved playlist may be up to one day old unless track info is being shown
				this.startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays and shown at once.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.storageKey = "Audio233828/playlist_715704_674155_233828";
				final Playlist.PlaylistExpander fromResources = playlistExpander.withResources(this, R.array.Audio233828_track_files, R.array.Audio233828_track_titles, R.array.Audio233828_track_descriptions, R.array.Audio233828_track_types);
				fromResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				fromResources.shuffleMode = this.loadShuffleMode();
				fromResources.repeatMode = this.loadRepeatMode();
				fromResources.ownerClassName = this.getClass().getName();
				this.playlist = fromResources.build();
				this.refreshList();
			}
		} else {
			if (bundle == null) {
				// Only a fresh start recomputes expandability; after recreation the value restored
				// from the bundle is kept.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233828_track_types, R.array.Audio233828_track_files);
			}
			if (Audio233828_PlaylistManager.isExpanding(this)) {
				// A running expansion shows the spinner again after recreation.
				this.showRefreshAction();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// Colors are derived from the toolbar theme until onToolbarSwatchReady supplies a color.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int n) {
		switch (n) {
			case 2:
				// Dialog 2 shows track info; its view is kept so onPrepareDialog can fill it each
				// time it is shown. Closing it either way clears showingTrackInfo.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio233828.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio233828.this.showingTrackInfo = false;
					}
				}).create();
			// Dialog 3 shows while track info is fetched; cancelling it cancels the running task
			// and forgets the item.
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						if (Audio233828.this.infoTask != null) {
							Audio233828.this.infoTask.cancel(true);
							Audio233828.this.infoTask = null;
							Audio233828.this.pendingTrackItem = null;
							Audio233828.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(n);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an action when enabled and removed from the menu otherwise.
		if (this.showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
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
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.actionProgressPending) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running info task is cancelled so its callback does not reach a destroyed activity.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean b = true;
		switch (menuItem.getItemId()) {
			case R.id.share: {
				String s = "";
				// Share text comes from the service when it has a track, otherwise from the
				// playlist's current item, and finally from the app label when both give nothing.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						s = this.getString(R.string.listening_to, trackTitle);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (s.length() > 0) {
							s = s + " ";
						}
						s = s + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					s = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				String s2 = s;
				if (s.length() == 0) {
					s2 = this.getString(R.string.listening_to, AppLabel.get(this, this.fallbackTitleRes));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", s2);
				this.startActivity(intent);
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion so refreshList can restore it when
				// the new playlist arrives.
				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				// The mode menu items return false so the superclass also gets the selection.
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				b = false;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				b = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					b = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					b = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					b = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				b = false;
				break;
		}
		// Unhandled items, and handled ones that set b to false, go on to the superclass.
		return b || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(final int n, final Dialog dialog) {
		super.onPrepareDialog(n, dialog);
		if (n == 2) {
			// Each section is shown only when its text is non-empty and hidden otherwise, so a
			// stream without tags shows just title, listener details and description.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
				final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (viewById != null) {
						viewById.setVisibility(View.VISIBLE);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(this.trackInfoArtist);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById != null) {
						viewById.setVisibility(View.GONE);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
				final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
				final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (viewById3 != null) {
						viewById3.setVisibility(View.VISIBLE);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(View.VISIBLE);
					}
					if (textView3 != null) {
						textView3.setText(this.trackInfoAlbum);
						textView3.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById3 != null) {
						viewById3.setVisibility(View.GONE);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(View.GONE);
					}
					if (textView3 != null) {
						textView3.setVisibility(View.GONE);
					}
				}
				final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
				final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
				final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (viewById5 != null) {
						viewById5.setVisibility(View.VISIBLE);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(View.VISIBLE);
					}
					if (textView4 != null) {
						textView4.setText(this.trackInfoYear);
						textView4.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById5 != null) {
						viewById5.setVisibility(View.GONE);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(View.GONE);
					}
					if (textView4 != null) {
						textView4.setVisibility(View.GONE);
					}
				}
				final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (viewById7 != null) {
						viewById7.setVisibility(View.VISIBLE);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(View.VISIBLE);
					}
					if (textView5 != null) {
						textView5.setText(this.trackInfoShoutcast);
						textView5.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById7 != null) {
						viewById7.setVisibility(View.GONE);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(View.GONE);
					}
					if (textView5 != null) {
						textView5.setVisibility(View.GONE);
					}
				}
				final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
				final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
				final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (viewById9 != null) {
						viewById9.setVisibility(View.VISIBLE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.VISIBLE);
					}
					if (textView6 != null) {
						textView6.setText(this.trackInfoDescription);
						textView6.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// description; before layout the scroll offset would be lost.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio233828.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (viewById9 != null) {
						viewById9.setVisibility(View.GONE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.GONE);
					}
					if (textView6 != null) {
						textView6.setVisibility(View.GONE);
					}
				}
			}
		} else if (n == 3) {
			final AudioItem pendingTrackItem = this.pendingTrackItem;
			if (pendingTrackItem != null) {
				// Live items whose URI differs from lastBadHtml get a metadata fetch. Other live
				// items go straight to the dialog with an empty result.
				if (pendingTrackItem.source.isLive()) {
					if (this.hasNewBadHtml(pendingTrackItem.uri)) {
						this.pendingTrackItem = pendingTrackItem;
						final Audio233828LoadCallback fetchListener = new Audio233828LoadCallback(this, pendingTrackItem);
						final MetadataFetchTask fetchTask = new MetadataFetchTask(fetchListener);
						this.infoTask = fetchTask;
						fetchTask.execute(new String[]{pendingTrackItem.uri});
					} else {
						this.showTrackInfo(pendingTrackItem, TrackResult.empty());
					}
				} else {
					this.pendingTrackItem = pendingTrackItem;
					final Audio233828TrackInfoListener trackInfoListener = new Audio233828TrackInfoListener(this, pendingTrackItem);
					// Packaged assets are read through a file descriptor from the AssetManager;
					// other files get StreamInfoTask on their URI.
					if (pendingTrackItem.isAsset()) {
						final MetadataTask metadataTask = new MetadataTask(trackInfoListener);
						this.infoTask = metadataTask;
						try {
							final String url = pendingTrackItem.uri;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							// Asset paths are resolved under the playlist folder, for example
							// folder "audio" and URL "a.mp3" open "audio/a.mp3". Without a
							// playlist the URL is used as it is.
							final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							this.infoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio233828SetupRunnable(this, pendingTrackItem));
							}
						}
					} else {
						final StreamInfoTask streamInfoTask = new StreamInfoTask(info -> this.showTrackInfo(pendingTrackItem, info));
						this.infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{pendingTrackItem.uri});
					}
				}
			} else if (this.handler != null) {
				// With no item to fetch for, the error runnable is posted so the progress dialog
				// does not stay open.
				this.handler.post(new Audio233828ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The checked radio items follow the stored modes each time the menu is shown.
				final MenuItem item2 = subMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		final MenuItem item3 = menu.findItem(R.id.repeat_mode);
		if (item3 != null) {
			final SubMenu subMenu2 = item3.getSubMenu();
			if (subMenu2 != null) {
				final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				int n = 0;
				switch (repeatMode) {
					case OFF:
					default:
						n = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						n = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						n = R.id.repeat_mode_single;
						break;
				}
				final MenuItem item4 = subMenu2.findItem(n);
				if (item4 != null) {
					item4.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
		switch (n) {
			default:
				super.onRequestPermissionsResult(n, array, array2);
				break;
			case 1:
				// Request codes 1 to 3 are the ones handleSoundRequest uses. On a grant, the track
				// index stored in pendingSoundType is set as the matching sound, and the waiting
				// request is cleared after any result.
				if (array2.length > 0 && array2[0] == 0) {
					this.setSoundFromItem(this.pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (array2.length > 0 && array2[0] == 0) {
					this.setSoundFromItem(this.pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (array2.length > 0 && array2[0] == 0) {
					this.setSoundFromItem(this.pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingSoundType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist refreshes it according to the manager's status: an
		// expanded one is expanded again, and a saved one is reloaded if at most one day old.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio233828_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				// The dialog's current scroll is stored in the field as well, so a later prepare
				// scrolls back to it.
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.actionProgressPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on each start so preference changes take effect.
		this.streamMode = PodcastPreferences.getPlayerType(this);
		// The bind intent uses the START action with player type 0. onStop unbinds and resets both
		// flags, so each start binds once.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when it is null, and onStop unregisters it and sets it
		// back to null, so registrations stay paired.
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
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
			final IntentFilter filter2 = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
			filter2.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter2);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter3 = new IntentFilter("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter3.addAction("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter3.addAction("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter3.addAction("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter3.addAction("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.ERROR");
			filter3.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter3);
			}
		}
		// Syncs the controls at once if the service is already bound; otherwise the connection
		// callback does it later.
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio233828_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected.
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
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
		// Cleared views are looked up again after the next start, when the layout may have
		// changed.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int n, final int n2) {
		// -1 means no toolbar color was found, and the control bar keeps its background. The
		// second color goes to applyThemeColors, where -1 falls back to the theme.
		if (n != -1) {
			this.toolbarColor = n;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(n2);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
}
