/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and drops it
 * when it is older than a maximum age. EXPAND builds a new playlist from four string-array
 * resources, and SAVE writes the current playlist. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * getters, and each reports its outcome by broadcast. The resulting playlist lives in a static
 * field shared across the process. CANCEL is handled on the main thread in onStartCommand, which
 * flags the running loader or expander before the worker checks for cancellation.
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

public class Audio233808_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
	 * mirrors the persisted STATUS value.
	 */
	private volatile PlaylistStatus 		status;

	/**
	 * Static so callers can read the last loaded or expanded playlist through getCurrentPlaylist;
	 * this class replaces it only after a successful LOAD or EXPAND.
	 */
	private static Playlist					currentPlaylist;
	/**
	 * Holds whichever loader is active, for loading or for saving, so onStartCommand and onDestroy
	 * can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader		playlistStore;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	/**
	 * Set when a CANCEL arrives and never reset in this instance.
	 */
	private volatile boolean					cancelled;

	public Audio233808_PlaylistManager()
	{
		super("Audio233808_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	
	//
	// static methods
	//

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper caller)
	{
		PlaylistStatus s = getStatus( caller );
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper caller)
	{
		PlaylistStatus s = getStatus( caller );
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can be
		// followed by a save when requested.
		return s == PlaylistStatus.LOADING  || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper caller)
	{
		PlaylistStatus s = getStatus( caller );
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	} 

	static PlaylistStatus getStatus(ContextWrapper caller)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
				
		// Uses the same private preferences file as setStatus; without a STATUS key the result
		// stays UNKNOWN.
		SharedPreferences settings = caller.getSharedPreferences( CLASSNAME, Context.MODE_PRIVATE );
		if (settings != null && settings.contains( "STATUS" ))
			s = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );

		return s;
	}

	
	//
	// IntentService overrides
	//
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// While SAVING, playlistStore is the saving loader and is left alone; otherwise a pending
		// or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				// stop the loader if it is still busy
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) 
	{
		if (i != null) 
		{
			String action = i.getAction();
			if (ACTION_LOAD.equals( action )) 
			{
				setStatus( PlaylistStatus.LOADING );

				String filename = i.getStringExtra( EXTRA_FILENAME );
				// The default is 24*60*60*1000 = 86,400,000 ms, one day; zero or less turns the
				// age check off in loadPlaylist.
				long maxAge = i.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000 );

				// An absent or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if (filename == null || "".equals( filename ))
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					Playlist playlist = loadPlaylist( filename, maxAge );
					
					// Cancellation is checked first, because a cancelled load also returns null
					// and would otherwise be reported as not loaded.
					if (cancelled || 
							(playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander!=null && playlistExpander.isCancelled()))
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if (playlist == null)
					{
						// The broadcast carries the status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( broadcastIntent );
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						
						// Stored before the broadcast is sent, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( broadcastIntent );
					}
				}
			}
			else if (ACTION_EXPAND.equals( action )) 
			{
				setStatus( PlaylistStatus.EXPANDING );

				// Read once into a local so that a concurrent setCurrentPlaylist cannot change
				// which playlist is expanded.
				Playlist current = currentPlaylist;
				if (current != null)
				{
					Playlist playlist = null;
					// Kept so that error broadcasts name the playlist that was being expanded.
					String currentPlaylistGuid = current.id;
	
					int filesResId = i.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = i.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = i.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = i.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String saveFileName = i.getStringExtra( EXTRA_FILENAME );
					// Saving afterwards needs the flag and a filename other than ""; savePlaylist
					// still turns a null name into ERROR_SAVING.
					boolean saveWhenExpanded = !"".equals( saveFileName ) && i.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					if (cancelled)
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, current.id );
					}
					else if (current != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Seeded with the current playlist's id and title, and kept in the
							// field so a CANCEL can reach it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander( current.id, current.title );
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descriptions = res.getStringArray( descriptionsResId );
								String[] trackTypes = res.getStringArray( trackTypesResId );
								Playlist.PlaylistExpander expander = playlistExpander;
								playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					
					// the expander may have been cancelled while it was expanding the playlist
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// already reported before expanding
					}
					else if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Reports a cancel that arrived while expand was running.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylistGuid );
					}
					else if (playlist == null)
					{
						// The playlist stays null when getResources returned null or build
						// produced nothing.
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, currentPlaylistGuid );
					}
					else
					{
						// EXPANDED is set before the broadcast and before any save, which then
						// moves the status to SAVING and then SAVED or ERROR_SAVING.
						setStatus( PlaylistStatus.EXPANDED );
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							currentPlaylist = playlist;

							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							sendBroadcast( broadcastIntent );
						}
						
						// if saveAfterExpanding
						if (saveWhenExpanded)
							savePlaylist( playlist, saveFileName );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if (ACTION_SAVE.equals( action )) 
			{
				setStatus( PlaylistStatus.SAVING );

				String filename = i.getStringExtra( EXTRA_FILENAME ); 
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast from savePlaylist.
				savePlaylist( currentPlaylist, filename );
			}
			else if (ACTION_CANCEL.equals( action )) 
			{
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread when the intent is delivered, so the cancel reaches a
			// load or expand already running on the worker thread instead of waiting in the queue
			// behind it.
			if (ACTION_CANCEL.equals( action )) 
			{
				cancelled = true;
				
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Asks the service to stop; onDestroy then repeats the cancellation for anything
				// still pending or running.
				stopSelf();
			}
		}
		
		// The superclass still queues the CANCEL intent, which onHandleIntent ignores.
		return super.onStartCommand( intent, flags, startId);
	}

	
	//
	// Private members
	//
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		// Stored in the field so a cancel can reach it during load and createPlaylist.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// Taken before load, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();

				playlistStore.load( this, filename );
				
				if (! playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age exceeds the limit, so the status becomes STALE and null is returned;
					// a timestamp after now gives a negative age and is also stale.
					long ageInMillisecs = (now-playlistStore.timestamp);
					if (maxAge > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAge))
						setStatus( PlaylistStatus.STALE );
					else
					{
						// Only a fresh file is turned into a playlist; when load reports
						// cancellation or failure without throwing, the status stays LOADING and
						// null is returned.
						playlist = playlistStore.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets its own status.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = true;

		// A null playlist, a null filename or an empty filename skips writing and reports
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals( filename ))
		{
			ok = false;
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );

			// Replaces playlistStore with a loader that wraps the playlist; onDestroy leaves it
			// running while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader( playlist );
			if (playlistStore == null)
				return;
			else
			{
				try
				{
					playlistStore.save( this, filename );
					ok = true;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					ok = false;
				}
			}
		}

		if (ok)
		{
			setStatus( PlaylistStatus.SAVED );

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
			sendBroadcast( broadcastIntent );
		}
		else
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences( CLASSNAME, Context.MODE_PRIVATE );
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString( "STATUS", status.name() );
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Receivers use the status name to tell error kinds apart, such as CANCELLED_LOADING
		// versus ERROR_SAVING.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if (filename != null)
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if (playlistId != null)
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		sendBroadcast( broadcastIntent );
	}


	//
	// Constants
	//

	private static final String CLASSNAME = "com.mivorio.dev674155.app715704.Audio233808.PlaylistManager";
	public static final String ACTION_LOAD = CLASSNAME + ".action.LOAD";
	public static final String ACTION_EXPAND = CLASSNAME + ".action.EXPAND";
	public static final String ACTION_SAVE = CLASSNAME + ".action.SAVE";
	public static final String ACTION_CANCEL = CLASSNAME + ".action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ERROR = CLASSNAME + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = CLASSNAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASSNAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = CLASSNAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = CLASSNAME + ".broadcast.PLAYLIST_EXPANDED";
	
}
