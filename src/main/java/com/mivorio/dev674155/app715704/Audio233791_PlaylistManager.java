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

/**
 * IntentService handles queued intents one at a time on a worker thread, while onStartCommand runs
 * on the main thread. The fields are volatile because both threads read and write them.
 */
public class Audio233791_PlaylistManager extends IntentService {

	private volatile Playlist.PlaylistLoader loader; // Loads and saves the Playlist
	private volatile Playlist.PlaylistExpander expander; // Expands the Playlist
	private volatile boolean cancelled;			// Cancellation request pending
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status of the Playlist Manager
	/**
	 * This is static, so it outlives each service instance. LOAD and EXPAND replace it, and SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist;	// Current Playlist Instance
	
	public Audio233791_PlaylistManager() {
		super("Audio233791_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) try {

			// Record the time at the start of loading
			long now = System.currentTimeMillis();

			// Load the playlist
			this.loader.load(this, filename);

			// Cater for loading being cancelled
			if (this.loader.isCancelled() || this.loader.hasFailed()) return null;

			// Check if the playlist is too old (-ve age means timestamp is in the future!!)
			long age = now - this.loader.timestamp;
			// A maxAge of zero or less turns off the age check. A negative age counts as stale.
			// For example, with maxAge 86400000 (one day) and timestamp 7200000 ms before now,
			// the age is 7200000 and the playlist is FRESH.
			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
				playlist = this.loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else setStatus(PlaylistStatus.STALE);

		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// This returns null when the load is cancelled, stale, not found or fails. The status
		// tells which case occurred.
		return playlist;
	}

	// Get the status stored in the shared preferences
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// The status is read from shared preferences, so callers need only a context, not the
		// running service. valueOf throws if the stored string isn't a PlaylistStatus constant
		// name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename is reported as ERROR_SAVING, and nothing is
		// written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast that the playlist has been saved
			Intent playlistBroadcastIntent = new Intent();
			playlistBroadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistBroadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(playlistBroadcastIntent);
			
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Set the status
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so the static status queries see the new value before any
		// broadcast sent after this call.
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}

	// Broadcast an ERROR_ message
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the status field, so setStatus must run before broadcastError or
		// receivers get the previous status.
		playlistErrorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) playlistErrorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) playlistErrorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(playlistErrorIntent);
	}

	// Is this PlaylistManager instance expanding?
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	// Is this PlaylistManager instance loading or expanding?
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	// Is this PlaylistManager instance saving or expanding?
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	// The Service has been created
	@Override
	public void onCreate() {
		super.onCreate();
	}

	// The Service is about to be terminated
	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save that is underway keeps
		// running through shutdown.
		if (this.status != PlaylistStatus.SAVING        // Not while saving
				&& this.loader != null					// Loader exists
				&& (this.loader.isPending()||this.loader.isRunning())	// Loader is loading or saving
				) 
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// Set loader to cancelled
		// If the expander is running, kill it
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isPending())
				)
			this.expander.cancel();
		super.onDestroy();
	}

	// An Intent for the Service has been received and needs to be handled
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Which playlist to load?
				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// How fresh, before it's too old?
				long maxAge = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) { // If there's a filename, attempt to load the playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from onStartCommand, the loader or the expander suppresses both the
					// loaded and the not-loaded broadcasts. Only a CANCELLED_LOADING error is
					// sent.
					if (! this.cancelled
							&& (this.loader == null || ! this.loader.isCancelled())
							&& (this.expander == null || ! this.expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast that we've loaded the Playlist
							if (playlist != null) {
								Intent playlistBroadcastIntent = new Intent();
								playlistBroadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								playlistBroadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
								// Sending the intent last, so we know it has been recorded
								this.sendBroadcast(playlistBroadcastIntent);
							}
						}
						else { // Indicate that the playlist wasn't loaded
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS holds whatever loadPlaylist last set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(playlistNotLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager.action.EXPAND".equals(action)) {
				boolean save = false;
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// A missing resource extra yields 0, and getStringArray throws for ID 0. All
					// four extras are needed.
					final int filesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");

					// Should we save the generated playlist, or not?
					save = ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Do we need do anything?
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					// If there's no starting point, there's no more to do
					else if (currentPlaylist != null) {
						// Check resources are available
						Resources resources = this.getResources();
						if (resources != null) { // If resources are available, attempt to expand this into a full set of tracks
							// The expander is kept in a field so that CANCEL and onDestroy can
							// cancel it while build() runs.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								String[] tracks = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								expandedPlaylist = this.expander.expand(tracks, titles, descs, types).build();
							}
						}
					}
					// Check if we were cancelled during the process
					if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast that we've expanded the Playlist
						if (expandedPlaylist != null) {
							Intent playlistBroadcastIntent = new Intent();
							playlistBroadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// for the same reason as in LOAD.
							setCurrentPlaylist(expandedPlaylist);
							playlistBroadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							// Sending the intent last, so we know it has been recorded
							this.sendBroadcast(playlistBroadcastIntent);
						}
						// Save the playlist, if requested
						if (save)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// EXPAND works only on a playlist already set by LOAD or setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}  else if ("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager.action.SAVE".equals(action)) {
				// Which playlist to save?
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager.action.CANCEL".equals(action)) {
				// No-op here - cancelling is handled by onStartCommand()
			}
		}
	}

	
	
	// Handles an intent whilst the service is running
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle Shutdown
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL takes effect here at once instead of waiting behind the running intent. It
			// still reaches onHandleIntent, where it does nothing.
			if ("com.mivorio.dev674155.app715704.Audio233791.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
	
}
