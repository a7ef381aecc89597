/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action and reporting each outcome as a broadcast. Progress is
 * written as a PlaylistStatus name to private SharedPreferences, so the static queries can read
 * the last written state from any component, while the volatile status field holds the same value
 * for this instance. A successfully loaded or expanded playlist goes into a static field shared
 * across the process, and expand and save both act on that field. A CANCEL request arrives through
 * onStartCommand on the main thread and marks the running loader or expander as cancelled, which
 * the worker then checks once each step returns.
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

public class Audio233777_PlaylistManager extends IntentService
{
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile; nothing in this class sets it back to false once a cancel arrives.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save; onDestroy and a CANCEL request mark whichever loader is
	 * current as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name so receivers can tell which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance; expand and save read it, and a successful load
	 * or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio233777_PlaylistManager()
	{
		super("Audio233777_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * saved copy is within the age limit. Otherwise it returns null with status STALE, NOT_FOUND
	 * or ERROR_LOADING, or with the caller's LOADING left unchanged when the loader was cancelled
	 * or failed. Example: with a one-day limit of 86,400,000 ms, a copy saved two days ago has age
	 * 172,800,000, which is over the limit, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A saved playlist older than the allowed age is treated as stale
					long age = (now - loader.timestamp);
					// A limit of zero or less turns the age check off; a negative age means the
					// saved timestamp lies in the future, and that is treated as stale too.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.createPlaylist(this);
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
		return result;
		
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}	

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}	
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts the
	 * filename and returns early. An invalid argument or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	/**
	 * commit() writes synchronously, so once this returns, the static status queries already see
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}	
	
	/**
	 * Call this after setStatus, because the broadcast carries the current status; the filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);	
		errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left to finish, so the file is not cut off partway; a pending
		// or running expander is cancelled in every case.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can stop work that
			// onHandleIntent is still doing; the CANCEL intent still goes to super and is later
			// ignored by onHandleIntent.
			if ("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			Playlist playlist = null;

			if ("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the age limit is one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a cancel request is thrown away.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}							
					}
					else
					{
						// Covers a null result without cancellation, such as a stale, missing or
						// unreadable file or a failed loader; the status extra says which.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				
				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;
					// Each of the four resource ids defaults to 0 when its extra is absent.
					final int fileNamesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this test but is
					// then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander starts from the current playlist's id and title, and
							// expand gets four parallel string arrays read from resources.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null)
							{
								String[] fileNames = res.getStringArray(fileNamesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked again after expanding, since a cancel can arrive while expand runs.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, and its own SAVING, SAVED or
							// ERROR_SAVING status overwrites EXPANDED.
							savePlaylist(playlist, filename);
						}
					}							
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}	
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if ("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again only for valid input; otherwise it moves straight
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev674155.app715704.Audio233777.PlaylistManager.action.CANCEL".equals(action))
			{
				// onStartCommand handles this
			}
		}
	}
}
