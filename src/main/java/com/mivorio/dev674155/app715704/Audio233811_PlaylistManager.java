package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and
 * broadcasts the results.
 */
public class Audio233811_PlaylistManager extends IntentService {

	///////////////////////////////////////////////////////////////////////////
	//
	// Intent Actions, Broadcasts and Extras
	//

	static final String ACTION_LOAD =
		"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
		"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
		"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.action.SAVE";
	/**
	 * CANCEL is acted on in onStartCommand on the main thread, so it takes effect while
	 * onHandleIntent is still busy with an earlier intent.
	 */
	static final String ACTION_CANCEL =
		"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends with no playlist and no cancellation. EXTRA_STATUS is then STALE,
	 * NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without throwing.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
		"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	///////////////////////////////////////////////////////////////////////////
	//
	// Private Fields
	//

	// Volatile because both the IntentService thread and the main UI thread may
	// both read/write to them.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this flag is never cleared in this class, so every later LOAD or EXPAND handled by
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance. The UI reads it after a LOADED or
	 * EXPANDED broadcast, which carries only a file name or id.
	 */
	private static Playlist currentPlaylist;

	///////////////////////////////////////////////////////////////////////////
	//
	// Public Methods
	//

	public Audio233811_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio233811_PlaylistManager");
	}

	/**
	 * Get the status from the most recent status broadcast,
	 * or PlaylistStatus.UNKNOWN if no status broadcasts have been sent
	 *
	 * @param context The current context
	 * @return The latest broadcasted status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match setStatus, which writes them.
		SharedPreferences prefs =
			context.getSharedPreferences(
				"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored value is an enum name, so renaming or removing a PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException for an old stored status.
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Is the playlist currently being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist currently being loaded or expanded?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist currently being saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// IntentService Overrides
	//

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Tell the loader to cancel
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Tell the expander to cancel
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, 
		int flags, 
		int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so this reaches
			// a loader or expander that onHandleIntent is still running.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Flag the cancellation and stop any running loader or expander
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
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * onHandleIntent is called in an another thread, so it can safely do long
	 * operations (like file I/O). To facilitate these operations, an instance
	 * of PlaylistLoader is saved as an instance property.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set the initial status
				setStatus(PlaylistStatus.LOADING);

				// Load the playlist
				String playlistFileName =
					intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24*60*60*1000 = 86,400,000 ms, one day. Zero or less turns the
				// freshness check off.
				long maxPlaylistAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				// A null name is broadcast with no file name extra, and an empty one with "" as
				// the file name.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMillisecs);
					// Cancellation is checked only after loading returns, so a playlist loaded
					// before the cancel arrived is discarded. A cancelled expander still held from
					// an earlier EXPAND also counts.
					if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
						// We were cancelled while loading, so report the cancellation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (playlist == null) {
							// Nothing usable was loaded, so report it
							// together with the current status
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							sendBroadcast(resultIntent);
						} else {
							// Send the playlist
							if (playlist != null) {
								// Send the loaded playlist
								Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist itself is kept in a static field
								// shared with the main UI thread; only the file
								// name travels with the broadcast.
								currentPlaylist = playlist;
								responseIntent.putExtra(EXTRA_FILENAME, playlistFileName);
								sendBroadcast(responseIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set the initial status
				setStatus(PlaylistStatus.EXPANDING);

				// Store playlist state on entry to the expansion block
				Playlist localPlaylist = currentPlaylist;
				// Working from the local reference keeps the input fixed if the UI calls
				// setCurrentPlaylist meanwhile.
				if (localPlaylist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = localPlaylist.id;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, and the save then fails in savePlaylist
					// with ERROR_SAVING.
					boolean savePlaylistAfterExpanding =
						(!"".equals(playlistFileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// If status is currently cancelled, don't expand
					// the playlist and post a cancelled status
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
					} else {
						// Try to expand the playlist
						Resources resources = getResources();
						if (resources != null) {
							// Expand the playlist
							expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
							if (expander != null) {
								// An id left at the default 0 names no resource, so getStringArray
								// throws Resources.NotFoundException, which is not caught here.
								// All four ids are required.
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Checked before the result, so a cancel during build() wins even if a
					// playlist came back.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above
					} else if (this.cancelled || (expander != null && expander.isCancelled())) {
						// We were cancelled while processing,
						// so return an error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Send the expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist itself is kept in a static field
							// shared with the main UI thread; only its id
							// travels with the broadcast.
							currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(responseIntent);
						}

						// Runs after the EXPANDED broadcast, so receivers get a second broadcast,
						// SAVED or ERROR, and the status moves on to SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					} else {
						// No playlist was expanded,
						// so return an error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set the initial status
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist
				String playlistFileName =
					intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds at this moment. Null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// There's nothing to do here: the cancel intent is handled
				// in onStartCommand(), which sets the cancelled flag.
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Private Methods
	//

	private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;

		// Create a loader for reading the playlist file
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// A cancelled or failed load that throws nothing returns null and leaves the
				// status at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check that the playlist is still fresh
					long playlistAgeMillisecs = now - loader.timestamp;
					// With the one-day default, a file last modified 90,000,000 ms ago is STALE
					// and is not parsed. A negative age, meaning a modification time in the
					// future, is also STALE.
					if (maxPlaylistAgeMillisecs > 0 && (
						playlistAgeMillisecs < 0 ||
						playlistAgeMillisecs > maxPlaylistAgeMillisecs)
					) {
						// Set the playlist loading status to 'STALE'
						setStatus(PlaylistStatus.STALE);
					} else {
						// Parse the playlist into the playlist structure
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Set the playlist loading status to 'NOT_FOUND'
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Any other IOException lands here. FileNotFoundException is caught first because
				// it is a subclass.
				e.printStackTrace();
				// Set the playlist loading status to 'ERROR_LOADING'
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// Check if there is a playlist to save
		if (playlist == null
			|| playlistFileName == null || "".equals(playlistFileName)) {
			// Return an error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			// Update the playlist status to 'SAVING'
			setStatus(PlaylistStatus.SAVING);

			// Create a loader for writing the playlist file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// Save the playlist
					loader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);

					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					sendBroadcast(responseIntent);
				} catch (IOException e) {
					e.printStackTrace();
					// Set the playlist saving status to 'ERROR_SAVING'
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}

	/**
	 * The field also feeds EXTRA_STATUS in broadcastError, so callers set the status before
	 * broadcasting an error.
	 */
	private void setStatus(PlaylistStatus status) {
		// Set the playlist status
		this.status = status;

		// Store the status
		SharedPreferences prefs = 
			getSharedPreferences(
				"com.mivorio.dev674155.app715704.Audio233811.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously on this worker thread, so the status is stored
				// before the broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFileName, String playlistId) {
		// Return an error
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			// This is used to identify errors that come from the Load or Save
			// operations
			resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		// Expand errors carry the playlist id instead. Neither extra means there was no file name
		// or no playlist.
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(resultIntent);
	}

}
