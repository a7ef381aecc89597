/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread and reports each outcome through a broadcast. Progress is kept as a PlaylistStatus in a
 * field and is also committed to private shared preferences, so the static readStatus, isLoading,
 * isSaving and isExpanding helpers can query it from other components. A playlist that loads or
 * expands successfully is stored in a static field, and the SAVE action and getCurrentPlaylist
 * read it from there. A CANCEL request is handled on the main thread in onStartCommand. It marks
 * the running loader and expander as cancelled, and onHandleIntent checks those flags once the
 * work returns.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233762_PlaylistManager extends IntentService {
	
    /**
     * These fields are volatile because the worker thread assigns them in onHandleIntent, while
     * onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and one request's result is available
     * to later requests and to callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set on the main thread by a CANCEL intent and read by the worker after loading or expanding,
     * and before expanding.
     */
    private volatile boolean cancelled;
    
    public Audio233762_PlaylistManager() {
    	super("Audio233762_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * Returns a playlist only if the load is not cancelled, does not fail and is fresh enough;
     * otherwise it returns null. A cancelled or quietly failed load leaves the status at LOADING,
     * as set by the caller. Example: with the default maximum age of 86,400,000 ms and a file
     * stamped 25 hours ago, the age is 90,000,000 ms, so the status becomes STALE and null is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
        	try {
        		// The current time is taken before loading, so the time spent loading is not added
        		// to the file's age.
        		long nowMillis = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
            		long ageMillis = nowMillis - playlistLoader.timestamp;
        			// A maximum age of zero or less turns the freshness check off. A timestamp in
        			// the future gives a negative age, which is also treated as stale.
        			if (maxAgeMillis > 0  &&  (ageMillis < 0  ||  ageMillis > maxAgeMillis)) {
        				setStatus(PlaylistStatus.STALE);
        			}
        			else {
        				playlist = playlistLoader.createPlaylist(this);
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
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. An IOException ends the same way. On success the status becomes SAVED and a
     * PLAYLIST_SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
    	if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader == null) return;
    		try {
				playlistLoader.save(this, filename);
				success = true;
	        	setStatus(PlaylistStatus.SAVED);
	    		Intent i = new Intent();
	    		i.setAction("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    		i.addCategory(Intent.CATEGORY_DEFAULT);
	    		i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
	    		sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		if (!success) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    }
    
    /**
     * Uses commit, which writes synchronously, so the stored status is updated before the next
     * step runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		String key = "com.mivorio.dev674155.app715704.Audio233762.PlaylistManager";
		SharedPreferences preferences = getSharedPreferences(key, MODE_PRIVATE);
		if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
            	editor.putString("STATUS", status.name());
    			editor.commit();
        	}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. valueOf only accepts enum constant names,
     * which setStatus writes through status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String key = "com.mivorio.dev674155.app715704.Audio233762.PlaylistManager";
		SharedPreferences preferences = context.getSharedPreferences(key, MODE_PRIVATE);
		if (preferences != null  &&  preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
    
    /**
     * EXPANDING also counts as loading here, and as saving in isSaving, because an expansion can
     * end by saving when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The STATUS extra is taken from the status field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	}
    
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left to finish so that the file write is not cut short. The
		// expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null  &&  (playlistLoader.isPending() || playlistLoader.isRunning())) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
		}
    	if (playlistExpander != null  &&  (playlistExpander.isPending() || playlistExpander.isRunning()))	{
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.action.LOAD".equals(action)) {
				// Load playlist
	        	setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
        		// The default maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
        		long maxAgeMillis = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
        		if (filename != null  &&  !"".equals(filename)) {
        			playlist = loadPlaylist(filename, maxAgeMillis);
            		// Cancellation is checked after loadPlaylist returns and takes precedence even
            		// over a playlist that loaded successfully.
            		if (cancelled || (playlistLoader != null  &&  playlistLoader.isCancelled())  || (playlistExpander != null  &&  playlistExpander.isCancelled())) {
            	    	setStatus(PlaylistStatus.CANCELLED_LOADING);
    		    		broadcastError(filename, null);
            		}
            		else if (playlist != null) {
            			if (playlist != null) {
    	            		Intent i = new Intent();
    	            		i.setAction("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	            		i.addCategory(Intent.CATEGORY_DEFAULT);
    	    				setCurrentPlaylist(playlist);
    	            		i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
    	            		sendBroadcast(i);
            			}
            		}
            		else {
	            		// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
	            		// ERROR_LOADING, or LOADING when the loader stopped without an exception.
	            		Intent i = new Intent();
	            		i.setAction("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            		i.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
	            		i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
	            		sendBroadcast(i);
            		}
        		}
        		else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
        		}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand templates
            	setStatus(PlaylistStatus.EXPANDING);
        		// The current playlist serves as the template; its id and title seed the expander.
        		Playlist templatesPlaylist = getCurrentPlaylist();
        		if (templatesPlaylist != null) {
            		String id = templatesPlaylist.id;
    				// Each of the four resource ids must name a string array, since a missing
    				// extra yields 0, which getStringArray cannot resolve.
    				int filesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
    				int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
    				int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    				int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
            		// A null filename passes this check, because "".equals(null) is false;
            		// savePlaylist then reports ERROR_SAVING.
            		boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		
                	// Checking early skips reading resources when a CANCEL has already arrived.
                	if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, templatesPlaylist.id);
                		return;
                	}
                	else if (templatesPlaylist != null) {
                		Resources res = getResources();
                		if (res != null) {
                    		playlistExpander = new Playlist.PlaylistExpander(templatesPlaylist.id, templatesPlaylist.title);
                    		if (playlistExpander != null) {
                        		String [] files = res.getStringArray(filesResId);
                        		String [] titles = res.getStringArray(titlesResId);
                        		String [] descriptions = res.getStringArray(descriptionsResId);
                        		String [] trackTypes = res.getStringArray(trackTypesResId);
                        		// Copies the volatile field to a local so that expand and build
                        		// run on one expander even if the field is reassigned.
                        		Playlist.PlaylistExpander expander = playlistExpander;
                    			playlist = expander
                      				.expand(files, titles, descriptions, trackTypes)
                    				.build();
                    		}
                		}
                		else {
                			playlist = null;
                		}
                	}
                	else {
                		playlist = null;
                	}
                	// Cancellation takes precedence over a built playlist.
                	if (cancelled  ||  (playlistExpander != null  &&  playlistExpander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, id);
                	}
                	else if (playlist != null) {
                		// The expanded playlist replaces the current one before the broadcast is
                		// sent and before any save, so savePlaylist and receivers see the new
                		// playlist.
                		setStatus(PlaylistStatus.EXPANDED);
                		if (playlist != null) {
                			Intent i = new Intent();
                			i.setAction("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                			i.addCategory(Intent.CATEGORY_DEFAULT);
                			setCurrentPlaylist(playlist);
                			i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                			sendBroadcast(i);
                		}
                		if (save) {
                			savePlaylist(playlist, filename);
                		}
                	}
                	else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, id);
        			}
        		}
        		else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
        		}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.action.SAVE".equals(action)) {
        		// Saves whatever playlist is current; if none has been loaded or expanded,
        		// savePlaylist reports ERROR_SAVING.
        		String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
            	setStatus(PlaylistStatus.SAVING);
        		savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, so it can cancel work that
		// is still running on the worker. The intent is still queued by super, and onHandleIntent
		// ignores CANCEL. stopSelf leads to onDestroy, which cancels any loader or expander that
		// is still pending or running.
		if (intent != null  &&  "com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Cancel any current PlaylistManager activity
			cancelled = true;
    		if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
