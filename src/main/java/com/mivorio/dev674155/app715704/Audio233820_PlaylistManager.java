/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread,
 * and keeps the resulting playlist in a static field that the rest of the package shares. Each
 * step records a PlaylistStatus in a volatile field and in a private SharedPreferences file, so
 * the static helpers can report progress from any context. LOAD reads a file and rejects it if it
 * is too old. EXPAND builds a new playlist from four resource string arrays plus the current
 * playlist's id and title, and may then save it. SAVE writes the current playlist. Outcomes go out
 * as broadcasts, and CANCEL is handled on the main thread so it can interrupt a running job.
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

/**
 * This service loads, expands and saves playlists in the background.
 */
public class Audio233820_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus; volatile because onHandleIntent writes it on the
	 * worker thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the running
	 * load or save as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by the CANCEL handling; onHandleIntent checks it after a load and before and after
	 * an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE both read the playlist that
	 * a load or expansion stored here.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Get the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist from file.
	 * @param filename the file to load from
	 * @param max_age length of time playlist is deemed fresh in milliseconds (<=0 for infinite)
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		// Stays null unless the load finished without cancel or failure and the data is fresh; the
		// caller treats null as not loaded.
		Playlist playlist = null;

        Playlist.PlaylistLoader itemList = new Playlist.PlaylistLoader();
        // Published before load starts so a CANCEL arriving mid-load can flag this loader.
        playlistLoader = itemList;

        if (itemList != null) {
            try {
                // Captured before reading, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                itemList.load(this, filename);

                // On cancel or failure without an exception, the status is left as LOADING and
                // null is returned.
                if (!itemList.isCancelled() && !itemList.hasFailed()) {
                	// With the default one-day max age (86,400,000 ms), a timestamp of 1,000 and a
                	// now of 90,000,000 give an age of 89,999,000, which is STALE. A negative age
                	// (a timestamp in the future) is stale too, and max_age <= 0 skips the check
                	// entirely.
                	long age = (now - itemList.timestamp);

                	if (max_age > 0 && (age < 0 || age > max_age)) {
                		setStatus(PlaylistStatus.STALE);
                		
                	} else {
                		playlist = itemList.createPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                	}
                }

            } catch (FileNotFoundException fnfe) {
        		// A missing file gives NOT_FOUND and any other I/O error gives ERROR_LOADING; both
        		// return null.
        		setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
	}
	
	public Audio233820_PlaylistManager() {
		super("Audio233820_PlaylistManager");
	}
	
	/*
	 * These static methods report the state of this service, as stored in the shared preferences.
	 */
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name and key as setStatus, or readers never see the
		// service's status.
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager", Context.MODE_PRIVATE);
		
		if (null != sp && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			currentStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return currentStatus;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers need no service
	 * instance; EXPANDING counts here and in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Saves the current playlist.
	 * @param playlist The playlist
	 * @param filename The filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (null != playlist && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during a save still reaches this wrapper,
			// while onDestroy leaves it alone because the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// tell any interested activities
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save away from the error path below, which is
				// reached only on bad arguments or an IOException.
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field first, then persists it with a synchronous commit, so the stored status is
	 * current before any following broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager", Context.MODE_PRIVATE);
		
		if (null != sp) {
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error intent so that any interested activities can take appropriate action.
	 */
	private void broadcastError(String filename, String playlistId) {
		// tell any interested activities
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set just before, which tells receivers why the job
		// ended.
		broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		
		if (null != filename) {
			broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (null != playlistId) {
			broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// if the service is being destroyed and we are loading or expanding, ensure that we stop as soon as possible
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistLoader) {
				if (playlistLoader.isRunning()
					|| playlistLoader.isPending()) {
					// Only a loader that is still running or pending is marked cancelled, and a
					// save in progress is left to finish.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			// stop current expansion
			if (playlistExpander.isRunning()
				|| playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
				
			// load action
			if ("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the intent omits the extra.
				final long target_age = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, target_age);
					
					// if user has cancelled
					if (cancelled || (null != playlistLoader && playlistLoader.isCancelled())
						|| (null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null == playlist) {
						// tell any interested activities
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND, ERROR_LOADING or still LOADING,
						// depending on how loadPlaylist ended.
						broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (null != playlist) {
							// tell any interested activities
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getCurrentPlaylist
							// see the new playlist; the status stays FRESH from loadPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
				
			// expand action
			else if ("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				
				if (null != playlist) {
					final String playlistId = playlist.id;
					// All four ids must name string-array resources; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					final int filesArray = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArray = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArray = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArray = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, and savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename)
														&& intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					
					// check if cancelled before we started expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						// do the work of expanding a playlist off the main thread
						if (null != playlist) {
							Resources res = getResources();
							
							if (res != null) {
								// Stored in the field before expanding so a CANCEL on the main
								// thread can stop it.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesArray);
									String[] titles = res.getStringArray(titlesArray);
									String[] descriptions = res.getStringArray(descriptionsArray);
									String[] types = res.getStringArray(typesArray);

									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types)
												.build();
								}
							}
						}
					}
						
					// This second check catches a cancel that arrived while expand was running.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						if (null != expandedPlaylist) {
							// tell any interested activities
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers see the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast on the same worker thread, moving the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							// save the newly-expanded playlist (note: runs on same thread)
							savePlaylist(expandedPlaylist, filename);
						}
					
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				
				} else {
					// No loaded playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// save action
			else if ("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself when its arguments are valid, and
				// ERROR_SAVING when they are not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
								getCurrentPlaylist(), 
								intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME")
							);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread as soon as the intent arrives, instead of waiting
			// behind the job running in onHandleIntent.
			if ("com.mivorio.dev674155.app715704.Audio233820.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					Playlist.PlaylistLoader itemList = playlistLoader;
					itemList.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					// stop current expansion
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service even with intents still queued;
				// onDestroy then cancels whatever is still running.
				stopSelf();
			}
		}

	    // The superclass still queues CANCEL for onHandleIntent, where no branch matches it, so
	    // nothing more happens.
	    return super.onStartCommand(intent, flags, startId);
	}
}
