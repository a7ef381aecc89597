/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The static current playlist carries state between
 * requests: a fresh load sets it, expand reads it and replaces it with the expanded result, and
 * save writes it to a file. Every status change is kept both in a field and in SharedPreferences,
 * so other components can read progress through the static status helpers without binding to the
 * service. A cancel request is handled on the main thread in onStartCommand, and the worker checks
 * the cancel flags again after each long step.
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

public class Audio233797_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance and is shared by all three actions and by
	 * callers of the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it and the main thread may cancel it in
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts read their EXTRA_STATUS
	 * from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	static final String DATA_STORE_KEY = "com.mivorio.dev674155.app715704.Audio233797.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	
	static final String ACTION_LOAD   = "com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE   = "com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR               = "com.mivorio.dev674155.app715704.Audio233797.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public Audio233797_PlaylistManager() {
		super("Audio233797_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string is always written by
	 * setStatus as an enum name(), so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(DATA_STORE_KEY, Context.MODE_PRIVATE);
		if ( settings != null && settings.contains(PREF_STATUS) ) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		
		result = (getStatus(context) == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				
				// The loader is stopped by setting its state field directly, while the expander is
				// stopped through cancel().
				if ( playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if ( playlistExpander != null )
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone during SAVING because savePlaylist reuses the playlistLoader
		// field for the save, and cancelling it would interrupt the write.
		if ( status != PlaylistStatus.SAVING ) {
			if ( playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null) {
			String action = intent.getAction();
			
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day. A value of zero or less turns off the age check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ( filename != null && ! "".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the load returns and wins even when a playlist
					// was produced, so a cancelled load never becomes current.
					if ( cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if ( playlist != null ) {
						if ( playlist != null ) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcIntent);
						}
					} else {
						// The status left by loadPlaylist is sent: NOT_FOUND, STALE or
						// ERROR_LOADING, or still LOADING if load reported failure.
						Intent bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works only on a playlist that is already current. With none, the outer
				// else reports ERROR_EXPANDING without a playlist id.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				
				if ( sourcePlaylist != null ) {
					playlistId = sourcePlaylist.id;
					
					// Resource ids default to 0 when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfter = false;
					
					String filename;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A missing filename still reads the flag, because only the empty string is
					// excluded here; savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					if ( ! "".equals(filename) ) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Early check, so a cancel that arrived before expansion skips the resource
					// reads.
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						
						if ( resources != null ) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while expand() runs.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.title);
							
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							
							if ( playlistExpander != null ) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								playlist = playlistExpander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					
					// Checked again because a cancel may arrive during expand().
					if ( cancelled || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					} else if ( playlist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if ( playlist != null ) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as current, and the
							// broadcast carries the new playlist's id.
							currentPlaylist = playlist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(bcIntent);
						}
						
						// The save runs within the same request, so the status moves from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						if ( saveAfter ) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				// Saves whatever playlist is current. If none exists, or the filename is null or
				// empty, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if ( ACTION_CANCEL.equals(action) ) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh, and sets FRESH. Otherwise it
	 * returns null with STALE, NOT_FOUND or ERROR_LOADING set, or with the status unchanged. For
	 * example, with maxAge 86400000 and a file stamped 172800000 ms before now, age exceeds
	 * maxAge, so the result is STALE and null. A timestamp later than now gives a negative age,
	 * which counts as fresh only when maxAge is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Stored in the field so that a cancel from the main thread can reach the running load.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if ( playlistLoader != null ) {
			try {
				// Taken before load, so the age is measured from the start of loading.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) {
					
				} else {
					boolean fresh = false;
					long lastUpdated = playlistLoader.timestamp;
					long age = now - lastUpdated;
					
					if ( maxAge <= 0 || (age >= 0 && age <= maxAge) ) {
						fresh = true;
					}
					
					if ( fresh ) {
						// The playlist is built only when fresh, so stale data is never returned
						// or made current.
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && ! "".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			
			// A fresh loader wraps the playlist to write it. It replaces any earlier loader in the
			// field, which onDestroy skips while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if ( playlistLoader == null )
				return;
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent bcIntent = new Intent();
				bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(bcIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only on invalid arguments or a failed write, because the success path returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
		
		return;
	}

	/**
	 * commit() writes synchronously, so the new value can be read through getStatus as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(DATA_STORE_KEY, Context.MODE_PRIVATE);
		
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Takes EXTRA_STATUS from the status field, so each caller sets the status first. The filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String sourcePlaylistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		if ( sourcePlaylistId != null )
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		sendBroadcast(bcIntent);
	}
}
