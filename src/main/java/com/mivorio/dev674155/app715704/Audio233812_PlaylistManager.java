/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a broadcast. Intents are handled one at a time in onHandleIntent. ACTION_CANCEL
 * is also caught in onStartCommand on the main thread, so it can flag cancellation and stop the
 * loader or expander while another intent is still being handled. Every status change is kept in a
 * volatile field and also written to SharedPreferences, which the static readStatus helpers query.
 * Expand and save work on the static loaded playlist that a successful load or expand has stored.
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

public class Audio233812_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Name of the preferences file; the status itself is stored under the key "STATUS".
	 */
	private static final String PREF_KEY = "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager";
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getLoadedPlaylist.
	 */
	static private Playlist loadedPlaylist;
	/**
	 * Set on the worker thread and cancelled from the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so later load and expand intents on the same
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.action.CANCEL";
	
	/**
	 * A max age of zero or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of the four string arrays read by ACTION_EXPAND; the default is 0 when an extra
	 * is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public Audio233812_PlaylistManager() {
		super("Audio233812_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load has its state
		// forced to CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, before the intent is queued, so cancellation takes effect at once
			// instead of waiting behind the intent being processed.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);	
	}
	
	/* 
	 * This is invoked on a different thread by the system using the Intent passed into onStartCommand(Intent, int, int).
	 * Only one intent is handled at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				
				if (ACTION_LOAD.equals(action)) {
					// Set first so isLoadingOrExpanding reports true for the whole load.
					setStatus(PlaylistStatus.LOADING);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
					
					Playlist playlist = null;
					
					// A null or empty filename never reaches the loader and is reported as
					// ERROR_LOADING.
					if (filename != null && !"".equals(filename)) {
						playlist = loadPlaylist(filename, maxAgeMillisecs);
				
						// Checked after loading returns, because a cancel can arrive while the
						// load runs.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else {				
							// A null playlist here means stale, not found or failed; the
							// NOT_LOADED broadcast carries the status loadPlaylist left, so
							// receivers can tell STALE from NOT_FOUND.
							if (playlist != null) {
								if (playlist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Stored before broadcasting so a receiver that calls
									// getLoadedPlaylist sees the new playlist.
									setLoadedPlaylist(playlist);
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									sendBroadcast(broadcastIntent);
								}
							} 
							else {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
				else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					
					// Without a loaded playlist nothing can be expanded, and the error broadcast
					// carries no filename or id.
					final Playlist playlist = getLoadedPlaylist();
					if (playlist != null) {
						Playlist outPlaylist = null;
						final String playlistId = playlist.id;
						// All four ids are passed straight to getStringArray, so callers must
						// supply every one of them.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						boolean saveAfterExpanding = false;
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename also passes this test, since "".equals(null) is false; a
						// requested save then fails in savePlaylist with ERROR_SAVING.
						if (!"".equals(filename)) {
							// the save flag is ignored when the filename is empty
							saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}

						// Checked before reading resources so a cancelled service does no
						// expansion work.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						}
						else if(playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before expanding so a cancel arriving during
								// expand can reach it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								
								if(expander != null) {
									String[] audioFiles = res.getStringArray(filesResId);
									String[] audioTitles = res.getStringArray(titlesResId);
									String[] audioDescriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander playlistExpander = expander;
									outPlaylist = playlistExpander.expand(audioFiles, audioTitles, audioDescriptions, trackTypes).build();
								}
							}
						}
					
						// Checked again because cancellation can happen while expand runs.
						if (cancelled || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else if(outPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (outPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setLoadedPlaylist(outPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							
							// save it?
							if (saveAfterExpanding) {
								// A failure here changes the status to ERROR_SAVING after EXPANDED
								// has already been broadcast.
								savePlaylist(outPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
	
					// Saves whatever the last load or expand stored; a null playlist or a null or
					// empty filename ends in ERROR_SAVING.
					Playlist playlist = getLoadedPlaylist();
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
	
					savePlaylist(playlist, filename);
				}
				else if (ACTION_CANCEL.equals(action)) {
					// handled in onStartCommand
				}
			}
	}

	
	// -----------------------------------------------------------------------------------------------------------------
	// load and save the playlist
	// -----------------------------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Stored in the field so onStartCommand and onDestroy can cancel the load.
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// call.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A failed load leaves the status at LOADING, so the NOT_LOADED broadcast reports
				// LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: the status is left as it is
				}
				else {
					long diff = nowMillis - loader.timestamp;
					// For example, with the default max age of 86,400,000 ms and a saved timestamp
					// 90,000,000 ms old, diff exceeds the limit and the playlist is STALE and is
					// not built. A timestamp in the future gives a negative diff and is stale too.
					if(maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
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
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again because the expand path arrives here with status EXPANDED; SAVING also
			// stops onDestroy from cancelling the loader.
			setStatus(PlaylistStatus.SAVING);

			// Replaces any load loader in the field with one wrapping this playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					// Reached only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);					
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	// Status and Broadcast helpers
	// -----------------------------------------------------------------------------------------------------------------

	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file setStatus writes, so any context in the app can check
		// the status. It returns the last value written, even if the service has since stopped;
		// UNKNOWN means no status was ever stored.
		final SharedPreferences prefs = cw.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
		
        if (prefs != null && prefs.contains("STATUS")) { 
            value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } 
        return value;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void setStatus(final PlaylistStatus s) {
		status = s;
		
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		final SharedPreferences prefs = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			  editor.putString("STATUS", s.name());
			  editor.commit();
			}
		}    	
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this; a null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	// static in-memory playlist tracking
	// -----------------------------------------------------------------------------------------------------------------

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	static void setLoadedPlaylist(final Playlist playlist) { loadedPlaylist = playlist; }

}
