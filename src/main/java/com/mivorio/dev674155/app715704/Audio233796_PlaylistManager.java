/*
 * Background worker that loads, expands and saves one playlist on request and answers each request
 * with a broadcast. Requests are queued intents handled one at a time in onHandleIntent. A load
 * reads a stored playlist and rejects it when it is too old. An expand adds tracks from
 * string-array resources to the playlist kept in a static field. A save writes that playlist to a
 * file. Every step records a status in a volatile field and in private shared preferences, which
 * other components read through the static helpers; a cancel intent is caught in onStartCommand
 * instead.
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

public class Audio233796_PlaylistManager extends IntentService {

	/**
	 * Intent actions for onHandleIntent; ACTION_CANCEL is acted on in onStartCommand, where it
	 * does not have to wait in the queue.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.action.SAVE";

	/**
	 * Broadcasts all use CATEGORY_DEFAULT: LOADED and SAVED carry EXTRA_FILENAME, NOT_LOADED adds
	 * EXTRA_STATUS, EXPANDED carries EXTRA_PLAYLIST_ID, and ERROR carries EXTRA_STATUS plus
	 * whichever of filename or playlist id is known.
	 */
	public static final String RESULT_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String RESULT_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String RESULT_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String RESULT_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String RESULT_ERROR = "com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.ERROR";

	/** Name of the playlist file to load or save. */
	public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	/** Id of the playlist that was expanded or failed to expand. */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
	/** Name of the status sent along with a failure. */
	public static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
	/** Resource id of the string array of track files. */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	/** Resource id of the string array of track titles. */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource id of the string array of track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource id of the string array of track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Whether to save the playlist after expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Maximum age in milliseconds of a stored playlist before it counts as stale. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives a single service instance: a successful load or expand sets it,
	 * expand and save read it, and other classes reach it through getLoadedPlaylist and
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;

	/**
	 * Set by a cancel intent and never cleared in this class, so later load and expand requests on
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Helper to access the loaded playlist in the intent service.
	 *
	 * @return The loaded playlist.
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * Returns null unless loading neither failed nor was cancelled and the playlist is fresh. With
	 * the default maximum of 86400000 ms, a playlist stored 25 hours earlier has age 90000000 and
	 * is STALE. A negative age, meaning a stored timestamp after now, is STALE too, and a maximum
	 * of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
		Playlist playlist = null;
        // Load the stored playlist
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before load, so the time spent reading the file is not added to the age.
                long timestamp = System.currentTimeMillis();
                storage.load(this, filename);
	            // Only use the playlist if loading was neither cancelled nor failed
	            if (!storage.isCancelled() && !storage.hasFailed()) {
	                // Check if it's stale now
	                long age_ms = timestamp - storage.timestamp;
	                if (max_age_milliseconds > 0 && (age_ms < 0 || age_ms > max_age_milliseconds)) {
		                saveStatus(PlaylistStatus.STALE);
	                } else {
		                playlist = storage.createPlaylist(this);
		                saveStatus(PlaylistStatus.FRESH);
	                }
	            }
            } catch (FileNotFoundException e) {
	            // This catch must come before the IOException one, its superclass, or a missing
	            // file would be reported as ERROR_LOADING.
	            saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
	            saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
    }

	/**
	 * Reads the value saveStatus stored, so any component can query it without a service instance;
	 * it is UNKNOWN if nothing was stored yet. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) { Audio233796_PlaylistManager.loadedPlaylist = loadedPlaylist; }

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING with RESULT_ERROR, as an
	 * IOException does. Success gives SAVED and RESULT_PLAYLIST_SAVED. Replacing storage lets
	 * onDestroy find this loader, and while status is SAVING it is not cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			saveStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					// Saved, so pass it on
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(RESULT_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio233796_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored status is up to date before any broadcast sent
	 * after this call, and readStatus in a receiver sees it.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio233796_PlaylistManager() {
		super("Audio233796_PlaylistManager");
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers record the failure with saveStatus
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(RESULT_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio233796_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio233796_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(Audio233796_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, so they show the last step recorded even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel pending loading unless saving, so a save can complete
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
		        saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day when the extra is absent.
                long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
	                saveStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age_milliseconds);
                    // Any of three cancel signals overrides the load result: the service flag, the
                    // loader's state, or an expander left cancelled by an earlier request.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Loaded, so pass it on
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(RESULT_PLAYLIST_LOADED);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // Stored before the broadcast, so a receiver calling
	                            // getLoadedPlaylist finds the new playlist.
	                            loadedPlaylist = playlist;
                                broadcastIntent.putExtra(Audio233796_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Not loaded, so notify
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(RESULT_PLAYLIST_NOT_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Here status holds what loadPlaylist recorded, such as STALE or
	                        // NOT_FOUND, so receivers can tell why nothing was loaded.
	                        broadcastIntent.putExtra(Audio233796_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Audio233796_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
	                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
                    }
                }
	        } else if (ACTION_EXPAND.equals(action)) {
		        saveStatus(PlaylistStatus.EXPANDING);
		        // Expand loaded playlist
		        Playlist playlist = loadedPlaylist;
		        if (playlist != null) {
			        String playlist_id = playlist.id;
	                // A missing resource id defaults to 0, and getStringArray throws
	                // Resources.NotFoundException for an id it cannot resolve.
	                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // A null filename passes this test, and savePlaylist then rejects it with
			        // ERROR_SAVING.
			        boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                if (cancelled) {
		                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlist.id);
	                    playlist = null;
	                    return;
	                } else {
	                    Resources res = getResources();
	                    if (res != null) {
	                        // Expand the loaded playlist with the tracks from the resources
	                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                        if (expander != null) {
	                            String[] files = res.getStringArray(files_res_id);
	                            String[] titles = res.getStringArray(titles_res_id);
	                            String[] descs = res.getStringArray(descs_res_id);
	                            String[] types = res.getStringArray(types_res_id);
		                        // The four arrays go to expand together, and build produces the
		                        // new playlist that replaces the local copy.
		                        playlist = expander.expand(files, titles, descs, types).build();
	                        } else {
		                        playlist = null;
	                        }
	                    } else {
		                    playlist = null;
	                    }
	                }
				    // Checked again after expanding, because a cancel intent can arrive on the
				    // main thread while expand runs.
				    if (cancelled || (expander != null && expander.isCancelled())) {
			            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist_id);
			        } else if (playlist != null) {
		                saveStatus(PlaylistStatus.EXPANDED);
	                    // Expanded, so pass it on
	                    if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(RESULT_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    loadedPlaylist = playlist;
	                        broadcastIntent.putExtra(Audio233796_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	                        sendBroadcast(broadcastIntent);
	                    }
		                // Runs in the same request after the EXPANDED broadcast, so receivers get
		                // EXPANDED before SAVED or ERROR.
		                if (save_after_expanding) {
			                savePlaylist(playlist, filename);
		                }
	                } else {
		                saveStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlist_id);
	                }
		        } else {
			        // No playlist has been loaded, so the error broadcast has no playlist id.
			        saveStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
		        }
	        } else if (ACTION_SAVE.equals(action)) {
		        saveStatus(PlaylistStatus.SAVING);
		        // Save loaded playlist
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Saves whatever the static field holds, which may come from a load, an expand or
		        // setLoadedPlaylist.
		        savePlaylist(loadedPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
		        // Cancelling is handled in onStartCommand()
            }
		}
	}

	/** Handle intents starting the service.
	 * ACTION_CANCEL is intercepted here, since queued intents are only handled after the current one has finished. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so the worker sees this flag while it is
				// still inside onHandleIntent.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service right away
				stopSelf();
			}
		}
		// Every intent, cancel included, still goes to IntentService's queue, and onHandleIntent
		// does nothing for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

}
