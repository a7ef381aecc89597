/*
 * Loads, expands and saves a playlist in the background, choosing the job by intent action, one
 * intent at a time. Each job records its progress through setStatus, which also writes it to
 * shared preferences, and reports its result as a broadcast. The in-memory playlist is kept in a
 * static field, replaced after a successful load or expansion, and read by expansion and save.
 * Cancellation arrives through onStartCommand on the main thread and sets flags that the worker
 * thread checks after a load or expansion returns.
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
import com.mivorio.dev674155.app715704.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233844_PlaylistManager extends IntentService {

	public Audio233844_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio233844_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	// Shared preferences file holding the playlist status.
	private static final String PREFS_FILE = "com.mivorio.dev674155.app715704.Audio233844.PlaylistManager";
	
	// Current playlist, kept in memory and shared with other components.
	private static Playlist currentPlaylist;
	// Last status set by this service; it is also written to the shared
	// preferences so that other components can read it without intents.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise parses the name that setStatus
	 * wrote with name(), which valueOf maps back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Each helper takes one fresh snapshot of the stored status, so two checks cannot disagree
	 * mid-call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	/**
	 * The field is set before anything else because broadcastError reads it, and commit() writes
	 * synchronously, so other components see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared with the rest of
	 * the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;

	}
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent; volatile makes the write visible there.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander expander;
	
	@Override
	public void onDestroy() {
		// The same loader field holds both load and save jobs; a running job is cancelled unless
		// the status is SAVING, so destroying the service does not interrupt a save.
		if ((status != PlaylistStatus.SAVING) && 
					(playlistStore != null) &&
					(playlistStore.isRunning() || 
							playlistStore.isPending())) {
				playlistStore.state = LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is acted on here because onStartCommand runs at once on the main thread,
		// while onHandleIntent intents wait behind the job that is running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent, including CANCEL, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra given, a playlist up to one day old counts as fresh.
				final long maxMsSinceLastRbSync = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist tempPl = loadPlaylist(filename, maxMsSinceLastRbSync);
					// A cancel that arrives during the load overrides any result, even a playlist
					// that loaded successfully.
					if (cancelled || 
							(((playlistStore != null) && playlistStore.isCancelled())
							|| ((expander != null) && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (tempPl != null) {
						if (tempPl != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = tempPl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left behind, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
				// playlist partway through the expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing id extra defaults to 0, which is not a valid resource, so callers
					// must supply all four array ids.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty; a null
					// filename passes this check and then makes savePlaylist report ERROR_SAVING.
					final boolean savePlaylist = ((!"".equals(filename))
							&& (intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false)));
					Playlist tempPl = null;
					// Cancelled before expansion started: report it and do no work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null) {
						tempPl = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it while expand runs on this thread.
							expander = new PlaylistExpander(
									playlist.id,
									playlist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								PlaylistExpander playlistExpander = expander;
								tempPl = playlistExpander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expansion overrides the built playlist.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (tempPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (tempPl != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = tempPl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									tempPl.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the expanded broadcast, so receivers may get
						// PLAYLIST_EXPANDED followed by either a saved or an error broadcast.
						if (savePlaylist) {
							savePlaylist(tempPl, filename);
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
				// Saves whatever playlist is current; when none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233844.PlaylistManager.action.LOAD";
	static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233844.PlaylistManager.action.SAVE";
	// Sets the cancelled flag and cancels any running load or expansion.
	static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233844.PlaylistManager.action.CANCEL";

	/**
	 * The value is in milliseconds, and zero or less accepts any age.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev674155.app715704.Audio233844.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Sent when no playlist was loaded; the status extra tells why.
	static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev674155.app715704.Audio233844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev674155.app715704.Audio233844.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Status extra sent with the error and not-loaded broadcasts.
	static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";

	static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233844.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev674155.app715704.Audio233844.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Error broadcast; the intent extras describe the error.
	static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev674155.app715704.Audio233844.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Storing the loader in playlistStore and setting the status to SAVING lets onDestroy see that
	 * a save is in progress and leave it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					// Only IOException is caught here; any other exception leaves the status at
					// SAVING.
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable, and sets the
	 * status for each case except a cancel or failure flagged by the loader without an exception.
	 */
	private Playlist loadPlaylist(String filename, long maxMsSinceLastRbSync) {
		Playlist tempPlaylist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load, so age is measured from the time of the request and not
				// from when the load finished.
				final long requestTime = System.currentTimeMillis(); 
				playlistStore.load(this, filename);
				// A non-positive maximum age means any age is accepted.
				if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
					// Example: with a one-day limit of 86,400,000 ms, a file modified two hours
					// earlier is 7,200,000 ms old and counts as fresh. A timestamp later than
					// requestTime gives a negative age and is stale.
					if ((maxMsSinceLastRbSync <= 0) ||
							(((requestTime - playlistStore.timestamp) >= 0) &&
							(((requestTime - playlistStore.timestamp) <= maxMsSinceLastRbSync)))) {
						tempPlaylist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tempPlaylist;
	}

	/**
	 * The status extra comes from the field, so callers set the status first; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
}
