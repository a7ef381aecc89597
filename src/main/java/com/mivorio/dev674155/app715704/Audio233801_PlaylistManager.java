/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each outcome is reported by
 * broadcast, and the current status is recorded in SharedPreferences. The result is kept in the
 * static currentPlaylist, so later intents and other components share it through getPlaylist and
 * setPlaylist. EXPAND and SAVE act on that playlist, so a LOAD or setPlaylist must come first. A
 * CANCEL intent is caught in onStartCommand on the main thread. It sets the cancelled flag and
 * cancels the active loader or expander, and onHandleIntent checks these once its work returns.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev674155.app715704.Playlist.PlaylistExpander;
import com.mivorio.dev674155.app715704.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233801_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread and read on the worker thread, hence volatile; nothing here
	 * clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives this service instance and is shared with every caller of getPlaylist
	 * and setPlaylist in the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy may cancel
	 * it from the main thread.
	 */
	private volatile PlaylistLoader playlistLoader;

	private volatile PlaylistExpander playlistExpander;

	public Audio233801_PlaylistManager() {
		super("Audio233801_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write in progress is not marked cancelled;
		// the expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// Defaults to one day; zero or a negative value disables the staleness check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A null filename leaves out the FILENAME extra, because broadcastError adds only
				// non-null values.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, because a CANCEL may have arrived while the
					// file was being read.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers that call getPlaylist see
								// the new playlist; loadPlaylist has already set the status to
								// FRESH.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra carries whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
							// failure.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A null current playlist goes straight to ERROR_EXPANDING, with neither a
				// filename nor an id in the broadcast.
				Playlist sourcePlaylist = getPlaylist();
				Playlist expanded = null;
				if (sourcePlaylist != null) {
					// Kept so the error broadcasts further down can name the playlist being
					// expanded.
					String originalPlaylistId = sourcePlaylist.id;
					int filesResId = intent
							.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent
							.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Skips the resource reads and the expansion entirely when a CANCEL was
					// received before this point.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before any work, so onStartCommand or
								// onDestroy can cancel it while it expands.
								playlistExpander = new PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.title);
								if (playlistExpander != null) {
									// The four arrays are fetched by the extras' resource ids, and
									// the descriptions array is passed in as the headings.
									String[] trackFiles = res
											.getStringArray(filesResId);
									String[] trackTitles = res
											.getStringArray(titlesResId);
									String[] trackHeadings = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									PlaylistExpander temp = playlistExpander
											.expand(trackFiles,
													trackTitles,
													trackHeadings,
													trackTypes);
									expanded = temp.build();
								}
							}
						}
					}
					// Checked again because cancellation may have happened during expand or build.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist before the broadcast; a requested
								// save follows and sends its own result broadcast.
								currentPlaylist = expanded;
								broadcastIntent.putExtra(
										"com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								sendBroadcast(broadcastIntent);
							}
							// savePlaylist overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,
									originalPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getPlaylist();
				String filename = intent
						.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// A null current playlist, or a null or empty filename, ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent reaches the worker queue, so a CANCEL takes effect
	 * even while another intent is still being handled; the CANCEL intent itself is then queued
	 * and ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if ("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy cancelling the loader and
			// expander once more.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Uses commit rather than apply, so the value is written before the next step runs and
	 * getStatus from other components reads it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev674155.app715704.Audio233801.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(
			ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev674155.app715704.Audio233801.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String statusEnumName = sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusEnumName);
		}
		return status;
	}

	static boolean isExpanding(
			ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load was cancelled, failed, found no file, or found a stale file, and
	 * the status set here tells these cases apart. Example: with the default maxAge of 86,400,000
	 * ms and a file timestamp two days before now, age is 172,800,000 ms, which is greater than
	 * maxAge, so the status is STALE and null is returned. A timestamp later than now gives a
	 * negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so a CANCEL or onDestroy can mark it cancelled mid-load.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before loading, so the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader is cancelled or has failed, the status stays LOADING and null is
				// returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { // Not cancelled or errored
					final long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns right after the PLAYLIST_SAVED broadcast on success; a null playlist, a null or
	 * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so during the save onDestroy's SAVING check keeps it from
			// being cancelled.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell the cause apart, for example NOT_FOUND or
		// CANCELLED_EXPANDING.
		broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

}
