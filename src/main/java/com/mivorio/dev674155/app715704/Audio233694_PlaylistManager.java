/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent builds a new playlist from string-array resources based on the
 * last loaded one, and a save intent writes the held playlist to a file. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static helpers
 * can report progress to any ContextWrapper. Results go out as broadcasts in the default category,
 * while the playlist itself is handed over through a static field rather than an extra. A cancel
 * intent is acted on in onStartCommand on the main thread, which flags the loader or expander the
 * worker may still be using.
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

public class Audio233694_PlaylistManager extends IntentService {

	/**
	 * Preferences file whose "STATUS" key, written by saveStatus and read by readStatus, holds a
	 * PlaylistStatus constant name.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager";	
	private static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int and is widened to long when used
	 * as the getLongExtra default.
	 */
	private static final int CACHE_MAX_AGE_DEFAULT = 1000 * 60 * 60 * 24; //24 hrs
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233694.PlaylistManager.action.CANCEL";
	
	/**
	 * Static so that it outlives each service instance; receivers of the loaded or expanded
	 * broadcasts read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The fields below are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written, copied into EXTRA_STATUS by broadcastError and by
	 * the not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//=== Static methods ===

	/**
	 * Returns the playlist that was last loaded or expanded.
	 * @return Playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Gives UNKNOWN when the key is absent; a stored string that names no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
				
		return result;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper ctx)
	{
		// EXPANDING counts as busy for both loading and saving because an expand can end by saving
		// the result.
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	//=== Internal methods ===

	private Playlist loadPlaylist(String strFilename, long maxAge)
	{
		// Returns null whenever the playlist is not usable. The written status says why: STALE,
		// NOT_FOUND or ERROR_LOADING. If the loader reports cancelled or failed without throwing,
		// nothing is written here, so the caller's LOADING remains.
		Playlist result = null;

		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				
				fileStore.load(this, strFilename);
				//Only use the file if loading was neither cancelled nor failed
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
				{
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// fileAge exceeds maxAge and the file is STALE. A negative age, meaning a
					// timestamp in the future, is also stale, and maxAge <= 0 turns the age check
					// off.
					long fileAge = now - fileStore.timestamp;
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
					{
						saveStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = fileStore.createPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				saveStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String strFilename)
	{
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast; only success returns early.
		if (playlist != null 
			&& strFilename != null
			&& !"".equals(strFilename))
		{
			saveStatus(PlaylistStatus.SAVING);

			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null)
			{
				try
				{
					fileStore.save(this, strFilename);
					saveStatus(PlaylistStatus.SAVED);

					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME, strFilename);
					sendBroadcast(resultIntent);
					return;
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(strFilename, null);
	}

	private void saveStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit(); 
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null; the reason for the error travels in
	 * EXTRA_STATUS.
	 */
	private void broadcastError(String strFilename, String strPlaylistID)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (strFilename != null)
		{
			resultIntent.putExtra(EXTRA_FILENAME, strFilename);
		}
		if (strPlaylistID != null)
		{
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, strPlaylistID);
		}
		sendBroadcast(resultIntent);
	}
	
	//=== Service overrides ===

	public Audio233694_PlaylistManager() {
		super(Audio233694_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cancelled, so the file write can finish even while the service is
		// being destroyed.
		if (status != PlaylistStatus.SAVING && fileStore != null)
		{
			if (fileStore.isPending() || fileStore.isRunning())
			{
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is written before the arguments are checked, so even an invalid request
				// briefly reports busy.
				saveStatus(PlaylistStatus.LOADING);

				//Load intent parameters
				final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_MAX_AGE_DEFAULT);

				if (strFilename == null || "".equals(strFilename))
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFilename, null);
					//Invalid start
					return;
				}
				
				//Try to load from file
				Playlist playlist = loadPlaylist(strFilename, maxAge);

				// Checked after the load returns, because a cancel can arrive from onStartCommand
				// while loadPlaylist is still running.
				if (cancelled 
					|| (fileStore != null && fileStore.isCancelled()) 
					|| (expander != null && expander.isCancelled()))
				{
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(strFilename, null);
					//Cancelled
					return;
				}

				// The status lets receivers tell apart causes such as STALE, NOT_FOUND and
				// ERROR_LOADING.
				if (playlist == null)
				{
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, strFilename);
					sendBroadcast(resultIntent);
				}
				else 
				{
					if (playlist != null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before sending so that a receiver calling getLoadedPlaylist
						// already sees the new playlist.
						loadedPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, strFilename);
						sendBroadcast(resultIntent);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				saveStatus(PlaylistStatus.EXPANDING);

				//Check the loaded playlist
				Playlist source = loadedPlaylist;
				if (source == null)
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				//Construct a new playlist which will be returned in the expanded event
				Playlist result = null;
				String strPlaylistID = source.id;

				//Load intent parameters
				final int iFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int iTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int iDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int iTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				//A non-empty filename together with the save flag saves the expanded playlist
				final String strFilename = intent.getStringExtra(EXTRA_FILENAME);	
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean blnSaveAfterExpanding = ((!"".equals(strFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

				//If cancelled
				if (cancelled)
				{
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, strPlaylistID);
					return;
				}
				else if (source != null)
				{
					//Load the expansion data from the resources
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(strPlaylistID, source.title);

						if (expander != null)
						{
							String[] files = res.getStringArray(iFilesResId);
							String[] titles = res.getStringArray(iTitlesResId);
							String[] descriptions = res.getStringArray(iDescriptionsResId);
							String[] trackTypes = res.getStringArray(iTrackTypesResId);

							//Create playlist from files
							result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				//Expansion cancelled?
				if (cancelled || (expander != null && expander.isCancelled()))
				{
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, strPlaylistID);
					return;
				}

				if (result == null)
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, strPlaylistID);
				}
				else
				{
					// If a save follows, the status then moves on to SAVING and then to SAVED or
					// ERROR_SAVING.
					saveStatus(PlaylistStatus.EXPANDED);
					if (result != null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

						loadedPlaylist = result;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						sendBroadcast(resultIntent);
					}
				
					if (blnSaveAfterExpanding)
					{
						savePlaylist(result, strFilename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist writes SAVING again after it validates its arguments; a null
				// loadedPlaylist ends in ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				//Construct a playlist loader and try to save
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The cancel intent is still passed to super and queued afterwards, where
				// onHandleIntent ignores it. stopSelf then leads to onDestroy.
				cancelled = true;
				if (fileStore != null)
				{
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
