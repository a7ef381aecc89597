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
 * Handles load, expand and save requests one at a time on a worker thread. Each status change is
 * also stored in SharedPreferences, so other components can read it through the static accessors
 * without binding.
 */
public class Audio233765_PlaylistManager extends IntentService
{

	// -------------------- Private Static Attributes --------------------

	// Holds the state of the currently loaded playlist.
	private static Playlist currentPlaylist;



	// -------------------- Private Attributes --------------------
	
	// The current status of the playlist.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The current state of a running playlist loader.
	private volatile Playlist.PlaylistLoader playlistLoader;

	// The current state of a running playlist expander.
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Whether a cancel request has been received by this service.
	private volatile boolean cancelled;


	
	
	// -------------------- Static Accessors --------------------

	// Gets a reference to the current playlist.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	// Sets a new playlist as the current playlist.
	// Passing null to this method is allowed.
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	// Gets the status of the playlist management operation currently being performed.
	// context - The Context from which to get the SharedPreferences instance.
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// get the SharedPreferences instance for the given context
		SharedPreferences
			prefs = 
				context.getSharedPreferences(
					"com.mivorio.dev674155.app715704.Audio233765.PlaylistManager", Context.MODE_PRIVATE);
		
		// get the String value of the status setting, if it exists
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// The stored string must be a PlaylistStatus name, because valueOf throws
			// IllegalArgumentException for any other value.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}


	// Returns true if a running instance of this service is currently expanding a playlist, false if not.
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	// Returns true if a running instance of this service is currently loading or expanding a playlist, false if not.
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as both loading and saving, since an expansion may end with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}	

	
	// Returns true if a running instance of this service is currently saving or expanding a playlist, false if not.
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}



	// -------------------- Constructors --------------------
	
	public Audio233765_PlaylistManager()
	{
		// This name is given to the worker thread.
		super("Audio233765_PlaylistManager");
	}



	// -------------------- Service Methods --------------------
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// get the name of the requested action
			String action = intent.getAction();
			
			if ("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before validation so that every failure path below overwrites it.
				setStatus(PlaylistStatus.LOADING);
				
				// Load a saved playlist from disk.
				String
					filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");

				// defaults to one day
				long
					maxAgeMillisecs = 
						intent.getLongExtra(
							"com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// validate parameter
				if ((filename == null) ||
					"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist
						loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// loading was cancelled
					if (cancelled ||
						((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						// ensure that the newly set status is broadcast appropriately
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// playlist file was found, contained compatible data, and was not stale
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent
								broadcast = new Intent();
							
							broadcast.setAction("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Successful load, now ready to set the playlist as the current playlist.
							currentPlaylist = loadedPlaylist;
							
							broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
							
							// Sent after currentPlaylist is replaced, so receivers that call
							// getCurrentPlaylist get the new playlist.
							sendBroadcast(broadcast);
						}
					}
					// broadcast that the load attempt failed
					else
					{
						Intent
							broadcast = new Intent();
						
						broadcast.setAction("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why no playlist came back.
						broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(broadcast);
					}
				}
			}
			// if requested to expand the current playlist
			else if ("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied once into a local, so a later setCurrentPlaylist cannot change the source
				// partway through expansion.
				Playlist
					sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null)
				{
					// get the ID of the playlist on which expansion is to be done
					String
						expandedPlaylistId = sourcePlaylist.id;
					
					// get the ID of the input string array resource for file names
					int
						filesId = 
							intent.getIntExtra(
								"com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);

					// get the ID of the input string array resource for track titles
					int
						titlesId = 
							intent.getIntExtra(
								"com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);

					// get the ID of the input string array resource for track descriptions
					int
						descriptionsId = 
							intent.getIntExtra(
								"com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					// get the ID of the input string array resource for track types
					int
						trackTypesId = 
							intent.getIntExtra(
								"com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// get the filename to which the expanded playlist is to be saved, if requested
					String
						expandedPlaylist =
							intent.getStringExtra(
								"com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				
					// whether to save the playlist after expanding
					boolean
						saveAfterExpand = 
							"".equals(expandedPlaylist) ? 
								false : intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					Playlist
						expandedPlaylistObj = null;
					
					// A cancel received before expansion starts skips the work entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// broadcast the error
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// create an expander for the current playlist
							playlistExpander = 
								new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							
							if (playlistExpander != null)
							{
								String[]
									filesArr = res.getStringArray(filesId),
									titlesArr = res.getStringArray(titlesId),
									descriptionsArr = res.getStringArray(descriptionsId),
									trackTypesArr = res.getStringArray(trackTypesId);
								
								expandedPlaylistObj = 
									playlistExpander
										.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
										.build();
							}
						}
					}
					
					// expansion was cancelled
					if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// broadcast the error
						broadcastError(null, expandedPlaylistId);
					}
					else if (expandedPlaylistObj != null)
					{
						// Set before the save. savePlaylist then moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylistObj != null)
						{
							Intent
								broadcast = new Intent();
							
							broadcast.setAction("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Successful expansion, now ready to set the playlist as the current playlist.
							currentPlaylist = expandedPlaylistObj;
							
							broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistObj.id);
							
							sendBroadcast(broadcast);
						}
						
						// if requested to save after expanding
						if (saveAfterExpand)
						{
							savePlaylist(expandedPlaylistObj, expandedPlaylist);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// broadcast the error
						broadcastError(null, expandedPlaylistId);
					}
				}
				else
				{
					// There is no current playlist, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// broadcast the error
					broadcastError(null, null);
				}
			}
			// if requested to save the current playlist
			else if ("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String
					filename = 
						intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				
				// A null current playlist or a missing filename is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			// cancel requests are handled in onStartCommand()
			else if ("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent runs queued. This
	 * is what lets a cancel reach a job that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) &&
			"com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Stays set for the rest of this instance's life.
			cancelled = true;
			
			// if there is a playlist being loaded or expanded, cancel it
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		// The cancel intent is still queued as well, and onHandleIntent ignores it when it gets
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is left alone while saving so the file write can finish. The expander is
	 * cancelled in every status.
	 */
	@Override
	public void onDestroy()
	{
		// if a playlist is being loaded or expanded, cancel it
		// don't cancel it if saving
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			(playlistLoader.isPending() ||
			 playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() ||
			 playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}



	// -------------------- Private Utility Methods --------------------

	// Loads a playlist object from a file of the given filename.
	// Returns null if the file is missing, stale or could not be read.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist
			playlist = null;
		
		// Kept in a field so that onStartCommand and onDestroy can cancel it.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// Taken before reading, so the age is measured from when the request started.
				long
					timeLoaded = System.currentTimeMillis();
				
				// read the playlist file
				playlistLoader.load(this, filename);
				
				// stop here if loading was cancelled or failed
				if (playlistLoader.isCancelled() ||
					playlistLoader.hasFailed())
				{
					// and do nothing else
				}
				else
				{
					// has the playlist expired?
					long
						playlistAgeMillisecs = timeLoaded - playlistLoader.timestamp;
					
					// if a max age was specified and...
					if ((maxAgeMillisecs > 0) &&
						// ...the playlist's age is either unknown or has exceeded that max
						((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// If the load was cancelled or failed, the status is left unchanged and
						// null is returned.
						playlist = playlistLoader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			// if the file indicated by filename doesn't exist
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			// if the IO read fails, log it and return null
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// Saves the given playlist, and broadcasts that the save has finished.
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, null filename or empty filename all fail without touching the disk.
		if ((playlist == null) ||
			(filename == null) ||
			"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// broadcast the error
			broadcastError(filename, null);
		}
		else
		{
			// Set again because the expand path reaches this method with the status at EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared field, so onDestroy sees it but skips cancelling it while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent
						broadcast = new Intent();
					
					broadcast.setAction("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);

					// broadcast the error
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// Sets the current status of the current playlist management operation
	// to the same value as a key in the SharedPreferences instance for this service.
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first. commit() then writes synchronously, so getStatus called
		// elsewhere sees the new value once this returns.
		this.status = status;
		
		// get the SharedPreferences instance for this service
		SharedPreferences
			prefs = 
				getSharedPreferences(
					"com.mivorio.dev674155.app715704.Audio233765.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor
				editor = prefs.edit();
					
			if (editor != null)
			{
				// write the new status as a preference
				editor.putString("STATUS", status.name());
				editor.commit();			
			}
		}
	}

	// Broadcasts an error together with the current status.
	private void broadcastError(String fileName, String expandedPlaylistId)
	{
		// broadcast the error
		Intent
			broadcast = new Intent();
		
		broadcast.setAction("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Uses the last status passed to setStatus, so callers must set the status before calling
		// this method.
		broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		
		// Null values are left out of the broadcast rather than sent as empty extras.
		if (fileName != null)
		{
			broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", fileName);
		}
		if (expandedPlaylistId != null)
		{
			broadcast.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
		}
		
		sendBroadcast(broadcast);
	}



}
