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
 * This service loads, saves and expands playlists of audio tracks.  The work
 * runs on the worker thread of an IntentService, and the results are reported
 * to clients through broadcasts.  The last status of the manager is kept in
 * the shared preferences.
 */
public class Audio233775_PlaylistManager extends IntentService {

    /** 
     * The current playlist.  When a playlist is to be expanded, the current
     * playlist is the one that is expanded.  It is shared by the whole
     * application process.
     */
    private static Playlist currentPlaylist = null;



    /**
     * Provides access to the current playlist held by the playlist manager.
     * 
     * @return the current playlist designated by the playlist manager, or null
     * if there isn't one.
     */
    static Playlist getCurrentPlaylist() {
    	// Reads the shared field once, so the caller gets a single reference even if the worker
    	// thread replaces it.
    	Playlist playlist = currentPlaylist;
    	return playlist;
    }

    /**
     * Replaces the process-wide playlist. The next EXPAND action expands this one and the next
     * SAVE action saves it.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }

    /**
     * Loads an existing playlist from the given filename and returns it.
     * 
     * @param  filename the name of the file from which to load the playlist
     * @param  maxAge the maximum age of the saved playlist in milliseconds;
     *         0 or less accepts any age
     * @return the loaded playlist, or null if the playlist was stale or there
     * was an error loading the playlist
     */
    private Playlist loadPlaylist(final String filename,
    							  final long maxAge) {
    	// Stays null unless the load was neither cancelled nor failed and it passed the age check.
    	Playlist playlist = null;
    	// Create a new playlist storage and loader
    	storage = new Playlist.PlaylistLoader();
    	// Verify the storage created
    	if (storage != null) {
    		try {
	    		// Load the playlist
    		    final long time = System.currentTimeMillis();
		    	// The time is taken before loading, so the age is measured from the start of the
		    	// load.
		    	storage.load(this,
		    			 filename);
		    	// A cancelled or failed load changes no status and returns null, so the caller
		    	// still sees LOADING.
		    	if (!storage.isCancelled() &&
		    		!storage.hasFailed()) {
		    		// Example: saved at 1,000 and read at 86,401,000 gives an age of 86,400,000
		    		// ms. That is exactly 24 hours, and it still counts as fresh because only ages
		    		// above maxAge are stale.
		    		final long age = time - storage.timestamp;
		    		// A negative age means the saved timestamp is in the future, which is also
		    		// stale when maxAge is positive.
		    		if (maxAge > 0 &&
		    				(age < 0 ||
		    				 age > maxAge)) {
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
		    			// Return the loaded playlist
		    			playlist = storage.createPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    		}
		    	}
	    	}
	    	catch (final FileNotFoundException fnfe) {
	    		// A missing file gets its own status, so receivers can tell it apart from a read
	    		// error.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException ioe) {
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	// Non-null only when the status was set to FRESH.
    	return playlist;
    }

    /**
     * Reads the status of the playlist manager from persistent storage.
     * 
     * @param  context the context of the application hosting the playlist
     *         manager service
     * @return the last saved status of the playlist manager
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	// Initialize status to unknown
    	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    	// Get preferences from current context, private mode
    	final SharedPreferences prefs = context.getSharedPreferences
    		   ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager",
    			Context.MODE_PRIVATE);
    	// Check it was created and contains a status value
    	if (prefs != null &&
    		prefs.contains("STATUS"))
    	{
    		// Get the status value
    		final String status = prefs.getString("STATUS",
    									   PlaylistStatus.UNKNOWN.name());
    		// Convert the status value to a PlaylistStatus object
    		readStatus = PlaylistStatus.valueOf(status);
    	}
    	// Returns UNKNOWN when no status was ever stored. A stored string that names no
    	// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    	return readStatus;
    }

    /**
     * Written on the worker thread and read on the main thread by onDestroy, hence volatile.
     * setStatus mirrors it into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    /**
     * Set on the main thread by a CANCEL intent and checked by the worker thread before and after
     * loading or expanding.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the latest load or save. onStartCommand and onDestroy mark it cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Expander of the latest EXPAND action. It can be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;



    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio233775_PlaylistManager() {
    	super("Audio233775_PlaylistManager");
    }

    /**
     * On success, sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(final Playlist playlist,
    						  final String filename) {
    	// See if the filename was valid
    	if (playlist != null &&
    		filename != null &&
    		!"".equals(filename)) {
    		// Create a new playlist loader
    		setStatus(PlaylistStatus.SAVING);
    		// Kept in the field while the status is SAVING, which keeps onDestroy from cancelling
    		// it.
    		storage = new Playlist.PlaylistLoader(playlist);
    		if (storage == null) {
    			return;
    		}
    		try {
    		    // Save the playlist to storage
    			storage.save(this, filename);
    	    	// SAVED is stored before the broadcast, so a receiver reading the stored status
    	    	// sees the result.
    	    	setStatus(PlaylistStatus.SAVED);
    	    	// Broadcast status
    	    	final Intent broadcastPlaylistSaved = new Intent();
    	    	broadcastPlaylistSaved.setAction
    	    		   ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastPlaylistSaved.putExtra
    				("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
    				 filename);
    			sendBroadcast(broadcastPlaylistSaved);
    			return;
    		}
    		catch (final IOException ioe) {
    			ioe.printStackTrace();
        	}
    	}
    	// The playlist was null or not saved to the given filename
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	// Broadcast playlist saved status
    	broadcastError(filename,
    			       null);
    }

    /**
     * The status is stored in preferences so that static readers such as readStatus and
     * isExpanding work without a service reference. commit() writes synchronously before
     * returning.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
    	// Save status to preferences in private mode
    	final Context context = this;
    	final SharedPreferences prefs = context.getSharedPreferences
    		   ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager",
    			Context.MODE_PRIVATE);
    	// Check it was created
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		// Verify edit created
    		if (editor != null) {
    			// Save the state value to the preferences
	    		editor.putString("STATUS",
	    						 newStatus.name());
		    	// Commit the changes
	    		editor.commit();
    		}
    	}
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(final String filename,
    							final String playlistId) {
		final Intent broadcastError = new Intent();
		broadcastError.setAction
			  ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra
			  ("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS",
			   status.name());
		// Add any extras available
		if (filename != null) {
			broadcastError.putExtra
			("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
     		 filename);
		}
		if (playlistId != null) {
			broadcastError.putExtra
			("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID",
     		 playlistId);
		}
	    sendBroadcast(broadcastError);
    }

	/**
	 * Uses the stored status, which can still hold a value written by a service instance that has
	 * since stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * True for either stored status, as read from preferences.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * True for either stored status, as read from preferences.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread while onHandleIntent may still be working. It only marks the loader
     * and expander cancelled, and onHandleIntent checks this after the work returns.
     */
    @Override
    public void onDestroy() {
    	// Cancel any playlist loading, expanding, or saving operations in
    	// progress.  The loader is not cancelled while saving.
	    if (status != PlaylistStatus.SAVING &&
	    	storage != null &&
	    	(storage.isPending() ||
		     storage.isRunning())) {
	    	// Only a pending or running load is marked, so a finished loader keeps its state.
	    	storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (expander != null &&
	    	(expander.isPending() ||
    		 expander.isRunning())) {
	    	expander.cancel();
	    }
    	// Call the superclass cleanup method
    	super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. A null intent or an
     * unknown action does nothing.
     */
    @Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager.action.LOAD".equals(action)) {
				// Set status to loading
				setStatus(PlaylistStatus.LOADING);
				// Extract parameters
				final String filename = intent.getStringExtra
						   ("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms (24 hours) when the extra is absent. A value of 0 or
				// less accepts any age.
				final long maxAge = intent.getLongExtra
						("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS",
						 24 * 60 * 60 * 1000);	//* 24 hours
				// Verify the filename
				if (filename != null &&
					!"".equals(filename)) {
					// Load the playlist
					final Playlist loadedPlaylist = 
						loadPlaylist(filename,
									 maxAge);
					// Check if loading was cancelled before broadcasting loaded
					// status
					if (cancelled ||
						(storage != null &&
						 storage.isCancelled())||
						(expander != null &&
						expander.isCancelled())) {
					    // Cancellation takes precedence over a loaded playlist: the result is
					    // dropped and currentPlaylist is unchanged.
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    // Broadcast error
					    broadcastError(filename,
					    		       null);
					}
					else
					// Verify it was loaded
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
				    	   	// Broadcast the new loaded playlist so the caller can
				    	   	// use it
				    	   	final Intent broadcastPlaylistLoaded = new Intent();
				    	   	broadcastPlaylistLoaded.setAction
				    	   		   ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    		broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Save the playlist to the current playlist
				    		currentPlaylist = loadedPlaylist;
				    		// Set the filename as an extra in the broadcasted intent
	    	     			broadcastPlaylistLoaded.putExtra
	    					("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
	    					 filename);
	    	     			// Send the broadcast
	    			    	sendBroadcast(broadcastPlaylistLoaded);
						}
					}
					else {
						// STATUS carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastPlaylistNotLoaded = new Intent();
				    	broadcastPlaylistNotLoaded.setAction
				    		   ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Add info about the playlist load error to the broadcast
						broadcastPlaylistNotLoaded.putExtra
							("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS",
							 status.name());
						broadcastPlaylistNotLoaded.putExtra
						("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
						 filename);
						// Send the broadcast
				    	sendBroadcast(broadcastPlaylistNotLoaded);
					}
				}
				else {
					// No filename supplied
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error
					broadcastError(filename,
							       null);
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager.action.EXPAND".equals(action)) {
				// Set status to expanding
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist (no filename is needed)
				final Playlist expandingFromPlaylist = currentPlaylist;
				// Kept apart from the expander so that error broadcasts can still name the source
				// playlist.
				String expandingFromPlaylistId = null;
				if (expandingFromPlaylist != null) {
					expandingFromPlaylistId = expandingFromPlaylist.id;
					// Collect parameters for building the playlist expander
					final int filesResId = intent.getIntExtra
							 ("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID",
							  0);
					// Like the files id, these default to 0 when absent. getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int titlesResId = intent.getIntExtra
						     ("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID",
						      0);
					final int descriptionsResId = intent.getIntExtra
							 ("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							  0);
					final int trackTypesResId = intent.getIntExtra
						     ("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						      0);
					// Use the filename param to get the filename for the expanded
					// playlist, if it exists
					final String expandedPlaylistFilename = intent.getStringExtra
						   ("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
					// Use the saveAfterExpanding param to determine if the
					// playlist should be saved after expanding
					boolean saveAfterExpanding = false;
					// Only an empty filename turns saving off. A null filename still reads the
					// extra.
					if (!"".equals(expandedPlaylistFilename)) {
						saveAfterExpanding = intent.getBooleanExtra
							      ("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			     					   false);
					}
					// Variable to indicate if expansion succeeded
					Playlist expandedPlaylist = null;
					// Abort expanding if manager was canceled while initializing
					// extras
					if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    // Broadcast error status
					    broadcastError(null,
	    					   	expandingFromPlaylist.id);
					    return;
					}
					else
					// Get the application resources
					if (expandingFromPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Create a playlist expander
							expander = new Playlist.PlaylistExpander
									   (expandingFromPlaylist.id,
									    expandingFromPlaylist.title);
							// Verify the expander was created before using it
							if (expander != null) {
								// Add the criteria parameters to the expander
								final String[] audioResStrings = resources.getStringArray
										   (filesResId);
								final String[] titleResStrings = resources.getStringArray
										   (titlesResId);
								final String[] descriptionResStrings = resources.getStringArray
										   (descriptionsResId);
								final String[] trackTypeResStrings = resources.getStringArray
									       (trackTypesResId);
								// Expand the playlist
								expandedPlaylist = expander.expand
									(audioResStrings,
									 titleResStrings,
									 descriptionResStrings,
									 trackTypeResStrings).build();
							}
						}
					}
					// Check if expanding canceled before broadcasting expanded status
					if (cancelled ||
						(expander != null &&
						expander.isCancelled())) {
					    // A cancelled expansion sends no EXPANDED broadcast, and currentPlaylist
					    // stays the source playlist.
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    // Broadcast error status
					    broadcastError(null,
	    					   	expandingFromPlaylistId);
					}
					else {
						// Verify it was expanded
						if (expandedPlaylist != null) {
							// EXPANDED is stored before the optional save, which then replaces it
							// with SAVING and SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								final Intent broadcastPlaylistExpanded = new Intent();
								broadcastPlaylistExpanded.setAction
									   ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				    	   		// Save the playlist to the current playlist
				    	   		currentPlaylist = expandedPlaylist;
				    	   		// Include the playlist's Id in the broadcast
				    	   		broadcastPlaylistExpanded.putExtra
					   				("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID",
					   				 expandedPlaylist.id);
								// Send the broadcast
								sendBroadcast(broadcastPlaylistExpanded);
							}
				    	   	// If the expanded playlist is to be saved, do so now
				    	   	if (saveAfterExpanding) {
					   			// Save the expanded playlist
					   			savePlaylist(expandedPlaylist,
					   						 expandedPlaylistFilename);
				    	   	}
						}
						else {
							// There was an error expanding -- broadcast error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Broadcast status
							broadcastError(null,
									       expandingFromPlaylistId);
						}
					}
				}
				else {
					// No playlist to expand -- broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no source playlist, so the ERROR broadcast has neither a filename
					// nor an id.
					broadcastError(null,
							       null);
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager.action.SAVE".equals(action)) {
				// Set status to saving
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				savePlaylist(Audio233775_PlaylistManager.currentPlaylist,
						     intent.getStringExtra
						    ("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev674155.app715704.Audio233775.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


    /**
     * CANCEL is handled here on the main thread because onHandleIntent would only reach it after
     * the current work and all earlier intents.
     */
    @Override
	public int onStartCommand(Intent intent,
			                  int flags,
			                  int startId) {
		if (intent != null &&
			"com.mivorio.dev674155.app715704.Audio233775.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Set the cancel flag
			cancelled = true;
			// Cancel any playlist loading, expanding, or saving operations in
			// progress
		    if (storage != null) {
		    	storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    if (expander != null) {
		    	expander.cancel();
		    }
			// Stop the playlist manager service
			stopSelf();
		}
		// CANCEL is still queued by the superclass and later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent,
				         		    flags,
				         		    startId);
	}

}
