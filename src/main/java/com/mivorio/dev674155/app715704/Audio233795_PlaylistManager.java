/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through broadcasts in the default category. The latest status
 * is kept in a volatile field and also committed to private shared preferences, so the static
 * query helpers can read it from any context without a reference to the running service. A loaded
 * or expanded playlist is held in one static field shared across the package, and a save request
 * writes whatever that field holds at the time. A cancel intent is acted on in onStartCommand on
 * the main thread, so it can flag and stop work already running in onHandleIntent.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev674155.app715704.Playlist.PlaylistExpander;
import com.mivorio.dev674155.app715704.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233795_PlaylistManager extends IntentService {

	public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233795.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233795.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233795.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233795.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233795.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233795.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233795.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233795.PlaylistManager.action.CANCEL";

	private static final String ACTIVITY_ID = "com.mivorio.dev674155.app715704.Audio233795.PlaylistManager";

	/**
	 * Set by a successful load or expand and read by ACTION_SAVE, ACTION_EXPAND and the static
	 * getter, so every caller in the process sees the same playlist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written from onStartCommand and read on the worker thread, hence volatile; it is only ever
	 * set to true, so once cancelled, every later check in this instance sees it.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status last committed by setStatus and returns UNKNOWN when nothing has been
	 * stored yet, so activities can check progress without binding to the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTIVITY_ID, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio233795_PlaylistManager() {
		super("Audio233795_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and its timestamp
	 * is no older than maxAgeMillis; zero or less accepts any age. Example: with the one-day
	 * default, a file stamped 25 hours ago gives STALE and null, and a future timestamp gives a
	 * negative age and is also STALE. On cancel or failure, the status is not changed here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the time spent reading is not counted toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status so receivers can tell NOT_FOUND apart from
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent clientIntent = new Intent();
					clientIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
					clientIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(clientIntent);
					// Returning here skips the shared error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status and commits it synchronously, so a static status query made
	 * right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Attaches the current status name so receivers learn which stage failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent clientIntent = new Intent();
		clientIntent.setAction(BROADCAST_ERROR);
		clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
		clientIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			clientIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			clientIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(clientIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// When the service is destroyed, a running save is left to finish, while a pending or
		// running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 hours in milliseconds, 86,400,000.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a playlist read before a
					// cancel arrived is still discarded and reported as CANCELLED_LOADING.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent clientIntent = new Intent();
							clientIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							clientIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(clientIntent);
						}
					} else {
						// A null result without a cancel is reported with whatever status
						// loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
						// loader failed without an exception.
						Intent clientIntent = new Intent();
						clientIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
						clientIntent.putExtra(EXTRA_STATUS, status.name());
						clientIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(clientIntent);
					}
				} else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlistSaved = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left in the static field by a load, an expand or
				// setCurrentPlaylist; without one, it ends with ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when absent; the four arrays are looked up by
					// these ids and passed to the expander in the order files, titles,
					// descriptions, track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this check when the flag is set, and is then
					// rejected inside savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if ((playlist != null) && ((playlistSaved = playlist) != null)) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The built playlist replaces the shared one only after the
									// cancel check below.
									playlistSaved = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									playlistSaved = null;
								}
							} else {
								playlistSaved = null;
							}
						}
					}
					// Checked after expanding, so a cancel that arrives mid-expansion discards the
					// result and leaves the shared playlist unchanged.
					if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistSaved != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlistSaved != null) {
							Intent clientIntent = new Intent();
							clientIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistSaved;
							clientIntent.putExtra(EXTRA_PLAYLIST_ID, playlistSaved.id);
							sendBroadcast(clientIntent);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(playlistSaved, savedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is shared at this moment; if none is set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so a cancel takes effect while another intent
			// is still being handled instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is passed on to the superclass and queued for
		// onHandleIntent, where ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
