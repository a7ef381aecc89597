/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a broadcast and records a PlaylistStatus in shared preferences, where
 * other components can read it through the static getters. LOAD reads a file through a
 * PlaylistLoader and rejects it when too old; EXPAND builds a new playlist from the current one
 * plus four string-array resources through a PlaylistExpander and may save it; SAVE writes the
 * current playlist. A loaded or expanded result goes into the static currentPlaylist, which later
 * EXPAND and SAVE requests read. CANCEL is caught in onStartCommand on the main thread, which sets
 * the cancelled flag and cancels the active loader or expander so the running request sees it at
 * its next check.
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

public class Audio233690_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and replaced only after a successful load or expand; EXPAND and
	 * SAVE act on whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so every later request handled by this same instance also
	 * sees itself as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Used for both loading and saving; onDestroy and onStartCommand act on whichever loader was
	 * assigned last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

  	public Audio233690_PlaylistManager() {
		super("Audio233690_PlaylistManager");
  	}
  	
  	@Override
  	public void onCreate() {
  		super.onCreate();
  	}
  	
  	@Override
  	public void onDestroy() {
  		// While a save is running the loader is left alone, so destroying the service does not cut
  		// the save short.
  		if (status != PlaylistStatus.SAVING) {
  			if (loader != null) {
  				if (loader.isPending() || loader.isRunning()) {
  	  				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  	  			}
  			}
  		}
  		if (expander != null) {
  			if (expander.isPending() || expander.isRunning()) {
  				expander.cancel();
  			}
  		}
  		super.onDestroy();
  	}
  	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					boolean error = false;
					// Null means stale, missing, unreadable, failed or cancelled; loadPlaylist has
					// set the matching status, except that a failed or cancelled load leaves
					// LOADING.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result, so a playlist read just before a CANCEL
					// is dropped and currentPlaylist keeps its old value.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
						// Broadcast event
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
						} else {
							error = true;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// The not-loaded broadcast carries the status left by loadPlaylist, such as
					// STALE or NOT_FOUND, so receivers can tell why it failed.
					if (error) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a setCurrentPlaylist call during the expansion cannot
				// change which playlist is expanded or which id is reported.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	
					String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
					// Saving after expanding needs SAVE_AFTER_EXPANDING set to true and a filename
					// other than empty; a null filename still reaches savePlaylist, which then
					// reports ERROR_SAVING.
					boolean minimalSave = true;
					if ("".equals(filename)
							|| !intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						minimalSave = false;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res == null) {
							newPlaylist = null;
						} else {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	
							} else {
								newPlaylist = null;
							}
						}
					}
					// Checked after build because a cancel may arrive while build runs. The
					// built playlist is then dropped.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast event
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The expanded broadcast goes out first, so receivers see
						// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
						if (minimalSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.action.SAVE".equals(action)) {
				// Set here as well as in savePlaylist so that a null playlist or filename still
				// passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.action.CANCEL".equals(action)) {
				// Already handled in onStartCommand rather than here, as we need the stopSelf()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService handles intents one after another on a single worker thread, so a
			// CANCEL handled there would wait behind the running request; here on the main thread
			// it takes effect at once.
			if ("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches the empty CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age excludes how long load takes.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillisecs = now - loader.timestamp;
					// A zero or negative max age turns the check off. With now at 10,000 and a
					// timestamp of 4,000 the age is 6,000: a max of 5,000 marks it STALE, while
					// 7,000 accepts it. A timestamp later than now gives a negative age and also
					// counts as stale.
					if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
						// Stale
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.createPlaylist(this);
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
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		// Starts as failed, so a null playlist or a null or empty filename ends in ERROR_SAVING.
		boolean error = true;
		if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy and CANCEL now see this saving loader;
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
	  			try {
					loader.save(this, filename);
					error = false;
		   		} catch (IOException e) {
		   			e.printStackTrace();
		   		}
			} 
		}
		if (!error) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
  	private void setStatus(PlaylistStatus status) {
  		this.status = status;
  	   	// commit writes before returning, so the status outlives the service and getStatus can
  	   	// read it from any component.
  	   	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager", MODE_PRIVATE);
  	   	if (prefs != null) {
  	   		SharedPreferences.Editor editor = prefs.edit();
  	   		if (editor != null) {
  	   			editor.putString("STATUS", status.name());
  	   			editor.commit();
  	   		}
  	   	}
  	}
  	
  	static Playlist getCurrentPlaylist() {
  		return currentPlaylist;
  	}
  	
  	static void setCurrentPlaylist(Playlist playlist) {
  		currentPlaylist = playlist;
  	}
  	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager", MODE_PRIVATE);
	   	if ((prefs != null) && prefs.contains("STATUS")) {
	   		// The stored name must match a PlaylistStatus constant, since valueOf throws for any
	   		// other string; with no STATUS key the result is UNKNOWN.
	   		s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	   	}
	   	return s;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carrying the current status lets one ERROR action cover cancelled or failed loads,
		// expands and saves; filename and playlist id are added only when known.
		broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
}
