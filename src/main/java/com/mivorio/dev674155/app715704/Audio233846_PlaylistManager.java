/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. A successful
 * load or expand replaces the static current playlist through setPlaylist before the result
 * broadcast is sent. Every status change is also written to SharedPreferences, so the static
 * isLoading, isSaving and isExpanding queries can read it from any context. CANCEL is handled on
 * the main thread in onStartCommand by setting flags that the worker checks after loading or
 * expanding.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An <code>IntentService</code> that loads, expands and saves playlists on a
 * separate handler thread and reports the results as broadcasts.
 */
public class Audio233846_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and both threads; EXPAND and SAVE read it, and only setPlaylist
	 * writes it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * replaces it for each load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared here, so later intents handled by this
	 * instance also report as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status, sent as the STATUS extra in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns a playlist only when the loader neither fails nor is cancelled and the file is young
	 * enough; otherwise returns null, and status records the reason (or stays as the caller set it
	 * when the loader failed without throwing).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the one-day default, a file stamped two hours ago gives 7,200,000 ms
					// and is FRESH; one stamped 25 hours ago gives 90,000,000 ms and is STALE.
					long age = now - loader.timestamp;
					// A positive maximum age marks older (or future-dated) files as stale
					if (maxAgeMS <= 0 || age >= 0 && age <= maxAgeMS) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setPlaylist(Playlist pPlaylist) {
		currentPlaylist = pPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException, the
	 * method falls through to ERROR_SAVING and an error broadcast. Success returns early after the
	 * SAVED broadcast.
	 */
	private void savePlaylist(Playlist aPlaylist, String filename) {
		if (null != aPlaylist && null != filename && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Remembers the status and persists it so other components can query it
	private void setStatus(PlaylistStatus lStatus) {
		status = lStatus;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev674155.app715704.Audio233846.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", lStatus
						.name());
				// commit writes synchronously on the calling thread, so readStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the STATUS extra; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		// EXPANDING also counts as saving, since an expand may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel running tasks, but let a save in progress finish
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, on the main thread, because onHandleIntent processes intents in order and
		// would only see the CANCEL after the current work. The intent is still queued by super,
		// and onHandleIntent then ignores it.
		if (null != intent && "com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			Playlist resultPlaylist = null;
			String filename;
			if ("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				long maxAgeMS = intent.getLongExtra(
						"com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS); // 24 hours
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					resultPlaylist = loadPlaylist(filename, maxAgeMS);
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled || null != loader && loader.isCancelled()
							|| null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != resultPlaylist) {
						if (null != resultPlaylist) {
							Intent intent1 = new Intent();
							intent1.setAction("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getPlaylist see the
							// new playlist; the status stays FRESH from loadPlaylist.
							setPlaylist(resultPlaylist);
							intent1.putExtra(
									"com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(intent1);
						}
					} else {
						Intent intent1 = new Intent();
						intent1.setAction("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader failed or was cancelled without throwing.
						intent1.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS",
								status.name());
						intent1.putExtra(
								"com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(intent1);
					}
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the current playlist; without one the branch ends in
				// ERROR_EXPANDING with no playlist id.
				final Playlist fromPlaylist = currentPlaylist;
				String playlistId = null;
				if (null != fromPlaylist) {
					playlistId = fromPlaylist.id;
					// All four resource ids must be supplied, since getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the 0
					// default.
					int filesResId = intent
							.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename2 = intent
							.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!("".equals(filename2))) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					// Skips the expansion when a cancel arrived before it started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						return;
					} else if (null != fromPlaylist) {
						Resources resources = this.getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
							if (null != expander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								resultPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Re-checked after expand returns, since a cancel may have arrived while it
					// ran.
					if (cancelled || null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != resultPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != resultPlaylist) {
							Intent intent1 = new Intent();
							intent1.setAction("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(resultPlaylist);
							intent1.putExtra(
									"com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID",
									resultPlaylist.id);
							sendBroadcast(intent1);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, filename2);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	public Audio233846_PlaylistManager() {
		// The name is used for the worker thread that IntentService creates.
		super("Audio233846_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
}
