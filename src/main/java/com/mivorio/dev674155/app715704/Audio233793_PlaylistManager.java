/*
 * Runs as an IntentService that loads, expands and saves one playlist held in a static field. It
 * reports progress through a status saved in private SharedPreferences and through broadcasts.
 * LOAD, EXPAND and SAVE intents are handled one at a time on the worker thread by onHandleIntent.
 * LOAD replaces the static playlist with one read from a file if it is young enough. EXPAND builds
 * a new playlist from four string-array resources and can then save it, and SAVE writes whatever
 * the static playlist holds. CANCEL is caught earlier in onStartCommand on the main thread, which
 * sets a volatile flag and cancels the current loader or expander so the worker stops and sees it.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233793_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus, mirrored into preferences; volatile because onDestroy reads it
	 * on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Playlist shared with the rest of the app; it is replaced only by a successful load or
	 * expand, or by setPlaylist, and SAVE writes whatever it holds at that moment.
	 */
	private static Playlist playlist;

	/**
	 * The loader and expander in use, kept in fields so onStartCommand and onDestroy can cancel
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, by a CANCEL intent; once set, every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Returns a playlist only when the load finished without being cancelled or failing and the
	 * stored copy is within maxAgeMillis; otherwise it returns null. Status is FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING; after a cancel or a reported failure it is left as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// A new loader per call, stored in the field so a CANCEL arriving during load() reaches
		// this exact loader.
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				// The time is taken before load, so age is measured from when the load started.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: with the default one-day maximum of 86,400,000 ms, a store saved
					// two hours earlier has age 7,200,000 and counts as fresh. A timestamp later
					// than now gives a negative age, which counts as stale.
					long age = now - playlistStore.timestamp;
					
					// A non-positive maximum age means the stored playlist never goes stale
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
					}
					else
                        setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// No playlist store exists yet, it has never been saved
                setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Any other read failure is recorded as ERROR_LOADING, and the method returns
				// null.
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}			

		return playlist;
	}
	
    /**
     * Reads the status from the same preferences file that setStatus writes, so other components
     * can check it without the service running. It returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager", MODE_PRIVATE);
        
        if (preferences != null && preferences.contains("STATUS")) {
        	// Only names written by setStatus are stored here, so valueOf finds a matching
        	// constant.
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setPlaylist(Playlist playlist) {
        Audio233793_PlaylistManager.playlist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an ERROR
     * broadcast before any write. On success the status becomes SAVED and PLAYLIST_SAVED carries
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            
            // The loader is built around the playlist to write and is stored in the field, so a
            // CANCEL or onDestroy can reach it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException ie) {
                    ie.printStackTrace();
                    
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The field is updated first and the preferences second. commit() writes synchronously, so a
     * getStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager", MODE_PRIVATE);
        
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
    }
    
    /**
     * The STATUS extra is read from the current field, so callers must call setStatus with the
     * failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
        
        if (playlistId != null)
        	broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcastIntent);
    }
    
    /**
     * The three checks below read the stored status, so they reflect the last state the service
     * recorded, even after it has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name given to super names IntentService's worker thread.
     */
    public Audio233793_PlaylistManager() {
    	super("Audio233793_PlaylistManager");
    }

	@Override
	public void onCreate() {
	    super.onCreate();
	}

	/**
	 * During SAVING the loader is left alone, so a save in progress is not marked cancelled; the
	 * expander is cancelled in any state.
	 */
	@Override
	public void onDestroy() {
		// Stop any current operation
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
	    
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    // Runs on the single worker thread, so intents are handled one at a time in arrival order.
	    if (intent != null) {
	        final String action = intent.getAction();
	        
	        if ("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.action.LOAD".equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            
	            String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
	            // A value of zero or less turns off the age check in loadPlaylist.
	            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // Default is 24 hours
	    
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            }
	            else {
	                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

	                // Checked after loading because a CANCEL can arrive while load() runs; the
	                // cancel outcome takes priority over any playlist that was loaded.
	                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
	                else {
    	                if (loadedPlaylist != null) {
    	                    if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only here on the load path, so a
                                // failed or stale load keeps the previous one.
                                playlist = loadedPlaylist;
                                broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
    	                    }
    	                }
    	                else {
                            // The STATUS extra tells receivers why nothing was loaded (NOT_FOUND,
                            // STALE or ERROR_LOADING). It stays LOADING when the loader reported a
                            // failure without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
    	                }
	                }
	            }
	        }
	        else if ("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.action.EXPAND".equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            
	            // The current shared playlist is the input; its id is kept so error broadcasts can
	            // name it even if expansion fails.
	            Playlist toBeExpandedPlaylist = playlist;

	            if (toBeExpandedPlaylist != null) {
	                String playlistId = toBeExpandedPlaylist.id;

                    int filesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving here. A missing (null) filename still
                    // passes this check, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            
	                Playlist expandedPlaylist = null;
	            
	                // A cancel that arrived before expansion started ends the intent at once, and
	                // no resources are read.
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, toBeExpandedPlaylist.id);
	                    return;
	                }
	                else if (toBeExpandedPlaylist != null) {
	                    Resources res = getResources();
	                    
	                    if (res != null) {
	                        // The expander takes its id and title from the source playlist and is
	                        // stored in the field so a CANCEL can stop it mid-expand.
	                        playlistExpander = new Playlist.PlaylistExpander(toBeExpandedPlaylist.id, toBeExpandedPlaylist.title);
	                    
	                        if (playlistExpander != null) {
	                            String[] files = res.getStringArray(filesResId);
	                            String[] titles = res.getStringArray(titlesResId);
	                            String[] descriptions = res.getStringArray(descriptionsResId);
	                            String[] trackTypes = res.getStringArray(trackTypesResId);
	                        
	                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                        }
	                    }
	                }
	            
	                // Checked again after expand() because a CANCEL can arrive while it runs; in
	                // that case the expanded result is dropped and the shared playlist is
	                // unchanged.
	                if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	                else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                
	                    if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the optional
                            // save, so the save writes exactly what was broadcast.
                            playlist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
	                    }
	                
	                    if (saveAfterExpanding)
	                        savePlaylist(expandedPlaylist, filename);
	                }
	                else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	            }
	            else {
	                // Without a playlist to expand, the error broadcast carries neither filename
	                // nor id.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
	        }
	        else if ("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.action.SAVE".equals(action)) {
	            // savePlaylist sets the status again itself, or sets ERROR_SAVING if its input is
	            // invalid.
	            setStatus(PlaylistStatus.SAVING);
	            
	            String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
	            
	            savePlaylist(playlist, filename);
	        }
	        else if ("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.action.CANCEL".equals(action)) {
	            // Cancellation is handled in onStartCommand
	        }
	    }
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued for the worker, so
	 * CANCEL takes effect while earlier work is still running. The intent is still passed to
	 * super, so it also reaches onHandleIntent later, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        
	        if ("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.action.CANCEL".equals(action)) {
	            cancelled = true;

	            if (playlistStore != null)
	                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

	            if (playlistExpander != null)
	                playlistExpander.cancel();

	            // Stopping the service leads to onDestroy, which repeats the cancel on any loader
	            // or expander still running.
	            stopSelf();
	        }
	    }
	    
		return super.onStartCommand(intent, flags, startId);
	}
}
