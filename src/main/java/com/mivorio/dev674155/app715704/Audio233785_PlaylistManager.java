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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio233785_PlaylistManager extends IntentService {
	/**
     * An action for loading a playlist from a file.
     */
	public static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.action.LOAD";
	/**
     * An action for expanding the current playlist from resource arrays.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.action.EXPAND";
    /**
     * An action for saving the current playlist to a file.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.action.SAVE";
    /**
     * An action for cancelling the ongoing work.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.action.CANCEL";
    /**
     * The name of the playlist file.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
    /**
     * The maximum age in milli-seconds - after which a loaded playlist is considered stale.
     * A value of zero means that the loaded playlist is considered fresh irrespective of age.
     * The default value is 24 x 60 x 60 x 1000 = 24 Hours = 86400000 ms
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * A boolean indicating whether the expanded playlist should be saved.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
	 * A status indicating the current status of the PlaylistManager.
	 */
    public static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
    /**
     * The id of a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The resource-id of a string array with the audio files of the playlist.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The resource-id of a string array with the titles of the tracks in the playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The resource-id of a string array with the descriptions of the tracks in the playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The resource-id of a string array with the type of each track in the playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    //$$ BROADCASTS $$\\
    /**
     * A broadcast indicating that a load, expand or save was not completed.
     * The status is specified as an EXTRA_STATUS.
     */ 
    public static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.ERROR";
    /**
     * A broadcast indicating that a playlist has been successfully loaded from a file.
     * The name of the loaded file is specified as an EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * A broadcast indicating that an attempt to load a playlist from a file failed.
     * This may be because the file was not found, or because the file was damaged,
     * or because the file was too old to be considered valid.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * A broadcast indicating that a playlist has been successfully expanded from the
     * specified resource-ids. The id of the expanded playlist is specified as an EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * A broadcast indicating that a playlist has been successfully saved to a file.
     * The name of the file that the playlist was saved to is specified as an EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233785.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    //$$ STATUS $$\\
    public static final String STATUS = "STATUS";
    /**
     * The current status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile.
     * Nothing here resets it, so a cancel holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance, which stops itself once its queue is
     * empty. Other classes reach it through setPlaylist and getPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio233785_PlaylistManager() {
        super("Audio233785_PlaylistManager");
    }
    
    /**
     * Status comes from shared preferences, not the field, so callers can ask without a live
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus =  readStatus(contextWrapper);
    	return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus =  readStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus =  readStatus(contextWrapper);
    	return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static void setPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Gives UNKNOWN when no status has been stored yet. The stored string must be a PlaylistStatus
     * name, or valueOf throws. setStatus always writes name() to the same preference file.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		if (sharedPreferences.contains(STATUS)) {
    			String playlistStatusString = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
    			playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
    		}
    	}
    	return playlistStatus;
    } 
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }
    
    private volatile Playlist.PlaylistLoader playlistStorage;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Cancels unfinished loading (unless saving) and expanding work.
     */
    @Override
	public void onDestroy() {
    	// A save in progress is not cancelled, so the write is not cut short. Expanding is always
    	// cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if ((playlistStorage != null) && (playlistStorage.isPending() || playlistStorage.isRunning())) {
    			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}
    
    /**
     * Returns null unless the playlist was read. Sets STALE, FRESH, NOT_FOUND or ERROR_LOADING; if
     * the header read is cancelled or fails, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
	        try {
	        	// The time is taken before reading, so read time does not count toward the age.
	        	long currentTime = System.currentTimeMillis();
	        	playlistStorage.load(this, filename);
	        	if (! playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
		        	long age = currentTime - playlistStorage.timestamp;
		        	// A max age of zero or less skips the check. A negative age means a saved time
		        	// in the future, which counts as stale. Example: max 86400000 and saved 25 h
		        	// ago gives age 90000000, so STALE.
		        	if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
		        		playlist = playlistStorage.createPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        	}
	        	}
			} catch (FileNotFoundException fileNotFound) {
	        	// FileNotFoundException is an IOException, so it must be caught first to get
	        	// NOT_FOUND.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
   
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
     * broadcast. On success it returns early after the SAVED broadcast. Any IOException falls
     * through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && (filename != null && !"".equals(filename))) {
	    	setStatus(PlaylistStatus.SAVING);
	    	playlistStorage = new Playlist.PlaylistLoader(playlist);
	    	if (playlistStorage == null) {
	    		return;
	    	}
	        try {
		        playlistStorage.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);
				Intent savedBroadcastIntent = new Intent();
				savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedBroadcastIntent);
		        return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			} 
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Records the status and stores it in the shared preferences.
     */
	private void setStatus(PlaylistStatus status1) {
		// The field is set first because broadcastError sends this field. commit writes
		// synchronously, so readStatus sees the new value once this returns.
		this.status = status1;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233785.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(STATUS, status1.name());
				preferencesEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the last status recorded, so callers set the status before calling.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorBroadcastIntent);
	}
	
    /**
     * Handles the load, expand and save actions and broadcasts their results.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	Playlist loadedPlaylist = null;
            	setStatus(PlaylistStatus.LOADING);
            	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 24 * 3600 * 1000 = 86400000 ms, which fits in int arithmetic.
            	final long playlistFileMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
            	if (playlistFilename != null && !"".equals(playlistFilename)) {
	            	loadedPlaylist = loadPlaylist(playlistFilename, playlistFileMaxAge);
	            	// Cancellation is checked after the load. A cancel that arrives mid-load gives
	            	// CANCELLED_LOADING, and currentPlaylist is left unchanged even if the file
	            	// was read.
	            	if (!cancelled && (playlistStorage==null || !playlistStorage.isCancelled()) && 
	            			(playlistExpander==null || !playlistExpander.isCancelled())) {
		            	if (loadedPlaylist != null) {
		            		if (loadedPlaylist != null) {
			            		Intent loadedBroadcastIntent = new Intent();
			            		loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            		loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            		currentPlaylist = loadedPlaylist;
			            		loadedBroadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			            		sendBroadcast(loadedBroadcastIntent);
		            		}
		            	} else {
		            		Intent notLoadedBroadcastIntent = new Intent();
		            		notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            		notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still
		            		// LOADING if the header read failed or was cancelled.
		            		notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            		notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		            		sendBroadcast(notLoadedBroadcastIntent);
		            	}
	            	} else {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(playlistFilename, null);
	            	}
            	} else {
        			// A missing or empty filename cannot be loaded.
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(playlistFilename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);	// expanding...
            	Playlist expandedPlaylist = null;
            	// Takes a local copy of the static field, so a setPlaylist during expansion does
            	// not change the source.
            	final Playlist unexpandedPlaylist = currentPlaylist;
            	if (unexpandedPlaylist != null) {
		            final String playlistId = unexpandedPlaylist.id;
		        	// An absent extra leaves 0, and Resources.getStringArray throws
		        	// NotFoundException for that id.
		        	final int pathsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int detailsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, and savePlaylist then reports
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = (! "".equals(saveAfterExpandingFilename)) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, unexpandedPlaylist.id);
	        			return;
	            	} else {
		            	if (unexpandedPlaylist != null) {
		            		Resources resources = this.getResources();
		            		if (resources != null) {
			            		playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
			            		if (playlistExpander != null) {
			                    	String[] paths = resources.getStringArray(pathsResId);
			                    	String[] titles = resources.getStringArray(titlesResId);
			                    	String[] descriptions = resources.getStringArray(detailsResId);
			                    	String[] trackTypes = resources.getStringArray(typesResId);
			                    	expandedPlaylist = playlistExpander.expand(paths, titles, descriptions, trackTypes).build();
			            		}
		            		}
		            	}
	            	}
	            	if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	            	} else {
		            	if (expandedPlaylist != null) {
		            		setStatus(PlaylistStatus.EXPANDED);
			            	if (expandedPlaylist != null) {
			            		Intent expandedBroadcastIntent = new Intent();
			            		expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            		expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            		// Replaced before the broadcast, so receivers calling getPlaylist
			            		// get the expanded playlist.
			            		currentPlaylist = expandedPlaylist;
			            		expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            		sendBroadcast(expandedBroadcastIntent);
			            	}
			            	// The save runs after the EXPANDED broadcast in the same call. The
			            	// status then moves to SAVING, then SAVED or ERROR_SAVING.
			            	if (saveAfterExpanding) {
			            		savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
			            	}
		                } else {
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
		                }
	            	}
            	} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Set here too so the status is SAVING even when savePlaylist rejects its input at
            	// once.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }

}
