/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist from a file,
 * expanding the held playlist from string-array resources, and saving it. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through the static readStatus-based helpers, and each outcome is sent as a
 * broadcast in the default category. The loaded or expanded playlist lives in a static field
 * shared through setPlaylist and getPlaylist; expand and save act on whatever that field holds, so
 * a load or setPlaylist must come first. A cancel request is handled in onStartCommand on the main
 * thread, where it flags the worker and cancels the active loader or expander.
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

/* 
 * IntentService that loads, expands and saves playlists in the background.
 */
public class Audio233802_PlaylistManager extends IntentService {
	
	// Action constants
	private static final String LOAD_PLAYLIST =
		 "com.mivorio.dev674155.app715704.Audio233802.PlaylistManager.action.LOAD";
	private static final String SAVE_PLAYLIST =
        "com.mivorio.dev674155.app715704.Audio233802.PlaylistManager.action.SAVE";
	private static final String EXPAND_PLAYLIST =
        "com.mivorio.dev674155.app715704.Audio233802.PlaylistManager.action.EXPAND";
	private static final String CANCEL_LOADER =
        "com.mivorio.dev674155.app715704.Audio233802.PlaylistManager.action.CANCEL";
    
	// Parameter/Extra constants    
	private static final String PLAYLIST_FILENAME =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE =
    	"com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
		 "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
		 "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
		 "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Broadcasts
    private static final String PLAYLIST_LOADED =
    	"com.mivorio.dev674155.app715704.Audio233802.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED =
        "com.mivorio.dev674155.app715704.Audio233802.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
        "com.mivorio.dev674155.app715704.Audio233802.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR =
        "com.mivorio.dev674155.app715704.Audio233802.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_NOT_LOADED =
    	"com.mivorio.dev674155.app715704.Audio233802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS =
		 "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
    
    // Locals
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; the main thread reads it to cancel work that is running
	 * on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives the service instance between intents and is reachable from the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    private static final String PREFERENCES_NAME = "com.mivorio.dev674155.app715704.Audio233802.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    
    public Audio233802_PlaylistManager() {
    	super("Audio233802_PlaylistManager");
    }
    
    /**
     * Returns the last status persisted by setStatus, or UNKNOWN when no status has been stored
     * yet; valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    /**
     * Sets the in-memory value first, then persists it synchronously with commit, so a readStatus
     * call made after this returns sees the new state.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    static void setPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * These checks read the persisted value, not the field, so they report the last status
	 * written, whichever service instance wrote it.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends whatever status is current, so callers set the failure status before calling; filename
	 * and id are attached only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	
    	// Loader work is marked cancelled unless a save is in progress, which lets a save run to
    	// the end; a running or pending expander is cancelled in every case.
    	if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
	        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
	        expander.cancel();
	    }
    	super.onDestroy();
    }
    
	/* Implements the abstract worker function */
    @Override
    protected void onHandleIntent(final Intent intent) {
    	
        // Intents arrive here one at a time on the worker thread, so a load, expand and save never
        // run at the same time.
        if (intent != null) {
        	
        	final String action = intent.getAction();
            
            if (LOAD_PLAYLIST.equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // A maxage of zero or less turns off the staleness check in loadPlaylist.
                final long maxage = intent.getLongExtra(PLAYLIST_MAX_AGE, DateUtils.DAY_IN_MILLIS);	// Default is one day
                
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                	
                	final Playlist playlist = loadPlaylist(filename, maxage);
                    
                	// The result is dropped as CANCELLED_LOADING if a cancel was flagged or if the
                	// loader, or an expander left from an earlier expand, was cancelled.
                	if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
	                		if (playlist != null) {
	    						final Intent newintent = new Intent();
	    						newintent.setAction(PLAYLIST_LOADED);
	    						newintent.addCategory(Intent.CATEGORY_DEFAULT);
	    						// The shared playlist is replaced before the broadcast, so
	    						// receivers can fetch it through getPlaylist.
	    						currentPlaylist = playlist;
	    						newintent.putExtra(PLAYLIST_FILENAME, filename);
	    						sendBroadcast(newintent);	                			
	                		}
	                	} else {
	    					// A null result follows STALE, NOT_FOUND, ERROR_LOADING or a loader
	    					// that failed, and the status left by loadPlaylist goes out in the
	    					// broadcast so receivers can tell these apart.
	    					final Intent newintent = new Intent();
	    					newintent.setAction(PLAYLIST_NOT_LOADED);
	    					newintent.addCategory(Intent.CATEGORY_DEFAULT);
	    					newintent.putExtra(EXTRA_STATUS, status.name());
	    					newintent.putExtra(PLAYLIST_FILENAME, filename);
	    					sendBroadcast(newintent);	                		
	                	}
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                } else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
                
            } else if (EXPAND_PLAYLIST.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expand the playlist currently held by the service
            	final Playlist playlist = currentPlaylist;
            	
            	if (playlist != null) {
            	
	            	final String playlistId = playlist.id;
	            	
	        		Playlist expanded = null;
	            	
		            // Resource IDs of the string arrays describing the tracks
		            final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            // A missing extra gives 0, which is not a valid resource ID, so getStringArray
		            // throws Resources.NotFoundException.
		            final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String postLoad = intent.getStringExtra(PLAYLIST_FILENAME);
		            // A null filename passes this check: with the flag set, storePlaylist is true,
		            // and savePlaylist then rejects the null name and reports ERROR_SAVING.
		            final boolean storePlaylist = !"".equals(postLoad) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            	
		            if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            	} else if (playlist != null) {
		            	
					    final Resources resources = getResources();
					    if (resources != null) {
						        
							// The expander is kept in the field so onStartCommand or onDestroy can
							// cancel it from the main thread while expand runs here.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] playlistFiles = resources.getStringArray(files);
								final String[] trackTitles = resources.getStringArray(titles);
								final String[] trackDescriptions = resources.getStringArray(descriptions); 
								final String[] trackTypes = resources.getStringArray(types);
								expanded = expander.expand(playlistFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
		                }
	            	}
	            	
	            	// Cancellation is checked again because a cancel can arrive while expand is
	            	// running; a cancelled result is dropped and the shared playlist keeps its
	            	// unexpanded form.
	            	if (cancelled || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if (expanded != null) {
				        
	            		// When a save was requested, the status then moves on to SAVING and then
	            		// SAVED or ERROR_SAVING, and a second broadcast follows this one.
	            		setStatus(PlaylistStatus.EXPANDED);
				        
	            		if (expanded != null) {
							final Intent newintent = new Intent();
							newintent.setAction(PLAYLIST_EXPANDED);
							newintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							newintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(newintent);
	            		}
				        
						// Save the expanded playlist when requested
				        if (storePlaylist) {
				        	savePlaylist(expanded, postLoad);
				        }
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} else {
            		// With no playlist held there is neither a filename nor an id to report.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
                
            } else if (SAVE_PLAYLIST.equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // Reports ERROR_SAVING if no playlist is held or the filename is null or empty.
                savePlaylist(currentPlaylist, filename);
                
            } else if (CANCEL_LOADER.equals(action)) {
            	// Already handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
    	// effect while an earlier intent is still being handled; the cancelled flag stays set for
    	// the life of this instance.
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (CANCEL_LOADER.equals(action)) {
	    		cancelled = true;
	    		if (playlistStore != null) {
	            	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	            stopSelf();
	    	}
    	}
    	// The cancel intent still goes to super and is queued, so it later reaches onHandleIntent,
    	// where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(final String filename, final long maxage) {
    	
		// Each load gets its own loader, kept in the field so it can be cancelled from the main
		// thread.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
        if (playlistStore != null) {
    		try {
    			
    			// The time is taken before the load, so time spent reading the file is not counted
    			// in the playlist's age.
    			final long current = System.currentTimeMillis();
    			playlistStore.load(this, filename);
                // For a cancelled or failed loader no status is set here and null is returned.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
	    			final long age = current - playlistStore.timestamp;
	    			// With maxage at one day (86,400,000 ms), a timestamp 90,000,000 ms old is
	    			// STALE and gives null; a timestamp in the future gives a negative age and
	    			// also counts as stale.
	    			if (maxage > 0 && (age < 0 || age > maxage)) {
            			setStatus(PlaylistStatus.STALE);
	    			} else {
		                playlist = playlistStore.createPlaylist(this);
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
	 * Ends with one broadcast: PLAYLIST_SAVED on success, or an error broadcast with ERROR_SAVING
	 * after invalid arguments or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		final boolean isValidArgs = playlist != null && filename != null && !"".equals(filename);
		
	    if (isValidArgs) {
	    	setStatus(PlaylistStatus.SAVING);
	        // While the status is SAVING, onDestroy leaves this loader alone, so the write is not
	        // cut short.
	        playlistStore = new Playlist.PlaylistLoader(playlist);
	        if (playlistStore != null) {
	    		try {
	    			playlistStore.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	    			final Intent newintent = new Intent();
	    			newintent.setAction(PLAYLIST_SAVED);
	    			newintent.addCategory(Intent.CATEGORY_DEFAULT);
	    			newintent.putExtra(PLAYLIST_FILENAME, filename);
	    			sendBroadcast(newintent);
	                return;
				} catch (IOException e) {
					e.printStackTrace();
	            }
	        }
	    } 
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
}
