/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on its worker thread,
 * and reports each outcome by broadcast. Requests arrive as LOAD, EXPAND, SAVE or CANCEL intents.
 * onHandleIntent processes them one at a time. onStartCommand handles CANCEL at once on the main
 * thread by setting the volatile fields the worker checks. Each outcome is recorded through
 * setStatus, which keeps a PlaylistStatus in a field and in shared preferences, so other
 * components can poll it through readStatus and the isLoading, isSaving and isExpanding helpers. A
 * successful load or expansion replaces the static current playlist, which later EXPAND and SAVE
 * requests read, so a LOAD has to come first.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev674155.app715704.Playlist.PlaylistExpander;
import com.mivorio.dev674155.app715704.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233842_PlaylistManager extends IntentService {
	/**
	 * Held statically so it outlives the service instance and other classes can read it through
	 * getCurrentPlaylist. EXPAND and SAVE work on whatever was last loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	public Audio233842_PlaylistManager() {
		super("Audio233842_PlaylistManager");
	}

	/**
	 * Name of the preferences file that holds the last status under the key STATUS.
	 */
	public static final String PREFS = "com.mivorio.dev674155.app715704.Audio233842.PlaylistManager";
	
    /**
     * ACTION_ names are the intent actions this service accepts. BROADCAST_ names are the actions
     * of the intents it sends back.
     */
    protected static final String BROADCAST_MASK  = "com.mivorio.dev674155.app715704.Audio233842.PlaylistManager";
    protected static final String ACTION_PREFIX   = BROADCAST_MASK + ".action.";
	protected static final String ACTION_LOAD     = ACTION_PREFIX + "LOAD";
	protected static final String ACTION_EXPAND   = ACTION_PREFIX + "EXPAND";
	protected static final String ACTION_SAVE     = ACTION_PREFIX + "SAVE";
	protected static final String ACTION_CANCEL   = ACTION_PREFIX + "CANCEL";

	protected static final String BROADCAST_PREFIX          = BROADCAST_MASK + ".broadcast.";
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR           = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extras carry request parameters in, and results such as the status name, filename or
	 * playlist id out.
	 */
	private static final String EXTRA_PREFIX                   = "com.mivorio.dev674155.app715704.PlaylistManager.extra.";
	protected static final String EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
	/**
	 * Reads the stored status rather than the field, so any component can call it without a
	 * service instance. It returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	
	/**
	 * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null
	 * and, except after a cancel or a loader failure, records the reason in the status.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMS) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
        if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long current = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, the status stays as the
				// caller set it (LOADING) and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = current - loader.timestamp;
					// A maxAgeMS of 0 or less turns off the age check. Example: with the one-day
					// default of 86,400,000 ms and a timestamp two days old, age is 172,800,000,
					// so the status becomes STALE and no playlist is built. A timestamp in the
					// future (negative age) is also STALE.
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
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
	 * Writes the playlist through a new PlaylistLoader and announces success with PLAYLIST_SAVED,
	 * which carries the filename. A null playlist, or a null or empty filename, is reported as
	 * ERROR_SAVING and no write is attempted.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Assigning the field lets onDestroy and a CANCEL reach this loader, but onDestroy leaves
		// it alone while the status is SAVING.
		loader = new PlaylistLoader(playlist);
        if (loader != null) {
			try {
				loader.save(this, filename);
	
				setStatus(PlaylistStatus.SAVED);
				Intent intent=new Intent();
	    	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) { 
				e.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        }
	}
	
	/**
	 * Sets the field first, then commits synchronously to preferences, so readStatus in another
	 * component sees the new value before any following broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name, so setStatus has to be called before
	 * this. The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent=new Intent();
	    intent.setAction(BROADCAST_ERROR);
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
	
	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Expansion counts as both loading and saving, because an EXPAND request may save its result
	 * afterwards.
	 */
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Marks a pending or running loader cancelled, but leaves it untouched while a save is in
		// progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives. onHandleIntent would see it only after the current job finished. The
			// intent is still passed to super, so it later reaches onHandleIntent, where it does
			// nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file is read, so components that poll the status
				// can see the work in progress.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylistFile(filename, maxAgeMS);
				
					// Cancellation takes precedence over any result, even a playlist that has
					// already loaded.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Only a successful load replaces the current playlist. It is set
							// before the broadcast so that receivers can fetch it.
							Intent intent1=new Intent();
				    	    intent1.setAction(BROADCAST_PLAYLIST_LOADED);
				    	    intent1.addCategory(Intent.CATEGORY_DEFAULT);
				    	    setCurrentPlaylist(loadedPlaylist);
				    	    intent1.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent1);
						}
					} else {
						// EXTRA_STATUS carries the status left by loadPlaylistFile, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent intent1=new Intent();
			    	    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	    intent1.addCategory(Intent.CATEGORY_DEFAULT);
			    	    intent1.putExtra(EXTRA_STATUS, status.name());
			    	    intent1.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent1);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from the current playlist, so an earlier LOAD or EXPAND must
				// have set it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;

					if (originalPlaylist != null) {
						String originalPlaylistId = originalPlaylist.id;

						// Each extra names a string-array resource, and the four arrays are passed
						// to the expander in this order.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

						String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
						
						// A missing filename also passes the empty-string test. In that case
						// savePlaylist records ERROR_SAVING and broadcasts an error.
						boolean savePlaylist = (!"".equals(expandedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
						
						// A cancel that arrived before expansion starts skips the expander
						// entirely.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalPlaylistId);
						} else if (originalPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
								if (expander != null) {
									String[] expandFiles = resources.getStringArray(filesResId);
									String[] expandTitles = resources.getStringArray(titlesResId);
									String[] expandDescriptions = resources.getStringArray(descriptionsResId);
									String[] expandTrackTypes = resources.getStringArray(trackTypesResId);
									
									expandedPlaylist = expander.expand(
											expandFiles, expandTitles, expandDescriptions, expandTrackTypes).build();
								}
							}
						}

						// This status is set only by the early cancel branch above, so the checks
						// below apply only to an attempted expansion.
						if (status == PlaylistStatus.CANCELLED_EXPANDING) {
							// The cancellation has already been reported above.
						} else if (cancelled || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalPlaylistId);
						} else if (expandedPlaylist != null) {
							// The expanded playlist replaces the current one and is announced by
							// id before any save. Receivers therefore get PLAYLIST_EXPANDED first
							// and then, if a save was requested, PLAYLIST_SAVED or an error.
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent intent1=new Intent();
					    	    intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	    intent1.addCategory(Intent.CATEGORY_DEFAULT);
					    	    setCurrentPlaylist(expandedPlaylist);
					    	    intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(intent1);
							}
							if (savePlaylist) {
								savePlaylist(expandedPlaylist, expandedFileName);
							}
						} else {
							// Reached when no Resources object was available or the expander
							// produced no playlist.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
						
					} else {
						// With no current playlist there is nothing to expand and no id to report.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. savePlaylist checks the playlist and
				// filename again and may replace this status with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
