/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, picking the work from the intent action and reporting each outcome as a broadcast. Each
 * status change goes to the status field and to the STATUS key in private shared preferences, so
 * the static queries can read progress without a service instance. A successful load or expand
 * replaces the static current playlist, and expand and save both read it, so one of these must
 * come first. A cancel intent is acted on in onStartCommand on the main thread, while work may
 * still be running on the worker.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233805_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus; the error and not-loaded broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field, and volatile, so onStartCommand and onDestroy can cancel it from the main
	 * thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of the service and kept after the service stops,
	 * for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio233805_PlaylistManager() {
		super("Audio233805_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file's
	 * timestamp is within maxAgeMillis of now. Otherwise it returns null and records STALE,
	 * NOT_FOUND or ERROR_LOADING, or leaves the caller's status as it was after a cancel or
	 * failure. A maxAgeMillis of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is read before loading, so time spent loading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long difference = now - loader.timestamp;
				// Example: with a one-day limit of 86,400,000 ms and a file saved 25 hours ago,
				// the difference is 90,000,000, which is over the limit, so the status is STALE. A
				// negative difference, meaning a timestamp in the future, is also treated as
				// stale.
				if ((maxAgeMillis > 0) && ((difference < 0) || (difference > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException nfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			// The stored text must be a PlaylistStatus name, because valueOf throws on any other
			// value.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it records SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename. Every other path, invalid input or an
	 * IOException, reaches the ERROR_SAVING status and the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(intent);
				// Returning here keeps a successful save out of the error path below.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(status);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is updated first. commit writes to storage synchronously, so a getStatus call made
	 * right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers must allow for the filename and playlist-id extras being absent, since each is
	 * added only when it is non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		this.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These read the status saved in preferences, not the field, so any component can call them
	 * with its own context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled, so a save that is under
		// way is allowed to go on.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			// stops a running load or save
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one
				// day.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000l * 60 * 60 * 24));
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load, because a CANCEL can arrive on the
					// main thread while loading runs. A cancel overrides any playlist that was
					// loaded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist recorded, such as STALE or
							// NOT_FOUND.
							broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.action.EXPAND".equals(action)) {
				// Builds a new playlist from the current playlist's id and title together with
				// four string-array resources whose ids arrive as extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				String id = null;
				Playlist playlist = null;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					id = current.id;
					int titlesId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int filesId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// An empty filename turns saving after the expand off.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checks first for a cancel that has already arrived, so no resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								// The arrays go to the expander in this order: files, titles,
								// descriptions, track types.
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again, because a cancel may arrive while expand runs.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast(broadcast);
						}
						// The save runs on the same worker thread, so the status then moves on
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// When there is no current playlist, savePlaylist records ERROR_SAVING and
				// broadcasts an error.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.action.CANCEL".equals(action)) {
				// If a cancel intent sneaks through to onHandleIntent, we should have already cancelled it in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.action.CANCEL".equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
}
