/*
 * Runs playlist work on a background queue: LOAD reads a playlist file through a
 * Playlist.PlaylistLoader and accepts it only if it is young enough, EXPAND builds a new playlist
 * from string-array resources on top of the current one, and SAVE writes the current playlist to a
 * file. Each step records its progress in a status that is kept both in a field and in private
 * SharedPreferences, so the static helpers can read it without a service instance. Results go out
 * as broadcasts. The loaded or expanded playlist is kept in a static field shared with other
 * components. A CANCEL intent is caught in onStartCommand before it is queued; it sets a flag and
 * stops the running loader or expander, and the handlers check for cancellation after their work.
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

public class Audio233839_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and save puts a new loader here, so CANCEL and onDestroy can reach the one that is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this to true; handlers check it after their work finishes.
	 */
	private volatile boolean cancelled;
	
	public Audio233839_PlaylistManager() {
		super("Audio233839_PlaylistManager");
	}
	
	/**
	 * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null if the file is missing, unreadable, stale, failed or cancelled; when the loader
	 * is cancelled or failed without an exception, the status is left at the caller's LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		try {
    		// Taken before the load, so the time spent reading does not count toward the
    		// playlist's age.
    		long now = System.currentTimeMillis();

			storage.load(this, fileName);
			if (!storage.isCancelled() && !storage.hasFailed()) {
				// Example: with a one-day limit (86,400,000 ms) and a file saved two hours ago,
				// the age is 7,200,000 ms and the playlist is FRESH; a timestamp in the future
				// gives a negative age and counts as STALE.
				long ageMilliseconds = now - storage.timestamp;
    			// A max age of zero or less turns off the age check.
    			if (maxAgeMilliseconds <= 0L
    					|| (ageMilliseconds >= 0L
    							&& ageMilliseconds <= maxAgeMilliseconds)) {
					playlist = storage.createPlaylist(this);
					
    				setStatus(PlaylistStatus.FRESH);
    			} else {
    				setStatus(PlaylistStatus.STALE);
    			}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when the preferences or the key are absent; valueOf throws if the stored text
	 * names no enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * A null playlist or an empty file name gives ERROR_SAVING plus an error broadcast; success
	 * gives SAVED and a PLAYLIST_SAVED broadcast that carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
			return;
		}
		
    	setStatus(PlaylistStatus.SAVING);
		
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}
		
		try {
			storage.save(this, fileName);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent filenameIntent = new Intent();
			filenameIntent.setAction("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filenameIntent.addCategory(Intent.CATEGORY_DEFAULT);
			filenameIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(filenameIntent);
		} catch(IOException ioe) {
			ioe.printStackTrace();

        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field as it is now, so callers must set the status first.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader that is saving is not cancelled, so an interrupted destroy does not cut off a
	 * write; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& storage != null
				&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if ("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the intent gives no max age.
			long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	} else {
        		Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
        		
        		// Loading may have been cancelled while it ran; report that
				// instead of the result.
				if (cancelled  || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
	        		if (playlist != null) {
	        			Intent playlistIntent = new Intent();
	        			playlistIntent.setAction("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// Set before the broadcast, so receivers can read it through
	        			// getCurrentPlaylist.
	        			currentPlaylist = playlist;
	        			playlistIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
	        			sendBroadcast(playlistIntent);
	        		}
        		} else {
        			// The STATUS extra tells why: NOT_FOUND, STALE or ERROR_LOADING, or LOADING
        			// when the loader failed without throwing.
        			Intent noPlaylistIntent = new Intent();
        			noPlaylistIntent.setAction("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        			noPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			noPlaylistIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
        			noPlaylistIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
        			sendBroadcast(noPlaylistIntent);
        		}
        	}
			
		} else if ("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
        	Playlist src = Audio233839_PlaylistManager.currentPlaylist, dest = null;
        	if (src != null) {
        		// Captured up front so every error broadcast below can name the source playlist.
        		String id = src.id;
        		int filesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
        		int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
        		int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		String expandedFilename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
        		// A null file name passes this test; savePlaylist then reports ERROR_SAVING.
        		boolean saveExpandedPlaylist = (!"".equals(expandedFilename) && intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        		
        		// Expanding was cancelled before it began.
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, src.id);
        			return;
        		} else if (src != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// Stored in the field so a CANCEL arriving during expand() can stop it.
						expander = new Playlist.PlaylistExpander(src.id, src.title);
						if (expander != null) {
		    				String[] fileList = resources.getStringArray(filesResId);
		    				String[] titleList = resources.getStringArray(titlesResId);
		    				String[] descList = resources.getStringArray(descriptionsResId);
		    				String[] trackTypeList = resources.getStringArray(trackTypesResId);
	        				
		    				// The four resource arrays are passed as parallel lists of files,
		    				// titles, descriptions and track types.
		    				dest = expander.expand(fileList, titleList, descList, trackTypeList).build();
		    			}
					}
				}
        		
        		// Expanding may have been cancelled while it ran.
				if (cancelled || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, id);
        		} else if (dest != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		if (dest != null) {
	        			Intent playlistIntent = new Intent();
	        			playlistIntent.setAction("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The expanded playlist replaces the current one before the broadcast and
	        			// before any save.
	        			currentPlaylist = dest;
	        			playlistIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", dest.id);
	        			sendBroadcast(playlistIntent);
            		}
            		
            		// The save runs after the EXPANDED broadcast and moves the status on to SAVED
            		// or ERROR_SAVING.
            		if (saveExpandedPlaylist) {
            			savePlaylist(dest, expandedFilename);
            		}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, id);
        		}
        	} else {
    			// With no current playlist, the error broadcast carries neither a file name nor an
    			// id.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
        	
		} else if ("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
			// Saves the shared static playlist; if none was loaded, this reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
		} else if ("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.action.CANCEL".equals(action)) {

			// This is handled in onStartCommand().
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (storage != null) {
					// The loader is stopped by setting its state directly.
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop the service immediately.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
