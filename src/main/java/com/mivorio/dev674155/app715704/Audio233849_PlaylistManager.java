/*
 * Runs playlist work requested by intents with the LOAD, EXPAND, SAVE and CANCEL actions, and
 * reports each outcome as a broadcast. As an IntentService, it handles queued intents one at a
 * time on a worker thread in onHandleIntent, while onStartCommand runs on the main thread. That
 * split is why CANCEL is handled in onStartCommand and why the fields it touches are volatile. The
 * playlist is shared through the static currentPlaylist: LOAD sets it, EXPAND reads it as the
 * master and replaces it, and SAVE writes it out, so EXPAND and SAVE need an earlier LOAD or
 * setCurrentPlaylist. The progress status is also written to SharedPreferences, so the static
 * helpers can query it from any component.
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

public class Audio233849_PlaylistManager extends IntentService {

	
	//*******************************************************************************
	// Static helper methods
	//*******************************************************************************
	
	static Playlist getCurrentPlaylist() {
		// Null until a successful LOAD or EXPAND, or a call to setCurrentPlaylist, has stored a
		// playlist.
		return(currentPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist p) {
		// The next EXPAND uses whatever is stored here as its master playlist, and the next SAVE
		// writes it.
		currentPlaylist = p;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This is the same preferences file and key that setStatus writes. A missing file or
		// missing key leaves the result as UNKNOWN.
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// setStatus only ever stores s.name(), so valueOf maps the stored text back to the
			// same constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// The persisted status keeps its last value after the service finishes. For example, after
		// a successful load it reads FRESH, so this returns false.
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return(status == PlaylistStatus.EXPANDING);
	}
	
	
	
	//*******************************************************************************
	// Private members
	//*******************************************************************************
	
	// Main PlaylistManager fields
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by CANCEL and read on the worker thread. Once set, it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	
	/**
	 * Holds the loader of the load or save in progress, so that onStartCommand and onDestroy can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist outlives a single service instance and is reachable from the static
	 * helpers.
	 */
	private static Playlist currentPlaylist;

	
	
	
	//*******************************************************************************
	// Private helper methods
	//*******************************************************************************

	private void setStatus(PlaylistStatus s) {
		// The in-memory copy feeds broadcastError and onDestroy, and the persisted copy feeds
		// readStatus.
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", s.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				edit.commit();
			}
		}
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;
		// Stored in the field before loading, so a CANCEL that arrives mid-load reaches this
		// loader.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load leaves p null and the status unchanged.
				// onHandleIntent then reports it either as cancelled or through
				// PLAYLIST_NOT_LOADED.
				if (playlistFile.isCancelled() == true || playlistFile.hasFailed() == true) {
					// Nothing to read after a cancelled or failed load
				}
				else {
					long age = now - playlistFile.timestamp;
					// A maxAge of zero or less disables the check, and a negative age means the
					// timestamp is in the future. Example: with the one-day default of 86,400,000
					// ms, a file stamped 25 hours ago gives an age of 90,000,000 ms, which is
					// STALE and returns null.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						// Playlist is older than the max age or its timestamp is
						// invalid, so pretend it doesn't exist
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch comes before IOException because FileNotFoundException is a subclass
				// of it and needs its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(p);
	}
	
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone, so a save is not cut
			// short.
			playlistFile = new Playlist.PlaylistLoader(p);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Announce that the playlist has been saved
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);

					// Returning here skips the error path that follows.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on bad arguments or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * The STATUS extra carries whatever status the caller set just before this call. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
    
	
	public Audio233849_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio233849_PlaylistManager");
	}
	
    
	@Override
	public void onCreate() {
		super.onCreate();
	}

    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Handle the cancel action
		if (intent != null && "com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		
			// Indicate the process has been cancelled
			cancelled = true;
		
			// Cancel playlist loader
			if (playlistFile != null) {
				// This runs on the main thread while the worker thread may still be inside this
				// loader's load or save.
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Cancel playlist expander
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Asks the system to stop the service, after which onDestroy cancels any loader or
			// expander that is still pending or running.
			stopSelf();
		}
		
		// The CANCEL intent still goes to super, so it is queued, but onHandleIntent does nothing
		// with it.
		return(super.onStartCommand(intent, flags, startId));
	}
	
    
	@Override
	public void onDestroy() {
		// Stop the loader if still running, except when saving
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Stop the expander if still running
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename check, so readers see LOADING for the whole attempt.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAge = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends as ERROR_LOADING, without trying to load.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Load a fresh playlist from file
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation takes priority, so a playlist that finished loading is
					// discarded if cancel arrived meanwhile.
					if (cancelled == true
							|| (playlistFile != null && playlistFile.isCancelled() == true)
							|| (playlistExpander != null && playlistExpander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {
						// A fresh playlist was found
						if (p != null) {
							// Broadcast the PLAYLIST_LOADED action to announce that
							// the playlist has loaded.
							Intent succIntent = new Intent();
							succIntent.setAction("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_LOADED");
							succIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = p;
							succIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(succIntent);
						}
					}
					else {
						// A fresh playlist was not found, so broadcast that instead.
						Intent failIntent = new Intent();
						failIntent.setAction("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						failIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why no playlist was loaded. It is STALE or
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported failure
						// without throwing.
						failIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
						failIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(failIntent);
					}
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The master playlist should be stored in
				// the static field currentPlaylist
				Playlist master = currentPlaylist;
				Playlist expanded = null;
				// Without a master playlist, the error broadcast carries neither a filename nor an
				// id.
				if (master != null) {
					final String playlistId = master.id;

					// Each of these extras must name a string-array resource; the default of 0
					// names none.
					final int filesId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still passes the flag
					// through, and savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterward = (("".equals(filename) ? false :
						intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					// Checked before expansion starts, so no resources are read after a cancel.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, master.id);
						return;
					}
					else if (master != null) {
						Resources res = getResources();
						if (res != null) {
							// Expand playlist
							playlistExpander = new Playlist.PlaylistExpander(master.id, master.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] desc = res.getStringArray(descId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expanded = playlistExpander.expand(files, titles, desc, trackTypes).build();
							}
						}
					}
					
					// Report cancellation if the expander was cancelled
					if (cancelled == true || (playlistExpander != null && playlistExpander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Report successful expansion
						if (expanded != null) {
							Intent succIntent = new Intent();
							succIntent.setAction("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							succIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The master is replaced before the broadcast, so a later SAVE writes
							// the expanded playlist.
							currentPlaylist = expanded;
							succIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(succIntent);
						}
						
						// Write the expanded list to the given file if asked to
						if (saveAfterward == true) {
							// The save runs after the EXPANDED broadcast, so its SAVED or ERROR
							// broadcast follows it, and the status moves on from EXPANDED.
							savePlaylist(expanded, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is persisted before any argument check. A null currentPlaylist or a
				// missing filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


}
