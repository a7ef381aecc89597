/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast intent. Every status change goes through setStatus,
 * which also writes the status name to private SharedPreferences, so the static readStatus and
 * isXxx helpers can check progress from any context. The static currentPlaylist links the
 * requests: a successful load or expand sets it, and a later expand or save reads it, so an expand
 * needs an earlier load or setCurrentPlaylist. A cancel is handled on the main thread in
 * onStartCommand through volatile fields that the worker checks after its long steps.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233847_PlaylistManager extends IntentService {

	/**
	 * Shared by setStatus, which writes, and readStatus, which reads; both must use the same name
	 * so the static checks see the worker's status.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev674155.app715704.Audio233847.PlaylistManager";
	private static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Holds PlaylistStatus.name(); readStatus turns it back with valueOf, so a stored name that is
	 * no longer an enum constant throws IllegalArgumentException.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCE_STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance, which stops once its queue is empty; later
	 * requests and callers of getCurrentPlaylist still see it.
	 */
	private static Playlist currentPlaylist = null;

	/*
	 * the current loading/expanding status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * True if a request to cancel has been received 
	 */
	private volatile boolean cancelRequested;

	/*
	 * the current loader, or null
	 */
	private volatile Playlist.PlaylistLoader loader;

	/*
	 * the current expander, or null
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio233847_PlaylistManager() {
		super("Audio233847_PlaylistManager");
	}

	/**
	 * @return the most recent playlist loaded, expanded or set.
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/**
	 * Load a Playlist from a file.
	 * @param filename the name of the file
	 * @param maxAgeMillis maximum age before the data counts as stale,
	 * or 0 for no limit.
	 * @return a Playlist or null.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Stays null on cancel, failure, stale data or an exception, which makes onHandleIntent
    	// send PLAYLIST_NOT_LOADED or a cancel error.
    	Playlist result = null;

    	// Get a loader
    	loader = new Playlist.PlaylistLoader();

    	if (loader != null) {
    		try {
    			// Taken before the load, so the age is measured from when reading began. Example:
    			// saved timestamp 1,000, now 5,000, maxAgeMillis 3,000 gives an age of 4,000,
    			// which is over the limit, so the status is STALE.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);

    			// When the loader is cancelled or failed without an exception, no status is set
    			// here, so it stays LOADING from onHandleIntent.
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long ageInMillis = now - loader.timestamp;
    				// With a limit set, a negative age (a timestamp later than now) also counts as
    				// stale; maxAgeMillis 0 skips the age check entirely.
    				if (maxAgeMillis > 0L && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
    					// data is too old
    					setStatus(PlaylistStatus.STALE);
    				} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
    				}
    			}
    		} catch (FileNotFoundException e) {
    			// Must come before the IOException catch, because FileNotFoundException is a
    			// subclass of it.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

		return result;
	}

	/**
	 * Gets the current playlist status, read from the preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returned when the preference was never written, such as before any request has run.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_PREFERENCE_STATUS)) {
				String value = prefs.getString(PLAYLIST_MANAGER_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);
			}
		}

		return result;
	}

	/**
	 * Save the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Sets the playlist only: no status change and no broadcast.
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; a missing input or an IOException ends
	 * with ERROR_SAVING and an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Reassigning the shared loader field lets onDestroy see it; onDestroy leaves it
				// alone while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						result = true;
						// Set before the broadcast, so a receiver calling readStatus already sees
						// SAVED.
						setStatus(PlaylistStatus.SAVED);

						/*
						 * Broadcast the fact that the playlist was saved
						 */
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(ACTION_EXTRA_FILENAME, filename);
						sendBroadcast(intent);
					} catch (IOException e) {
						// Do nothing. Will throw error below
						e.printStackTrace();
					}
				}
			}
		}

		if (result == false) {
			// setStatus takes care of writing to the preferences
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * This has to be unique in your app
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.action.CANCEL";

	/**
	 * The filename and status keys are used both for reading request extras and for writing
	 * broadcast extras.
	 */
	private static final String ACTION_EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	private static final String ACTION_EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	private static final String ACTION_EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	private static final String ACTION_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String ACTION_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
	private static final String ACTION_EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, well within int range; it widens to long as the
	 * getLongExtra default.
	 */
	private static final int ONE_DAY = 1000 * 60 * 60 * 24;

	/**
	 * commit() writes synchronously, so the stored status matches the field before the next
	 * broadcast is sent.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;

		/*
		 * A context wrapper to get access to the shared preferences
		 */
		ContextWrapper contextWrapper = this;

		/*
		 * The preferences
		 */
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFERENCE_STATUS, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at the call, so callers set the failure status first.
		errorIntent.putExtra(ACTION_EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(ACTION_EXTRA_FILENAME, filename);
		}

		if (id != null) {
			errorIntent.putExtra(ACTION_EXTRA_PLAYLIST_ID, id);
		}

		sendBroadcast(errorIntent);
	}

	/**
	 * @param context
	 * @return whether a playlist expansion is in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return whether a playlist loading or expansion is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return whether a playlist saving or expansion is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Only a load in progress is marked cancelled; during a save the loader holds the playlist
		// being written and is not touched.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				/*
				 * This is the filename of the playlist.
				 */
				String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);

				/*
				 * The maximum age for a stored playlist, after which it
				 * counts as stale. 0 means no limit. The default is one day.
				 */
				long maxAgeMillis = intent.getLongExtra(ACTION_EXTRA_MAX_AGE_MILLISECONDS, ONE_DAY);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading because a cancel arrives on the main thread while the
					// load runs; any one of the three signals counts as cancelled.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers can read it at once
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(ACTION_EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader failed without an exception.
							notLoadedIntent.putExtra(ACTION_EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(ACTION_EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				Playlist playlist = null;
				// The local copy keeps one playlist for the whole request, even if the static is
				// replaced meanwhile.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String id = current.id;
					saveAfterExpanding = false;
					// A missing resource id extra leaves 0, which getStringArray does not accept
					// as a resource id.
					filesResId = intent.getIntExtra(ACTION_EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(ACTION_EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(ACTION_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(ACTION_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);
					// A null filename passes this check, so a save can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						if (intent.getBooleanExtra(ACTION_EXTRA_SAVE_AFTER_EXPANDING, false)) {
							saveAfterExpanding = true;
						}
					}

					// Checked before the resource reads and the expansion, so an early cancel
					// skips that work.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(current.id, current.title);
								if (this.expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The four resource arrays are passed to the expander
									// together, in this order, and build() produces the new
									// playlist.
									playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked again because a cancel may arrive during expansion.
					if (cancelRequested || (expander != null && expander.isCancelled())) {
						// broadcast NOT EXPANDED
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent.putExtra(ACTION_EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(expandedIntent);
							}

							// Runs after the EXPANDED broadcast; savePlaylist then moves the
							// status to SAVING and then SAVED or ERROR_SAVING, so EXPANDED stays
							// stored only when no save is requested.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// Cannot expand null playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist id is available, so the error broadcast carries neither a
					// filename nor an id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(ACTION_EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent may be null, so the action is null-checked before it is compared.
		final String action = (intent != null ? intent.getAction() : null);

		// Cancellation is handled here, before the intent is queued
		if (ACTION_CANCEL.equals(action)) {
			// Runs on the main thread while the worker may be in the middle of a request; the
			// volatile fields make these writes visible to it.
			cancelRequested = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.expander != null) {
				this.expander.cancel();
			}

			// The cancel intent is still passed to super below and queued, but onHandleIntent does
			// nothing with it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
