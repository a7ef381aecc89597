/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through broadcasts. Progress is kept as a PlaylistStatus.
 * setStatus stores it both in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and its helpers. The static currentPlaylist is where
 * results are handed over: LOAD and EXPAND replace it on success, and SAVE and EXPAND read it.
 * CANCEL is intercepted in onStartCommand on the main thread, where it sets the shared volatile
 * flags that the worker checks after each step.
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

public class Audio233772_PlaylistManager extends IntentService {
	// Holds the current (loaded or expanded) playlist
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist reuses this same field for its saver.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL intent and cleared only by the constructor, so once set it stays true
	 * for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	public Audio233772_PlaylistManager() {
		super("Audio233772_PlaylistManager");
		cancelled = false;
	}
	
	// Get the current playlist. 
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	// Methods to retrieve the status from SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper c) { PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when no status was ever stored; a stored name must match a
		// PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233772.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper c) { return (readStatus(c) == PlaylistStatus.EXPANDING); }
	static boolean isLoadingOrExpanding(ContextWrapper c) { 
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// This allows other components to set the current playlist.
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	// This is where the loading of the playlist from a local file takes place.
	private Playlist loadPlaylist(String filename, long freshnessTimeout) {
		// Stays null for every outcome except a fresh, successful load, so callers tell the
		// failure reasons apart only by the status set here.
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The file's age is measured against this time, which is taken before load runs.
				long finishTime = System.currentTimeMillis();
				
				playlistLoader.load(Audio233772_PlaylistManager.this, filename);

				// If the loader was cancelled or reports failure without throwing, no status is
				// set here, so it stays LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A positive timeout rejects a timestamp in the future or one that is too old.
					// With the default timeout of 86400000 ms, a file stamped 90000000 ms earlier
					// is over the limit and gives STALE. A timeout of zero or less skips the
					// check.
					long ageInMillis = finishTime - playlistLoader.timestamp;
					// We can also reject the file if it's not fresh enough
					if (freshnessTimeout > 0L && (ageInMillis < 0L || ageInMillis > freshnessTimeout)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(Audio233772_PlaylistManager.this);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast carrying that status.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the playlistLoader field, so onDestroy can see this saver; the SAVING status set
		// just before keeps onDestroy from cancelling it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(Audio233772_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent response = new Intent();
				response.setAction("com.mivorio.dev674155.app715704.Audio233772.PlaylistManager.broadcast.PLAYLIST_SAVED");
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(response);					
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, a readStatus call from any component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233772.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", s.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers must set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent response = new Intent();
		response.setAction("com.mivorio.dev674155.app715704.Audio233772.PlaylistManager.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) response.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) response.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(response);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still running; a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		if (i == null) return;
		String action = i.getAction();
		
		if ("com.mivorio.dev674155.app715704.Audio233772.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = i.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
			// A missing extra defaults to one day; a value of zero or less turns off the freshness
			// check in loadPlaylist.
			long freshnessTimeout = i.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, freshnessTimeout);

			// Check whether loading was cancelled, e.g. by a CANCEL action
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent response = new Intent();
					response.setAction("com.mivorio.dev674155.app715704.Audio233772.PlaylistManager.broadcast.PLAYLIST_LOADED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast goes out, so a receiver
					// calling getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					response.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(response);					
				}
			} else {
				// Reached on STALE, NOT_FOUND, ERROR_LOADING, or a loader failure that left the
				// status at LOADING; the STATUS extra tells these apart.
				Intent response = new Intent();
				response.setAction("com.mivorio.dev674155.app715704.Audio233772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
				response.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(response);		
			}
		} else if ("com.mivorio.dev674155.app715704.Audio233772.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// A snapshot of the shared playlist, so a setCurrentPlaylist call during expansion
			// does not change what is expanded; its id is kept for error broadcasts.
			Playlist originalLoadedPlaylist = currentPlaylist;
			String originalPlaylistId = null;
			
			if (originalLoadedPlaylist != null) {
				originalPlaylistId = originalLoadedPlaylist.id;
				int playlistDataItemsResId = i.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
				int playlistTitlesResId = i.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
				int playlistDescriptionsResId = i.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int playlistTrackTypesResId = i.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String saveFilename = i.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME"); 
				// Saving needs the flag and a filename that is not empty. A null filename passes
				// this test and then fails in savePlaylist with ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(saveFilename) && i.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalLoadedPlaylist.id);
					return;
				} else if (originalLoadedPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						playlistExpander = new Playlist.PlaylistExpander(originalLoadedPlaylist.id, originalLoadedPlaylist.title);
						if (playlistExpander != null) {
							// Get the string arrays from the resources based on the resource ID's
							String[] playlistDataItems = r.getStringArray(playlistDataItemsResId);
							String[] playlistTitles = r.getStringArray(playlistTitlesResId);
							String[] playlistDescriptions = r.getStringArray(playlistDescriptionsResId);
							String[] playlistTrackTypes = r.getStringArray(playlistTrackTypesResId);
							// Expand the playlist
							playlist = playlistExpander.expand(playlistDataItems, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
						}
					}					
				}
				// Checked again because a CANCEL can arrive while expand runs; a cancelled run
				// broadcasts an error and leaves currentPlaylist unchanged.
				if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
	
					if (playlist != null) {
						Intent response = new Intent();
						response.setAction("com.mivorio.dev674155.app715704.Audio233772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						response.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(response);					
					}
					
					// Runs only after the EXPANDED broadcast, so SAVING and then SAVED or
					// ERROR_SAVING follow EXPANDED in the stored status.
					if (saveAfterExpand) {
						savePlaylist(playlist, saveFilename);
					}
				}
			} else {
				// With no current playlist, EXPAND fails with neither a filename nor a playlist id
				// in the error broadcast.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}  else if ("com.mivorio.dev674155.app715704.Audio233772.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; a null playlist ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, i.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME"));
		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// The only thing supported here is the "cancel" action. Everything else is handled by onHandleIntent()
		if (i != null && "com.mivorio.dev674155.app715704.Audio233772.PlaylistManager.action.CANCEL".equals(i.getAction())) {
			// Runs on the main thread while onHandleIntent may be busy on the worker thread; the
			// worker picks up this flag and the loader state in its checks after load or expand
			// returns.
			cancelled = true;
			if (playlistLoader != null) {
				// Force the loader to stop working
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancel checks for any loader or
			// expander that is still pending or running.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent matches no action
		// for it and ignores it.
		return super.onStartCommand(i, flags, startId);
	}
}
