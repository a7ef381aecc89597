/*
 * Keeps one audio cache store in a long-running Android service, answers CacheStore calls by
 * passing them to that store, and drives separate loader, saver and downloader services through
 * intents and broadcasts. Switching caches is two steps: requestCache records the wanted file in
 * pendingLoad and saves the current one, and the saver receiver starts that pending load once the
 * save reports SAVED, CANCELLED or ERROR. Each receiver acts only on replies whose file name
 * matches the request in flight (loadingFileName, savingFileName) or a URI the store contains, and
 * re-broadcasts the outcome as an AudioCache action. Item changes reported by the store become
 * STATUS_CHANGE broadcasts and go to the single bound listener.
 */
package com.mivorio.dev674155.app715704;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev674155.app715704.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Name of the cache file currently held in cache; empty means none is loaded yet. It is set
	 * only when the loader reports LOADED for loadingFileName.
	 */
	private String loadedFileName = "";
	private boolean saving;
	/**
	 * Compared with the FILENAME extra of saver replies, so replies for other saves are ignored;
	 * reset to "" when a save ends.
	 */
	private String savingFileName;
	private boolean loading;
	/**
	 * Compared with the FILENAME extra of loader replies; startLoad also skips a request whose
	 * name equals this one, so one file is not loaded twice at once.
	 */
	private String loadingFileName;
	/**
	 * Cache file to load once the running save finishes; empty means nothing is waiting.
	 */
	private String pendingLoad = "";
	
	/**
	 * Replaced wholesale by the map a load returns and set to null in onDestroy, which is why
	 * every delegating method checks for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	/**
	 * Only one outside listener is kept; addListener overwrites it.
	 */
	private Callback listener;
	
	private final Handler handler = new Handler();
	
	/**
	 * Handles loader replies; a reply whose FILENAME is null or differs from loadingFileName
	 * changes nothing.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver 
	{
		public AudioCacheLoaderReceiver() 
		{
		}
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if("com.mivorio.dev674155.app715704.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName))
				{
					loadedFileName = fileName;
					// The loaded map replaces the whole store, so items in the previous map are no
					// longer visible through this service.
					AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev674155.app715704.extra.AUDIO_CACHE");
					AudioCacheService.this.cache = cache;
					if(fileName.equals(pendingLoad))
						pendingLoad = "";
					// The callback attached in onCreate belongs to the old map; without attaching
					// one here, changes in the loaded map would not be broadcast or passed to
					// listener.
					cache.addListener(new CacheStore.Callback()
					{
						@Override
						public void onItemChanged(String name, CacheState type)
						{
							broadcastStatusChange(name, type);
							if(listener != null)
								listener.onItemChanged(name, type);
						}
					});
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.mivorio.dev674155.app715704.extra.FILENAME", fileName);
					sendBroadcast(loadedIntent);
					// The loading flags are cleared only after the LOADED broadcast is sent, on
					// this path and on the CANCELLED and ERROR paths below.
					loading = false;
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev674155.app715704.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName))
				{
					// A cancelled load leaves the current cache and loadedFileName unchanged.
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev674155.app715704.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	/**
	 * All three saver outcomes end the save and then start any pending load, so a failed or
	 * cancelled save does not block a cache switch.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver 
	{
		public AudioCacheSaverReceiver() 
		{
		}
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if("com.mivorio.dev674155.app715704.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev674155.app715704.extra.FILENAME", fileName);
					sendBroadcast(savedIntent);
					saving = false;
					savingFileName = "";
					// Are we waiting to load another cache
					if(pendingLoad != null && pendingLoad.length() > 0)
					{
						// startLoad clears pendingLoad itself when it starts the load; the next
						// line also clears it when startLoad's guard declines, for example when
						// that file is already loading.
						startLoad(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if("com.mivorio.dev674155.app715704.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					// Are we waiting to load another cache
					if(pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoad(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if("com.mivorio.dev674155.app715704.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					// Are we waiting to load another cache
					if(pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoad(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}
	/**
	 * Downloader replies are keyed by the FROM_URI extra; a URI the current store does not contain
	 * is ignored, so downloads begun for a cache that was later swapped out leave no trace.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
		public FileDownloaderReceiver() 
		{
		}
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if("com.mivorio.dev674155.app715704.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FROM_URI");
				if(fileName != null && fileName.length() > 0)
				{
					if(cache.contains(fileName))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.TO_PATH");
						// The DOWNLOADING state is stored, and a DOWNLOADING broadcast carries the
						// URI and TO_PATH.
						cache.putItem(fileName, CacheState.DOWNLOADING);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", fileName);
						downloadingIntent.putExtra("com.mivorio.dev674155.app715704.extra.TO_PATH", toPath);
						sendBroadcast(downloadingIntent);
					}
				}
			}
			if("com.mivorio.dev674155.app715704.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FROM_URI");
				if(fileName != null && fileName.length() > 0)
				{
					if(cache.contains(fileName))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.TO_PATH");
						// The boolean is set to true before the state moves to DOWNLOADED, so a
						// listener called for that change already sees the flag; deleteAudio sets
						// it back to false.
						cache.putBoolean(fileName, true);
						cache.putItem(fileName, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
						Intent downloadedIntent = new Intent();
						downloadedIntent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.DOWNLOADED");
						downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadedIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", fileName);
						downloadedIntent.putExtra("com.mivorio.dev674155.app715704.extra.TO_PATH", toPath);
						downloadedIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", autoplay);
						sendBroadcast(downloadedIntent);
					}
				}
			}
			else if("com.mivorio.dev674155.app715704.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FROM_URI");
				if(fileName != null && fileName.length() > 0)
				{
					// A cancelled download only updates the item state; no AudioCache broadcast is
					// sent for it here.
					if(cache.contains(fileName))
						cache.putItem(fileName, CacheState.CANCELLED);
				}
			}
			else if("com.mivorio.dev674155.app715704.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FROM_URI");
				if(fileName != null && fileName.length() > 0)
				{
					if(cache.contains(fileName))
					{
						cache.putItem(fileName, CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
						// With a message, the ERROR broadcast carries the message text in the FILE
						// extra; without one, broadcastError sends ERROR with an empty FILE.
						if(errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev674155.app715704.extra.FILE", errorMessage);
							sendBroadcast(errorIntent);
						}
						else
							broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Each delegating method returns a neutral value once cache is null: an empty item, "", false
	 * or CacheState.NONE.
	 */
	@Override
	public CacheItem getItem(String fileName)
	{
		return cache != null ? cache.getItem(fileName) : CacheItem.empty();
	}

	@Override
	public String getDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	@Override
	public boolean contains(String fileName)
	{
		return cache != null ? cache.contains(fileName) : false;
	}

	@Override
	public boolean remove(String fileName)
	{
		return cache != null ? cache.remove(fileName) : false;
	}

	@Override
	public CacheState getType(String fileName)
	{
		return cache != null ? cache.getType(fileName) : CacheState.NONE;
	}

	@Override
	public String getValue(String fileName)
	{
		return cache != null ? cache.getValue(fileName) : "";
	}

	@Override
	public String getFileName(String fileName)
	{
		return cache != null ? cache.getFileName(fileName) : "";
	}

	@Override
	public String getLabel(String fileName)
	{
		return cache != null ? cache.getLabel(fileName) : "";
	}

	@Override
	public void addListener(Callback listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Each put method does nothing when cache is null, so writes made after onDestroy are dropped.
	 */
	@Override
	public void putInt(String key, int value)
	{
		if(cache != null)
			cache.putInt(key, value);
	}
	
	@Override
	public void putItemWithPriority(String key, int priority, CacheState state)
	{
		if(cache != null)
			cache.putItemWithPriority(key, priority, state);
	}

	@Override
	public void putItem(String key, CacheState state)
	{
		if(cache != null)
			cache.putItem(key, state);
	}
	
	@Override
	public void putString(String key, String value)
	{
		if(cache != null)
			cache.putString(key, value);
	}

	@Override
	public void putBoolean(String key, boolean value)
	{
		if(cache != null)
			cache.putBoolean(key, value);
	}

	/**
	 * The store travels to the saver as a parcelable extra, so cache must be an AudioCacheMap here
	 * or the cast throws ClassCastException. A request for the file already being saved is
	 * skipped.
	 */
	private void startSave(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev674155.app715704.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.mivorio.dev674155.app715704.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}

	/**
	 * No cache is sent with the load request; the loader returns the map in its LOADED broadcast,
	 * which the loader receiver installs.
	 */
	final void startLoad(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev674155.app715704.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			if(fileName.equals(pendingLoad))
				pendingLoad = "";
		}
	}
	
	/**
	 * fileName must not be null, since its length is read first. Example: with "a.dat" loaded,
	 * requesting "b.dat" sets pendingLoad to "b.dat" and saves "a.dat"; the saver reply then
	 * starts the load of "b.dat".
	 */
	public void requestCache(String fileName)
	{
		if(fileName.length() > 0)
		{
			if(loadedFileName == null || loadedFileName.length() == 0) // No cache has been loaded yet
				startLoad(fileName);
			else if(!fileName.equals(loadedFileName)) // We need to switch cache
			{
				pendingLoad = fileName;
				startSave(loadedFileName);
			}
			else // Cache already loaded
				pendingLoad = "";
		}
	}
	
	/**
	 * Returns true when a download was started or the file was already cached, and false for a
	 * null store, an empty URI or storage that is not writable.
	 */
	public boolean downloadAudio(String fromUri, boolean overwrite, boolean autoPlay)
	{
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			// Without overwrite, the download is skipped only when the cache holds the item and the
			// file at getValue exists. In that case the item is marked READY and ALREADY_IN_CACHE is
			// broadcast.
			if(overwrite || !cache.contains(fromUri) || !new File(cache.getValue(fromUri)).exists())
			{
				if(CacheSettings.isStorageWritable())
				{
					// QUEUED is stored before the service starts, so cancelDownload sees QUEUED
					// until the downloader reports DOWNLOADING.
					cache.putItem(fromUri, CacheState.QUEUED);
					new File(cache.getDirectory()).mkdirs();
					// getValue is read only after putString, so TO_PATH is the path the store
					// reports once the label is stored as the item's name.
					String fileName = cache.getLabel(fromUri);
					cache.putString(fromUri, fileName);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev674155.app715704.extra.TO_PATH", cache.getValue(fromUri));
					intent.putExtra("com.mivorio.dev674155.app715704.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", autoPlay);
					intent.putExtra("com.mivorio.dev674155.app715704.extra.OVERWRITE", overwrite);
					ArrayList<String> mimeTypes = new ArrayList<String>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev674155.app715704.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent);
					return true;
				}
			}
			else 
			{
				cache.putItem(fromUri, CacheState.READY);
				String toPath = cache.getValue(fromUri);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev674155.app715704.extra.TO_PATH", toPath);
				intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true once storage is writable and the store removes the item, even though the file
	 * deletion may still be running in DeleteTask; its result arrives later as a DELETED or ERROR
	 * broadcast.
	 */
	public boolean deleteAudio(final String fromUri)
	{
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			if(CacheSettings.isStorageWritable() && cache.remove(fromUri))
			{
				final String toPath = cache.getValue(fromUri);
				if(toPath != null && toPath.length() > 0)
				{
					if(new File(toPath).exists())
					{
						// The callback reports failure with ERROR_MESSAGE holding the message and
						// FILE holding the URI, unlike the downloader error path, where FILE holds
						// the message.
						new DeleteTask(new DeleteTask.DeleteCallback()
						{
							@Override
							public void onComplete(boolean success)
							{
								if(success)
								{
									cache.putBoolean(fromUri, false);
									cache.putItem(fromUri, CacheState.READY);
									Intent intent = new Intent();
									intent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.DELETED");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", fromUri);
									intent.putExtra("com.mivorio.dev674155.app715704.extra.TO_PATH", toPath);
									sendBroadcast(intent);
								}
								else
								{
									String errorMessage = getString(R.string.unable_to_delete_file, toPath);
									Intent intent = new Intent();
									intent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.ERROR");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE", errorMessage);
									intent.putExtra("com.mivorio.dev674155.app715704.extra.FILE", fromUri);
									sendBroadcast(intent);
								}
							}
						}).execute(toPath);
					}
					else
					{
						// When the file is already gone, the item is reset to not downloaded and
						// READY without any broadcast.
						cache.putBoolean(fromUri, false);
						cache.putItem(fromUri, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a DOWNLOADING item makes this send CANCEL to the downloader; QUEUED and every other
	 * state are left as they are.
	 */
	public void cancelDownload(String fileName)
	{
		if(cache != null && fileName != null && fileName.length() > 0)
		{
			CacheState type = cache.getType(fileName);
			if(type != CacheState.QUEUED)
			{
				if(type == CacheState.DOWNLOADING)
				{
					Intent intent = new Intent("com.mivorio.dev674155.app715704.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", fileName);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Generic error with an empty FILE extra, used when there is no specific message to send.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app715704.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * The state is sent as its enum name, so a receiver can turn it back with CacheState.valueOf.
	 */
	final void broadcastStatusChange(final String fileName, final CacheState type)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app715704.extra.STATUS", type.name());
		intent.putExtra("com.mivorio.dev674155.app715704.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev674155.app715704.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev674155.app715704.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder wrapping this service is made for each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true; // Allow onRebind
	}

	
	@Override
	public void onCreate()
	{
		// Ensures a writable map even if cache was left as AudioCacheMap.EMPTY.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

        cache.addListener(new CacheStore.Callback()
        {
			@Override
			public void onItemChanged(String fileName, CacheState type)
			{
				broadcastStatusChange(fileName, type);
				if(listener != null)
					listener.onItemChanged(fileName, type);
			}
		});
		// Each receiver is registered once and only while its field is null; onDestroy unregisters
		// it and sets the field back to null.
		if(downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.FileDownloader.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.mivorio.dev674155.app715704.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
		        registerAppReceiver(downloaderReceiver, intentFilter);
		}
		if(saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
		        registerAppReceiver(saverReceiver, intentFilter);
				// Save and load state is reset when the matching receiver is registered, so no
				// reply from an earlier service instance can match.
				saving = false;
				savingFileName = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev674155.app715704.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
		        registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
    }

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		// From API 33 the receiver is registered as not exported, so only broadcasts sent by this
		// app reach it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter);
	}
	/**
	 * START and SET_ITEM do nothing beyond creating the service. START_NOT_STICKY means the system
	 * does not restart the service after killing it unless intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if(action.equals("com.mivorio.dev674155.app715704.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.mivorio.dev674155.app715704.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
				fileName = "com.mivorio.dev674155.app715704" + "_cache.dat";
			startSave(fileName);
		}
		else if(action.equals("com.mivorio.dev674155.app715704.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
				fileName = "com.mivorio.dev674155.app715704" + "_cache.dat";
			startLoad(fileName);
		}
		else if(action.equals("com.mivorio.dev674155.app715704.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev674155.app715704.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
			downloadAudio(fromUri, overwrite, autoPlay);
		}
		else if(action.equals("com.mivorio.dev674155.app715704.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FROM_URI");
			deleteAudio(fromUri);
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so no loader, saver or downloader reply is handled
		// while the service is torn down.
		if(downloaderReceiver != null)
		{
	        unregisterReceiver(downloaderReceiver);
	        downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
	        unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
	        unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Must run before cache is set to null, because startSave does nothing without a store;
		// savingFileName was just reset, so its same-name check passes. An empty loadedFileName
		// means nothing is saved.
		startSave(loadedFileName);
		if(cache != null)
			cache.addListener(null);
		cache = null;
	}

}
