/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, keeping the working playlist in a static field. LOAD reads a file and accepts it only if
 * it is young enough. EXPAND rebuilds the current playlist from four string-array resources and
 * may then save it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * in a field and in private SharedPreferences, which the static helpers read back. Outcomes go out
 * as broadcasts with filename, playlist id or status extras, and CANCEL is acted on in
 * onStartCommand so it can interrupt work already running.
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

public class Audio233779_PlaylistManager extends IntentService {

	final static String IN_ACTION_PREFIX = "com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.action.";
	/**
	 * Holds the same text as OUT_EXTRA_PREFIX, so the FILENAME extra key is identical in requests
	 * and in broadcasts.
	 */
	final static String IN_EXTRA_PREFIX = "com.mivorio.dev674155.app715704.PlaylistManager.extra.";
	final static String LOAD_INTENT = IN_ACTION_PREFIX + "LOAD";
	final static String EXPAND_INTENT = IN_ACTION_PREFIX + "EXPAND";
	final static String SAVE_INTENT = IN_ACTION_PREFIX + "SAVE";
	final static String CANCEL_INTENT = IN_ACTION_PREFIX + "CANCEL";

	final static String OUT_BROADCAST_PREFIX = "com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.";
	final static String OUT_EXTRA_PREFIX = "com.mivorio.dev674155.app715704.PlaylistManager.extra.";
	final static String PLAYLIST_LOADED_BROADCAST = OUT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final static String PLAYLIST_NOT_LOADED_BROADCAST = OUT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String PLAYLIST_EXPANDED_BROADCAST = OUT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	final static String PLAYLIST_SAVED_BROADCAST = OUT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	final static String ERROR_BROADCAST = OUT_BROADCAST_PREFIX + "ERROR";

	/**
	 * Static so the playlist outlives each service instance and is reachable through getPlaylist
	 * and setPlaylist; in this class only a successful load or expand, or setPlaylist, replaces
	 * it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio233779_PlaylistManager() {
		super("Audio233779_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because queued intents wait for the
			// current one to finish; this sets the flag the worker checks after each step and
			// cancels the active loader and expander.
			if (CANCEL_INTENT.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, still goes to the queue; a queued CANCEL does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_INTENT.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(IN_EXTRA_PREFIX + "FILENAME");
				// Defaults to one day when the extra is absent; zero or a negative value turns the
				// age check off in loadPlaylist.
				final long maxAge = intent.getLongExtra(IN_EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = this.loadPlaylist(filename, maxAge);
					// A cancel during the load, a loader still pending, or an expander still
					// running all discard the result and report CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isPending()) || (expander != null && expander.isRunning())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(OUT_EXTRA_PREFIX + "FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
						broadcast.putExtra(OUT_EXTRA_PREFIX + "STATUS", status.name());
						broadcast.putExtra(OUT_EXTRA_PREFIX + "FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (EXPAND_INTENT.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist so the expansion keeps one target even if
				// setPlaylist runs meanwhile.
				final Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				String filename = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					final int resId = intent.getIntExtra(IN_EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra(IN_EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra(IN_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(IN_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(IN_EXTRA_PREFIX + "FILENAME");
					// Saving needs both the extra set to true and a filename other than the empty
					// string.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(IN_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					// Checked once before work starts, so a cancel that arrived earlier skips the
					// expansion entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so a CANCEL handled on the main thread can stop
							// this expansion.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String[] files = res.getStringArray(resId);
								final String[] titles = res.getStringArray(titleResId);
								final String[] descriptions = res.getStringArray(descResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The four string arrays are looked up from the resource ids in
								// the intent and handed to the expander together.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander still running after expand returns is treated as cancelled, the
					// same as the flag.
					if (this.cancelled || (expander != null && expander.isRunning())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(OUT_EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast, so listeners get
						// PLAYLIST_EXPANDED first and then a saved or error broadcast.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (SAVE_INTENT.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(IN_EXTRA_PREFIX + "FILENAME");
				// Saves whatever playlist is current; with none, savePlaylist records ERROR_SAVING
				// and broadcasts an error.
				this.savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_INTENT.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader ends neither pending nor failed and the file is
	 * young enough; otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		// Stored in the field so onStartCommand and onDestroy can mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before the load call, so time spent loading is not counted in the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isPending() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
					// now gives an age above maxAge, so STALE; a timestamp in the future makes age
					// negative and also counts as STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; anything else, or an IOException while
	 * writing, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy sees this save's loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(OUT_EXTRA_PREFIX + "FILENAME", filename);
				sendBroadcast(broadcast);
				// Returning here keeps the success path from falling through to the error lines
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Writes both the field and private preferences; commit writes synchronously, so getStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences myPrefs = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager", Context.MODE_PRIVATE);
		if (myPrefs != null) {
			final SharedPreferences.Editor editor = myPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers set the error status before calling this.
		broadcast.putExtra(OUT_EXTRA_PREFIX + "STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra(OUT_EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(OUT_EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, which outlives the service instance; returns UNKNOWN when no
	 * status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences myPrefs = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager", Context.MODE_PRIVATE);
		if (myPrefs != null && myPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(myPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * True for LOADING and also for EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus curStatus = getStatus(context);
		return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus curStatus = getStatus(context);
		return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone so the write is not marked cancelled; a
		// pending or running expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
