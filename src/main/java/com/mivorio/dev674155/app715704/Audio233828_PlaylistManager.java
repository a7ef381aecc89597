/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, picking the job
 * from the incoming intent's action and reporting each outcome by broadcast. Every status change
 * goes into a volatile field and is also written to SharedPreferences, so the static helpers can
 * read it from any ContextWrapper without a service instance. The static currentPlaylist links the
 * actions: a successful load or expand replaces it, and expand and save read it, so a load (or
 * setCurrentPlaylist) has to come before them. Cancel is handled in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander; the worker checks these
 * after its work returns.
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

public class Audio233828_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread; broadcasts copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread, then cancelled from onStartCommand or onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it before reporting a
	 * result.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty; later
	 * LOAD, EXPAND and SAVE intents and outside callers all share it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns the status that setStatus last stored in the same preferences file, or UNKNOWN if
	 * nothing has been stored yet; a stored string that is not a PlaylistStatus name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio233828_PlaylistManager() {
		super("Audio233828_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when the status is not SAVING, so a save running through
		// playlistLoader is left to finish; a pending or running expander is cancelled whatever
		// the status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is nothing to do.
		if (intent == null)
			return;

		String action = intent.getAction();
		if ("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
			// The default is 24*60*60*1000 = 86,400,000 ms; a value of zero or below turns off the
			// age check in loadPlaylist.
			long maxAge = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);  // 24 hours when not specified
			Playlist loadedPlaylist = null;

			// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
			// created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				loadedPlaylist = loadPlaylist(filename, maxAge);

				// Report the result unless the load was cancelled.
				if (!cancelRequested && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
					// currentPlaylist is replaced before the broadcast is sent, so receivers that
					// read it get the new playlist; the status stays FRESH, as loadPlaylist set
					// it.
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// STATUS carries whatever loadPlaylist left: STALE or NOT_FOUND, for
						// example, or still LOADING when the loader reported failure without
						// throwing.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					// This overwrites any status loadPlaylist set, so receivers see
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		else if ("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				String playlistId = playlist.id;
				// Each resource id defaults to 0, which is never a valid resource id, so
				// getStringArray throws Resources.NotFoundException unless the caller supplies all
				// four.
				int filesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// A null filename still passes the empty-string test; with the flag set,
				// savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Checked before the expander is built, so a CANCEL that arrived earlier skips the
				// work entirely.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expand runs, so onStartCommand and onDestroy
						// can cancel it mid-expansion.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Report the result unless the expansion was cancelled.
				if (cancelRequested || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// EXPANDED is set before the broadcast; if a save follows, the status then
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
		}
		else if ("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds; a null playlist or filename leads savePlaylist
			// to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;

			String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);
		}
		else if ("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.action.CANCEL".equals(action)) {
			// The cancel is processed in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier intent.
			if ("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// super queues every intent, including CANCEL, for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on any failure and leaves the reason in status: STALE, NOT_FOUND or
	 * ERROR_LOADING, or LOADING unchanged when the loader was cancelled or reports failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Lets load the playlist
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (playlistLoader != null) {
			try
			{
				// The time is taken before load, so the time spent opening the file is not counted
				// in the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					loadedPlaylist = null;
				}
				else {
					long age = now - playlistLoader.timestamp;
					// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds maxAge and the result is STALE; a timestamp later than now
					// gives a negative age, which is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
					}
					else {
						loadedPlaylist = playlistLoader.createPlaylist(this);
						// FRESH is set only after createPlaylist returns without throwing.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
				loadedPlaylist = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loadedPlaylist = null;
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Either broadcasts PLAYLIST_SAVED with status SAVED, or sets ERROR_SAVING and broadcasts an
	 * error with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistLoader, and the status is already SAVING, so onDestroy leaves
			// this save running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// SAVED and the broadcast are reached only when save returns without an
				// IOException.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				error = true;
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes to disk synchronously, so a getStatus call made after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the field, so callers set the status first; FILENAME and
	 * PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev674155.app715704.Audio233828.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
