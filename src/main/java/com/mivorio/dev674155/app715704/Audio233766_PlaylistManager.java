/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, keeps the result in a static playlist shared across the process, and reports each
 * outcome with a broadcast. Every step writes its status both to a volatile field and to private
 * shared preferences, so other components can poll it through the static getStatus helpers. A
 * cancel intent is caught in onStartCommand on the main thread, which sets the cancelled flag and
 * cancels any live loader or expander; the worker checks these after each job returns. Expand
 * works on whatever playlist an earlier load or setPlaylist left, so one of those must come first.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233766_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.mivorio.dev674155.app715704.Audio233766.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233766.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233766.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233766.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233766.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233766.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233766.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233766.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233766.PlaylistManager.broadcast.ERROR";

	/**
	 * Used when a load intent omits the max age; a max age of zero or less turns the staleness
	 * check in loadPlaylist off.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; // 24 hours

	/**
	 * Static, so it is shared by every caller in the process and outlives a service instance; it
	 * is replaced only after a successful load or expand, or through setPlaylist.
	 */
	private static Playlist playlist;

	/**
	 * Mirrors the last setStatus call and feeds EXTRA_STATUS in broadcasts; it starts at UNKNOWN
	 * for each instance, while the copy in preferences persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are written on the worker thread but read and changed from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here, so later load and expand jobs in the
	 * same instance report as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio233766_PlaylistManager() {
		super("Audio233766_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist value) {
		playlist = value;
	}

	/**
	 * A missing key gives UNKNOWN; the stored text is always an enum name written by setStatus, so
	 * valueOf can parse it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	/**
	 * These helpers only read the persisted status, so they reflect the last job step, not whether
	 * the service is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader used by a save is left alone; only a loader from a load job is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once with ERROR_LOADING and no loader is
				// made.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist value = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, so a cancelled job reports
					// CANCELLED_LOADING even with a loaded value and leaves the static playlist
					// unchanged; a cancelled expander left over from an earlier job counts too.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (value != null) {
						if (value != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers can
							// fetch it through getPlaylist.
							playlist = value;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Here the status left by loadPlaylist tells receivers why: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed
						// without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist value = playlist;
				if (value == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The id is kept for error broadcasts, which report the original playlist even
					// if expanding fails.
					String playlistID = value.id;
					// All four array ids must be supplied; an absent extra defaults to 0, which
					// getStringArray cannot resolve.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist then
					// rejects it and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedValue = null;
					// This early check skips reading resources when a cancel came in before the
					// job began.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, value.id);
						return;
					}
					else if (value != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(value.id, value.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] types = res.getStringArray(trackTypesResID);
								Playlist.PlaylistExpander currentExpander = expander;
								expandedValue = currentExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel that arrived while expanding discards the result, so the static
					// playlist stays as it was.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedValue != null) {
						// EXPANDED is set before the broadcast; an optional save then moves the
						// status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedValue != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expandedValue;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedValue.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedValue, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the current static playlist; a null playlist or empty filename ends in an
				// ERROR_SAVING broadcast.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread straight away, while the worker may still be inside a
				// load or expand.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist value = null;
		// A new loader per call is stored in the field so onStartCommand and onDestroy can reach
		// it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long whenLoadStarted = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: start at 1,000,000 ms and file timestamp 900,000 gives age 100,000,
					// well under the default 86,400,000, so it is fresh; a timestamp later than
					// the start makes the age negative and counts as stale.
					long playlistAge = (whenLoadStarted - loader.timestamp);
					if (maxAge > 0 && (playlistAge < 0L || playlistAge > maxAge)) {
						// Playlist is stale.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						value = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return value;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved; since status is SAVING,
			// onDestroy does not mark it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// The return skips the error path below; bad arguments and IOException both fall
				// through to ERROR_SAVING.
				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, value.name());
				// commit writes synchronously, so a receiver calling getStatus after the following
				// broadcast sees this value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the reason; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}
}
