package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A helper service that uses worker thread to load/reload playlists and expand their entries
 * without blocking the UI thread.
 * 
 */
public class Audio233819_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the persisted status, so the static getters can read it from any
	 * context without a running service instance.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES_STRING = "com.mivorio.dev674155.app715704.Audio233819.PlaylistManager";

	// Static data common to all instances, preserved until application is
	// shutdown
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the last status; broadcastError sends its name, so setStatus must run
	 * before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by CANCEL_ACTION and read by the worker between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Provide a playlist file name, and a maximum age in milliseconds for a
	 * loaded playlist.
	 */
	public static final String LOAD_ACTION = "com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.action.LOAD";

	/**
	 * Provide a playlist file name to save the current playlist to.
	 */
	public static final String SAVE_ACTION = "com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.action.SAVE";

	/**
	 * Explicit request to cancel the loading or expanding of the current
	 * playlist, if still in process.
	 */
	public static final String CANCEL_ACTION = "com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.action.CANCEL";

	/** Explicit request to expand the currently loaded playlist. */
	public static final String EXPAND_ACTION = "com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.action.EXPAND";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Status of Playlist load/save/expand. */
	public static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";

	/** Indicates that a playlist was successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Indicates that a playlist was not loaded for some reason. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Indicates that a playlist was successfully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Indicates that a playlist was successfully expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Indicates that a playlist could not be loaded, saved or expanded. */
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.ERROR";

	public Audio233819_PlaylistManager() {
		// IntentService runs each queued intent one at a time, in order, on a single worker thread
		// with this name.
		super("Audio233819_PlaylistManager");
	}

	/**
	 * Get last playlist.
	 * 
	 * @return the last playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param pathname
	 *            The file name of the playlist to load.
	 * @param maxAgeMillis
	 *            The maximum age in milliseconds for the last time the playlist
	 *            was saved, or 0 or less to load it regardless of age.
	 * @return The Playlist object initialized from the file, or null if the
	 *         object could not be loaded.
	 */
	private Playlist loadPlaylist(String pathname, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before the header is read, so the read time is not counted in the file
				// age.
				long timestamp = System.currentTimeMillis();
				// Read the saved time of the playlist file
				playlistFile.load(this, pathname);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Cancelled or failed, nothing is loaded
				} else {
					// Check file age
					long fileAge = timestamp - playlistFile.timestamp;
					// Both bounds are inclusive: an age of exactly maxAgeMillis still loads. A
					// negative age (saved time in the future) counts as stale unless maxAgeMillis
					// is 0 or less.
					if (maxAgeMillis <= 0
							|| (!(fileAge < 0) && !(fileAge > maxAgeMillis))) {
						playlist = playlistFile.createPlaylist(this);
						// Recorded after createPlaylist returns; an IOException thrown from it
						// leaves ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Age invalid or too old to load
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on cancel, error, stale or missing file; callers tell these apart through the
		// recorded status.
		return playlist;
	}

	/**
	 * Get status save in shared preferences for playlist loading and expansion.
	 * 
	 * @param contextWrapper A context wrapper to read the shared preferences
	 * @return the playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFERENCES_STRING, MODE_PRIVATE);
		// A missing key reads as UNKNOWN.
		if (pref != null && pref.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// constant, so renaming a PlaylistStatus constant breaks reading an older stored
			// value.
			result = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 *            the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the current playlist in the indicated file.
	 * 
	 * @param playlist
	 *            The Playlist object to save to a file.
	 * @param pathname
	 *            The file name for the playlist.
	 */
	private void savePlaylist(Playlist playlist, String pathname) {
		// A null playlist, or a null or empty name, goes straight to ERROR_SAVING and the error
		// broadcast.
		if (playlist != null && pathname != null && !"".equals(pathname)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, pathname);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME, pathname);
				sendBroadcast(broadcastIntent);
				// Returns here so a successful save never reaches the error path below.
				return;
			} catch (IOException e) {
				// File exception
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pathname, null);
	}

	/**
	 * Save status in shared preferences for playlist loading and expansion.
	 * 
	 * @param newStatus
	 *            the new status to record
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFERENCES_STRING, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error during loading, saving or expanding the playlist.
	 * 
	 * @param pathname
	 *            File name involved in the error, if any
	 * @param playlistId
	 *            Playlist ID value involved in the error, if any
	 */
	private void broadcastError(String pathname, String playlistId) {
		// send status error broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (pathname != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME, pathname);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Get share preference save of whether the current playlist is being
	 * expanded or not.
	 * 
	 * @param contextWrapper A context wrapper to read the shared preferences
	 * @return <b>true</b> if the current playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, so the answer does not depend on a live service instance.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get share preference save of whether the current playlist is being loaded
	 * or expanded or not.
	 * 
	 * @param contextWrapper A context wrapper to read the shared preferences
	 * @return <b>true</b> if the current playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get share preference save of whether the current playlist is being saved
	 * or expanded or not.
	 * 
	 * @param contextWrapper A context wrapper to read the shared preferences
	 * @return <b>true</b> if the current playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a pending or running load or expand, but leaves the loader alone while SAVING so a
	 * save in progress can finish.
	 */
	@Override
	public void onDestroy() {
		// Ask loader or expander to shutdown quickly
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Recorded first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Possible max age was specified attached to intent, one day by default
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// Load playlist if recent enough
					// Or force loading if max age is 0 or less
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a cancel wins over a loaded playlist and never
					// replaces the current one.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						// Loaded playlist filled in, finish reading this file
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;

							broadcastIntent.putExtra(
									EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Local copy of the static field, so the null check and later uses see the same
				// object even if setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Audio233819_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					// Keep track of last playlist expanding
					String playlistId = currentPlaylist.id;
					// Get arrays of resources from passed in values
					int fileArrayResourceId = intent.getIntExtra(
							Audio233819_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titleArrayResourceId = intent
							.getIntExtra(
									Audio233819_PlaylistManager.EXTRA_TITLES_RES_ID,
									0);
					int descArrayResourceId = intent.getIntExtra(
							Audio233819_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypeArrayResourceId = intent
							.getIntExtra(
									Audio233819_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					// Optional file name to save the expanded playlist to
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Save only if requested with the intent
					boolean shouldSave = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false);
					if (cancelled) {
						// Cancelled playlist expansion this round
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						// All four array ids are needed: getStringArray throws
						// Resources.NotFoundException for the default id 0.
						Resources resources = getResources();
						if (resources != null) {
							// Expand playlist
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								// Fill in tracks from XML arrays
								String[] files = resources
										.getStringArray(fileArrayResourceId);
								String[] titles = resources
										.getStringArray(titleArrayResourceId);
								String[] descriptions = resources
										.getStringArray(descArrayResourceId);
								String[] trackTypes = resources
										.getStringArray(trackTypeArrayResourceId);
								playlist = playlistExpander.expand(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Catches a cancel that arrived during build; it takes precedence over a
					// playlist that was already built.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation already reported above
					} else if (cancelled || (playlistExpander != null
							&& playlistExpander.isCancelled())) {
						// Cancelled playlist expansion this round
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (playlist != null) {
						// Expanded playlist filled in
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast and before any save, so a later save
							// failure does not undo the expansion.
							Audio233819_PlaylistManager.currentPlaylist = playlist;

							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Save expanded playlist to a file if wanted
						if (shouldSave) {
							// Moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast error
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// A null current playlist ends in ERROR_SAVING plus an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
	 * waiting behind a running load or expand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also calls onDestroy, which repeats the cancel for anything
				// still pending or running.
				stopSelf();
			}
		}
		// The super call still queues the intent; onHandleIntent does nothing for CANCEL_ACTION.
		return super.onStartCommand(intent, flags, startId);
	}
}
