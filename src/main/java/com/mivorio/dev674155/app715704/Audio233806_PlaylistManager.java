/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome through broadcasts. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which ACTION_EXPAND and
 * ACTION_SAVE then read, so expand and save need a playlist loaded or set first. Each step records
 * a PlaylistStatus both in a volatile field and in SharedPreferences, so the static status helpers
 * can answer from any ContextWrapper. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, where it flags cancellation, cancels the running loader or expander and stops the
 * service.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233806_PlaylistManager extends IntentService {
	/**
	 * actions this service accepts; onHandleIntent dispatches on them, except CANCEL, which
	 * onStartCommand handles.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.action.CANCEL";

	/**
	 * all broadcasts carry CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry the status name under
	 * PM_EXTRA_STATUS.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233806.PlaylistManager.broadcast.ERROR";

	/**
	 * extra keys shared by incoming requests and outgoing broadcasts.
	 */
	static final String PM_EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
	static final String PM_EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	static final String PM_EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	static final String PM_EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PM_EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
	static final String PM_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * mirrors the value last passed to setStatus; volatile because onHandleIntent writes it on the
	 * worker thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * set only to true, by a CANCEL intent in onStartCommand, and checked by onHandleIntent after
	 * each long step.
	 */
	private volatile boolean cancelled;
	/**
	 * the current jobs are kept in fields so onStartCommand and onDestroy can cancel them from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * static, so it outlives each service instance and is shared with the rest of the app through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio233806_PlaylistManager() {
		super("Audio233806_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * returns a playlist only when the load finished and is fresh enough, otherwise null with the
	 * status telling why: STALE, NOT_FOUND, ERROR_LOADING, or unchanged when the loader was
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// the clock is read before loading, so the age is measured from when the request
				// started.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed())) {
					// a saved playlist older than maxAgeMillis is stale; no limit when maxAgeMillis <= 0
					long ageMillis = timestamp - loader.timestamp;
					// with the default limit of 86,400,000 ms and a playlist saved 90,000,000 ms
					// earlier, the age exceeds the limit, so the status becomes STALE and null is
					// returned; a negative age, from a saved time ahead of the clock, is also
					// stale unless there is no limit.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * reads the persisted status so code outside the service can query it; it is UNKNOWN when
	 * nothing has been stored, and since only setStatus writes it via name(), valueOf gets back
	 * the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * a null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
	 * error broadcast; success broadcasts PLAYLIST_SAVED with the filename and returns before the
	 * error path.
	 */
	private void savePlaylist(Playlist value, String filename) {
		if (value != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(value);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(PM_EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			} else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233806.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * sends the status current at call time, so callers set it first; the filename and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PM_EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(PM_EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * these helpers go through getStatus, so they report the last stored status even when no
	 * service instance is running.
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

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * while the status is SAVING the loader is left alone so the write can finish; any other
	 * pending or running load, and any expansion, is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				// the default max age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// cancellation is checked after loading because onStartCommand can flag it
					// while the load runs; it overrides any result, even a loaded playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// the status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(PM_EXTRA_STATUS, status.name());
							broadcast.putExtra(PM_EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// stored before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist; the status stays FRESH.
								currentPlaylist = playlist;
								broadcast.putExtra(PM_EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expansion works on the playlist kept from an earlier load or setCurrentPlaylist;
				// with none, it ends in ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					// each id must name a string-array resource; the default 0 names none, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
					// a null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);

					// a cancel that arrived before this intent started stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// the builder can be cancelled from onStartCommand while expand or build is
					// running
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// replaced before broadcasting and before saving, so a later
							// ACTION_SAVE writes the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}

						// the save runs after EXPANDED has been broadcast, moving the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this earlier write makes
				// isSavingOrExpanding true even when the save then fails at once.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// runs on the main thread before the intent is queued, so a cancel reaches a job that
		// onHandleIntent is still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// stopping the service leads to onDestroy, which again cancels any pending or running
			// loader or expander.
			this.stopSelf();
		}

		// the cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
