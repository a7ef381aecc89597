package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio233827_PlaylistManager extends IntentService {
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int. This is used when a LOAD intent has
	 * no max-age extra.
	 */
	static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
	
	/**
	 * Static, so it outlives this service instance. LOAD sets it, EXPAND replaces it, and SAVE
	 * reads it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The last status passed to setStatus. Error and not-loaded broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each request and reached from the main thread by onStartCommand and onDestroy to
	 * stop the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio233827_PlaylistManager() {
		super("Audio233827_PlaylistManager");
	}

	/**
	 * @return the loaded playlist or null
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Loads a {@link Playlist} from the specified file name.
	 * @param fileName - unqualified name of the playlist file.
	 * The directory containing the files may not be specified.
	 * @param maxAge - The maximum age of the playlist between
	 * the current time and when it was previously saved in milliseconds.
	 * Set to 0 or less to allow a playlist of any age to be loaded.
	 * @return The loaded playlist or null if the status was not FRESH.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			boolean canceled = false;
			try {
				// The time is taken before load, so time spent loading does not count toward the
				// playlist's age.
				long time = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed load with no exception sets no status here, so the status
				// stays LOADING and null is returned.
				canceled = loader.isCancelled() || loader.hasFailed();
				if (!canceled) { 
					// Example: with maxAge 86,400,000 and a file saved 25 hours ago, age is
					// 90,000,000, so the status is STALE and null is returned. A negative age,
					// meaning a timestamp later than now, also counts as STALE.
					long age = (time - loader.timestamp);
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * Gets the current status of {@link Playlist} from the shared preferences.
	 * @param context
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This reads the same preferences file that setStatus writes. valueOf throws
		// IllegalArgumentException if the stored name is not a PlaylistStatus constant.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the loaded playlist.
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist.  If the playlist is null, the filename is null
	 * or empty, or writing fails, it will broadcast the PlaylistManager.broadcast.ERROR
	 * intent with the PlaylistManager.extra.FILENAME value set to the given file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = true;
		// A null playlist, or a null or empty name, goes straight to the error path with error
		// still true.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The save gets its own loader, so a CANCEL during the save acts on it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(resultIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Sets the status of {@link Playlist} in the shared preferences.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, so a broadcast sent next carries the new status. commit
		// writes synchronously, so getStatus sees the value on return.
		this.status = status; 
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts a PlaylistManager broadcast.ERROR intent with the status attached.
	 * @param fileName -  The playlist file name to attach to the intent. 
	 * This may specify only the filename without the directory name.
	 * @param playlistId - The ID of the playlist.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the most recent setStatus call, so callers set the status before
		// broadcasting.
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * @param context the context used to get the shared preferences
	 * @return true if the service status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return true if the service status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return true if the service status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. The loader is only cancelled for other states.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel(); 
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is skipped.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// When the extra is absent the 24-hour default applies. A value of 0 or less
				// accepts a playlist of any age.
				long maxAge = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {		
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getLoadedPlaylist
							// find it.
							loadedPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(resultIntent);
						}
					}
					else {
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING
						// after a silent loader failure.
						resultIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(resultIntent);
					}
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist left by an earlier LOAD or EXPAND. If there is none,
				// ERROR_EXPANDING is broadcast with no id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing extra yields 0, and getStringArray rejects that with
					// Resources.NotFoundException.
					int filesResource = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResource = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResource = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResource = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName =intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, so saving then depends only on the flag,
					// and savePlaylist turns the null name into ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName);
					saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResource);
								String[] titles = resources.getStringArray(titlesResource);
								String[] descriptions = resources.getStringArray(descriptionsResource);
								String[] trackTypes = resources.getStringArray(trackTypesResource);
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// the expander may be left over from an earlier request
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							loadedPlaylist = newPlaylist;
							resultIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(resultIntent);
						}
						// The save runs only after PLAYLIST_EXPANDED is sent, so receivers get
						// that first, then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							playlist = newPlaylist;
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is recorded before savePlaylist checks its arguments.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String fileName =intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread, so CANCEL reaches running work at once instead of
				// waiting behind queued requests. The flag is never cleared in this class.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// With no start id, this stops the service whatever else is queued, and onDestroy
				// then cancels the loader and expander again.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
