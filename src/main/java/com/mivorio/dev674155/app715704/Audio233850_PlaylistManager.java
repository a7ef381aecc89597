/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome with a broadcast. Each step also writes a PlaylistStatus to
 * shared preferences, so other components can poll progress through the static helpers. The loaded
 * or expanded playlist is kept in a static field that outlives the service, and the expand and
 * save actions read it back, so they depend on an earlier load or on setCurrentPlaylist. A cancel
 * intent is caught in onStartCommand on the main thread; it sets a flag and cancels the active
 * loader or expander, and the worker checks these after each long step.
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

public class Audio233850_PlaylistManager extends IntentService {
	/**
	 * The loader, expander, status and flag are volatile because the worker thread writes them in
	 * onHandleIntent while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	private volatile PlaylistStatus 			status											= PlaylistStatus.UNKNOWN;
	private volatile boolean					cancelled										= false;
	/**
	 * Static, so the last loaded or expanded playlist stays available to later service instances
	 * and to callers of getCurrentPlaylist.
	 */
	private static Playlist						currentPlaylist 								= null;

	
	public static final String					ACTION_LOAD										= "com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.action.LOAD";
	public static final String					ACTION_EXPAND									= "com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.action.EXPAND";
	public static final String					ACTION_SAVE										= "com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.action.SAVE";
	public static final String					ACTION_CANCEL									= "com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.action.CANCEL";
	public static final String					EXTRA_FILENAME									= "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
	public static final String					EXTRA_MAX_AGE_MILLISECS							= "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// One day
	public static final long					DEFAULT_MAX_AGE_MILLISECS						= DateUtils.DAY_IN_MILLIS;
	public static final String					EXTRA_FILES_RES_ID								= "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
	public static final String					EXTRA_TITLES_RES_ID								= "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
	public static final String					EXTRA_DESCRIPTIONS_RES_ID						= "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String					EXTRA_TRACK_TYPES_RES_ID						= "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String					EXTRA_SAVE_AFTER_EXPANDING						= "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String					BROADCAST_PLAYLIST_LOADED						= "com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	public static final String					BROADCAST_PLAYLIST_NOT_LOADED					= "com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String					BROADCAST_PLAYLIST_SAVED						= "com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	public static final String					BROADCAST_PLAYLIST_EXPANDED						= "com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
	public static final String					BROADCAST_ERROR									= "com.mivorio.dev674155.app715704.Audio233850.PlaylistManager.broadcast.ERROR"; 
	public static final String					EXTRA_PLAYLIST_ID								= "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
	public static final String					EXTRA_STATUS									= "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";

	public static final String					PREF_FILE 										= "com.mivorio.dev674155.app715704.Audio233850.PlaylistManager";
	/**
	 * The key under which the status is stored, with the enum constant's name as its value.
	 */
	public static final String					PREF_PLAYLIST_STATUS 							= "STATUS";

	
	public Audio233850_PlaylistManager() {
		super("Audio233850_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio233850_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus( 
									ContextWrapper 	context
								) {
		PlaylistStatus 		result 	= PlaylistStatus.UNKNOWN;
		SharedPreferences 	prefs 	= context.getSharedPreferences( PREF_FILE, MODE_PRIVATE );
		
		if(
			( prefs != null )
		&&	( prefs.contains( PREF_PLAYLIST_STATUS ) )
		) { result = PlaylistStatus.valueOf( prefs.getString( PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name() ) ); }
		
		return result;
	}
	
	/**
	 * Keeps the in-memory status used by onDestroy and broadcastError in step with the stored
	 * copy. commit writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(
							PlaylistStatus status
						) {
		this.status = status;

		SharedPreferences 			prefs 						= getSharedPreferences( PREF_FILE, MODE_PRIVATE );
		
		if( prefs != null ) {
			SharedPreferences.Editor	editor						= prefs.edit();
		
			if( editor != null ) {
				editor.putString( PREF_PLAYLIST_STATUS, status.name() );
				
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist( 
									Playlist playlist
								) {
		Audio233850_PlaylistManager.currentPlaylist	= playlist;
	}
	
	/**
	 * True for both LOADING and EXPANDING, so callers treat expansion as part of loading.
	 */
	static boolean isLoading(
								ContextWrapper 	context
							) {
		boolean 		result 	= false;
		PlaylistStatus	status	= getStatus( context );
		
		if(
			( status == PlaylistStatus.LOADING )
		||	( status == PlaylistStatus.EXPANDING )
		) { result = true; }
		
		return result;
	}
	
	static boolean isExpanding(
									ContextWrapper 	context
							  ) {
		boolean result 			= false;
		PlaylistStatus	status	= getStatus( context );
		
		if(
			( status == PlaylistStatus.EXPANDING )
		) { result = true; }
		
		return result;
	}
	
	/**
	 * True for SAVING and also for EXPANDING, since an expand can end with a save.
	 */
	static boolean isSaving(
							ContextWrapper 	context
							) {
		boolean 		result 	= false;
		PlaylistStatus	status	= getStatus( context );
		
		if(
			( status == PlaylistStatus.SAVING )
		||	( status == PlaylistStatus.EXPANDING )
		) { result = true; }
		
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is left alone while the status is SAVING, because savePlaylist reuses the loader
	 * field for the write. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if( 
			( status != PlaylistStatus.SAVING )
		&&	
			(
				( playlistLoader != null )
			&&
				(
					playlistLoader.isPending()
				||	playlistLoader.isRunning()
				)
			)
		) { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

		if(
			( playlistExpander != null )
		&&
			(
				( playlistExpander.isPending() )
			||	( playlistExpander.isRunning() )
			)
		) { playlistExpander.cancel(); }
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
			final String action = intent.getAction();
			
			if( ACTION_LOAD.equals( action ) ) {
				// Status is set first, so isLoading reports true for the whole load.
				setStatus( PlaylistStatus.LOADING );

				final String 	filename	= intent.getStringExtra( EXTRA_FILENAME );
				final long 		maxAgeMS 	= intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, Audio233850_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS );
				Playlist 		playlist 	= null;
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if(
					( filename != null )
				&&	( ! "".equals( filename ) )
				) {
					playlist = loadPlaylist( filename, maxAgeMS );

					// Cancellation is checked after the load returns, because a cancel can arrive
					// while it runs; any cancelled flag gives CANCELLED_LOADING plus an error
					// broadcast instead of a loaded or not-loaded broadcast.
					if( 
						( ! cancelled )
					&&	( 
							( playlistLoader == null )
						||	( ! playlistLoader.isCancelled() )
						)
					&&
						(
							( playlistExpander == null )
						||	( ! playlistExpander.isCancelled() )
						)
					) {
						if( playlist != null ) {
							if( playlist != null ) {
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								
								// The shared playlist is replaced only when a fresh playlist was
								// created.
								Audio233850_PlaylistManager.currentPlaylist	= playlist;

								broadcastIntent.putExtra( EXTRA_FILENAME, filename );
	
								sendBroadcast( broadcastIntent );
							}
						} else {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The status extra carries what loadPlaylist decided, for example
							// STALE for a file older than the maximum age, or NOT_FOUND; a loader
							// that reports failure without throwing leaves it at LOADING.
							broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );

							sendBroadcast( broadcastIntent );
						}
					} else {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				
			} else if( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );

				// Expansion starts from the shared playlist; with none loaded it goes straight to
				// ERROR_EXPANDING with no id.
				Playlist 				playlist 					= Audio233850_PlaylistManager.currentPlaylist;
				String					playlistID					= null;
				int 					filesResID 					= 0;
				int 					titlesResID 				= 0;
				int 					descriptionsResID 			= 0;
				int 					trackTypesResID 			= 0;
				String					filename					= null;
				boolean					saveAfterExpanding			= false;
				
				if( playlist != null ) {
					playlistID					= playlist.id;
					filesResID 					= intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					titlesResID 				= intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					descriptionsResID 			= intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					trackTypesResID 			= intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					filename					= intent.getStringExtra( EXTRA_FILENAME );
					// A null filename still passes the empty-string test here, and savePlaylist
					// then reports ERROR_SAVING for it.
					saveAfterExpanding			= ( ( ( ! "".equals( filename ) ) && ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ) ) );
				
					Playlist 	newPlaylist 	= null;
					
					if( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, ( ( playlist != null ) ? playlist.id : null ) );
						return;
					} else if( playlist != null ) {
						Resources 						resources 				= getResources();
						
						if( resources != null ) {
							playlistExpander	= new Playlist.PlaylistExpander( playlist.id, playlist.title );
							
							if( playlistExpander != null ) {
								// Each id extra must name a string-array resource; when an extra
								// is missing its id defaults to 0, which names no resource.
								final String[] 	files 				= resources.getStringArray( filesResID );
								final String[] 	titles 				= resources.getStringArray( titlesResID );
								final String[] 	descriptions 		= resources.getStringArray( descriptionsResID );
								final String[] 	trackTypes 			= resources.getStringArray( trackTypesResID );
								
								newPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// Cancellation is checked again because a cancel can come in while expand
					// runs.
					if(
						( cancelled )
					||	(
							( playlistExpander != null )
						&&	( playlistExpander.isCancelled() )
						)
					) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistID );
					} else if( newPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );

						if( newPlaylist != null ) {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							
							Audio233850_PlaylistManager.currentPlaylist	= newPlaylist;

							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );

							sendBroadcast( broadcastIntent );
						}

						
						// The save runs after the expanded broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if( saveAfterExpanding ) {
							savePlaylist( newPlaylist, filename );
						}
						
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistID );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );

				// Saves whatever playlist is shared at this moment; with none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist( Audio233850_PlaylistManager.currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			} else if( ACTION_CANCEL.equals( action ) ) {
				// Already handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Stores a new loader in the field so that onStartCommand and onDestroy can cancel it. Returns
	 * a playlist only when the load finished uncancelled, did not fail and is fresh enough;
	 * otherwise it returns null, leaving the reason in the status.
	 */
	private Playlist loadPlaylist( 
									String	filename,
									long	maxAgeMS
								 ) {
		Playlist		result		= null;

		playlistLoader				= new Playlist.PlaylistLoader(); 

		if( playlistLoader != null ) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// began.
				long currentTime = System.currentTimeMillis();

				playlistLoader.load( this, filename );

				if( 
					( ! playlistLoader.isCancelled() )
				&&	( ! playlistLoader.hasFailed() ) 
				) {
					long age = ( currentTime - playlistLoader.timestamp );
					
					// A maxAgeMS of zero or less turns off the age check. Example: with a one-day
					// limit of 86400000 ms and a file stamped two days earlier, age is 172800000,
					// which is over the limit, so the status is STALE. A timestamp in the future
					// gives a negative age and is also STALE.
					if( 
						( maxAgeMS > 0 )
					&&	( 
							( age < 0 )
						||	( age > maxAgeMS )
						)		
					) {
						setStatus( PlaylistStatus.STALE );
					} else {
						result = playlistLoader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
			} catch( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return result;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing, or the write
	 * throws, it falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist( 
								Playlist 	playlist, 
								String		filenameToSave 
								) {
		// Save new data
		if( 
			( playlist != null )
		&&(
			  ( filenameToSave != null )
		   && ( ! "".equals( filenameToSave ) )
		 )
		) {
			setStatus( PlaylistStatus.SAVING );

			// Wrapping the playlist in a loader assigned to the field means onDestroy, which sees
			// SAVING, leaves this write running.
			playlistLoader	= new Playlist.PlaylistLoader( playlist );
			
			if( playlistLoader == null ) {
				return;
			}

			try {
				playlistLoader.save( this, filenameToSave );
				setStatus( PlaylistStatus.SAVED );

				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( EXTRA_FILENAME, filenameToSave );

				sendBroadcast( broadcastIntent );

				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filenameToSave, null );
	}

	/**
	 * The status extra is always sent; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(
		  		String		filenameToSave,
		  		String		playlistID
		  		) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if( filenameToSave != null ) { 
			broadcastIntent.putExtra( EXTRA_FILENAME, filenameToSave );
		}
		if( playlistID != null ) { 
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		}

		sendBroadcast( broadcastIntent );
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent is still passed to super and queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand( 
								Intent 	intent, 
								int 	flags, 
								int 	startId
							) {
		if(
			( intent != null )
		&&	( ACTION_CANCEL.equals( intent.getAction() ) )
		) {
			// The flag is never cleared, so any later intent this same instance handles also
			// reports cancellation.
			cancelled = true;

			if( playlistLoader != null )		{ playlistLoader.state		= Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if( playlistExpander != null )		{ playlistExpander.cancel();		}
			
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
}
