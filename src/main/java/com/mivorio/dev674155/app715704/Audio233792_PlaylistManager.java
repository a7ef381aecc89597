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

// PlaylistManager loads, expands and saves playlists so that the IO is done on the IntentService's worker thread
// rather than on the main UI thread of the application. The IO calls are made directly from onHandleIntent().
//
// Callers can query whether the playlist is being loaded/expanded or saved (through the readStatus method).
// Results are reported back through broadcasts.
//
public class Audio233792_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance and is shared with UI code in the
	 * same process. Reads and writes are plain reference swaps without synchronization.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread. The persisted copy in
	 * shared preferences is what readStatus sees.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker. Nothing shown ever resets
	 * it, so after a cancel this instance reports later LOAD and EXPAND intents as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Volatile so a CANCEL handled on the main thread reaches the same loader or expander the
	 * worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio233792_PlaylistManager() {
		super("Audio233792_PlaylistManager");
	}

	// Returns the current playlist (not synchronized).
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null for stale, missing, unreadable, cancelled or failed files. If the loader was
	 * cancelled or failed without an exception, the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Creates a single PlaylistLoader to load the playlist from file; it is cancelled in onDestroy if still running.
		Playlist resultPlaylist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			Playlist loadedPlaylist;
			try {
				// We need to determine if the data is not older than the user specified max number of millisecs old.

				long currentMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Ensure the file is not older than the user specified millisecs
					// If maxAgeMillisecs <= 0 then file age is ignored/disabled
					long ageMillisecs = currentMillisecs - loader.timestamp;
					// A negative age means the file's timestamp is ahead of the clock, and it is
					// treated as stale. With the default max age of 86400000 ms, a 25-hour-old
					// file (age 90000000) is STALE. With a max age of 0, any age loads.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.createPlaylist(this); // pass in self as the context
						updateStatus(PlaylistStatus.FRESH);
						resultPlaylist = loadedPlaylist;
					}
				}
			} catch (FileNotFoundException fnfex) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be caught there.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return resultPlaylist;
	}

	// Reads the last status saved to shared preferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		// The file name and "STATUS" key must match updateStatus. Mode 0 is MODE_PRIVATE.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, for
			// example after a constant is renamed.
			retval = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return retval;
	}

	// Main UI thread might check whether the playlist is currently being expanded
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	// Main UI thread might check whether the playlist is currently being loaded or expanded
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Main UI thread might check whether the playlist is currently being saved or expanded
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Sets the current playlist that other users of the playlist manager get.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success only
	 * PLAYLIST_SAVED is broadcast.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		// Creates a single PlaylistLoader to save the playlist to file. Any failure ends in an ERROR_SAVING broadcast.
		if ((toSave != null) && (filename != null) && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename); // pass in self as the context
				updateStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedIntent);
				// Returning here keeps a successful save from falling through to the error
				// broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for rejected arguments and after an IOException.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 * Blocking is acceptable because callers run on the worker thread.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		// Save the status to shared prefs
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current status, so updateStatus must be called before this. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a load is cancelled, while the expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			// If the loader was used to load a playlist then we need to cancel this
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// If the expander was used to expand the current playlist then again this needs to be cancelled
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				// Load playlist from given filename.
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours (86400000 ms) when the extra is absent. Zero or a negative
				// value disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					if (!cancelRequested) {
						// The expander field may still hold one from an earlier EXPAND on this
						// instance, and if it was cancelled, this load is reported as cancelled
						// too.
						if ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
							// Only report the result if neither the loader nor the expander was cancelled
							if(loadedPlaylist != null) {
								// Make the loaded playlist current and tell the UI thread which file it was loaded from
					        	if (loadedPlaylist != null) {
					        		Intent playlistLoadedIntent = new Intent();
					        		playlistLoadedIntent.setAction("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        	// Set before broadcasting so receivers calling
						        	// getCurrentPlaylist get the new playlist.
						        	setCurrentPlaylist(loadedPlaylist);
						        	playlistLoadedIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
						        	sendBroadcast(playlistLoadedIntent);
					        	}
				        	} else {
								// Tell the UI thread the playlist was not loaded, passing the status as a token it can translate.
								Intent errorIntent = new Intent();
								errorIntent.setAction("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
								// LOADING if the loader failed without an exception.
								errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
								errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(errorIntent);
							}
						} else {
							// the loader or the expander was cancelled
							updateStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						// a cancel was requested
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// The intent tells us the resource IDs we need to build an expanded copy of the current playlist.
				// The original playlist is not touched while the new one is being built.
				Playlist toExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				String savedPlaylistId = null;
				if (toExpand != null) {
					savedPlaylistId = toExpand.id;
					// Missing ids default to 0, for which getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the save flag is still read, and
					// savePlaylist then ends in ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
		        	
		        	if (cancelRequested) {
						// a cancel was requested before the expansion started
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
		        	} else if (toExpand != null) {
		        		Resources res = getResources();
		        		if (res != null) {
			        		expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
			        		if (expander != null) {
				        		String[] files = res.getStringArray(filesResId);
				        		String[] titles = res.getStringArray(titlesResId);
				        		String[] descs = res.getStringArray(descriptionsResId);
				        		String[] types = res.getStringArray(trackTypesResId);
				        		expandedPlaylist = expander.expand(files, titles, descs, types).build();
			        		}
		        		}
		        	}
					if (cancelRequested || (expander != null && expander.isCancelled())) {
						// the expander was requested to cancel the expansion of tracks
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylistId);
					} else if(expandedPlaylist != null) {
						// Make the expanded playlist current and tell the UI thread
						updateStatus(PlaylistStatus.EXPANDED);
			        	if (expandedPlaylist != null) {
			        		Intent currentPlaylistExpandedIntent = new Intent();
			        		currentPlaylistExpandedIntent.setAction("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        		currentPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Same order as for loading: the playlist is made current before the
				        	// broadcast.
				        	setCurrentPlaylist(expandedPlaylist);
				        	currentPlaylistExpandedIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				        	sendBroadcast(currentPlaylistExpandedIntent);
			        	}
			        	// Save the expanded playlist to the given file if requested; we are already on the worker thread.
			        	if(saveAfterExpanding) {
							// This runs after PLAYLIST_EXPANDED was sent, so the status moves on
							// from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
			        	}
			        } else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savedPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// This saves whatever playlist is current when the intent is handled. If none is,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.action.CANCEL".equals(action))) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy rather than waiting its turn.
			if ("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.action.CANCEL".equals(action)) {
				// toggle a cancel requested field which the worker thread checks so that it can exit early
				cancelRequested = true;
				// specifically cancel anything that may be in the midst of being loaded or expanded
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// CANCEL intents are still queued here, and onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}
