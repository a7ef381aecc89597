/*
 * Runs playlist work in the background: LOAD reads a playlist file, EXPAND builds a larger
 * playlist from string-array resources, and SAVE writes the current playlist to a file.
 * IntentService handles these one at a time on a worker thread, but CANCEL is caught in
 * onStartCommand on the main thread and flags the running loader or expander. The result of LOAD
 * or EXPAND goes into the static currentPlaylist, so EXPAND and SAVE act on whatever was loaded,
 * expanded or set last. Every status change is written to shared preferences, so the static status
 * queries work without a service instance, and each outcome is also sent as a broadcast.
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

public class Audio233773_PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent in onStartCommand; it is checked before and after each long
	 * step.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the in-memory copy of the last status, used for the STATUS extra in broadcasts. Static
	 * readers use the copy in preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and is shared by LOAD, EXPAND, SAVE and outside
	 * callers of the getter and setter.
	 */
	private static Playlist currentPlaylist;

	public Audio233773_PlaylistManager()
	{
		super("Audio233773_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled or fails, the file is missing, an IOException
	 * occurs, or the data is stale. A cacheTime of zero or less turns off the age check. For
	 * example, with cacheTime 86,400,000 and data saved 25 hours earlier, age is 90,000,000, so
	 * the status becomes STALE and the method returns null.
	 */
	private Playlist loadPlaylist(String filename, long cacheTime)
	{
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// Status is left as it was here, and the caller then checks the cancel flags
				// itself.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;

				long age = now - playlistLoader.timestamp;

				// A negative age, meaning a timestamp later than now, also counts as stale.
				if (cacheTime > 0 && (age < 0 || age > cacheTime))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					result = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * for a string that is not an enum name; setStatus only ever stores name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS"))
		{
			String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			result = PlaylistStatus.valueOf(statusString);
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. On
	 * success the status becomes SAVED and a PLAYLIST_SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces any earlier loader. onDestroy leaves this one running while the status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a static getStatus call made after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name lets receivers tell which failure happened; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * This check and the two below read the stored status, so they work from any context, even
	 * while the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Load work is cancelled on destroy, but a loader that is saving is left alone.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
				// The default max age is 24 h, which is 86,400,000 ms.
				long cacheTime = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);//24 hour default

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(filename, cacheTime);

					// Cancellation can arrive on the main thread during the load, so it is checked
					// afterwards and takes priority over any result.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null result covers stale, not-found, error and failed loads; the
						// STATUS extra tells which one happened.
						if (newPlaylist == null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						else if (newPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy is used so that a reassignment from another thread does not change
				// the playlist being expanded.
				Playlist currentPlaylistCopy = currentPlaylist;

				if (currentPlaylistCopy == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = currentPlaylistCopy.id;

					// All four ids must name string-array resources. getStringArray throws
					// Resources.NotFoundException otherwise, including for the default 0.
					int fileListResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleListResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionListResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeListResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");

					// A null filename passes the empty check, so the save is then attempted and
					// savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						//this is set by the onStartCommand method when a cancel action arrives
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistCopy.id);
						return;
					}
					else
					{
						if (currentPlaylistCopy != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.title);

								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(fileListResId);
									String[] titles = resources.getStringArray(titleListResId);
									String[] descriptions = resources.getStringArray(descriptionListResId);
									String[] trackTypes = resources.getStringArray(trackTypeListResId);

									expandedPlaylist = playlistExpander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// The check is repeated because a cancel may have come in while the expansion
					// ran.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							// When saving follows, the status moves on from EXPANDED to SAVING and
							// then to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager.action.SAVE".equals(action))
			{
				// This saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager.action.CANCEL".equals(action))
			{
				//cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
	 * instead of waiting behind queued work. The intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev674155.app715704.Audio233773.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
