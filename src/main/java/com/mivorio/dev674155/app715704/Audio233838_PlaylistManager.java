/*
 * Runs playlist work one request at a time on an IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist from string-array resources, and saves it. Load,
 * expand and save each record a PlaylistStatus in an instance field and in SharedPreferences, so
 * the static helpers can report progress from any ContextWrapper. Each of these actions ends by
 * sending a broadcast (loaded, not loaded, expanded, saved or error) that carries a filename, a
 * status name or a playlist id. The resulting Playlist is kept in a static field shared across the
 * process. Cancel requests are handled on arrival in onStartCommand, which flags the service and
 * the active loader or expander, and the running action checks those flags when it finishes.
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

public class Audio233838_PlaylistManager
        extends IntentService
{
    /**
     * Preference file with a single key, "STATUS", which setStatus writes and getStatus reads.
     */
    private static final String PREFS_NAME = "com.mivorio.dev674155.app715704.Audio233838.PlaylistManager";

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, and its
     * queued copy does nothing.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233838.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233838.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233838.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233838.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts; every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233838.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233838.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233838.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used on incoming requests and on outgoing broadcasts; EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID appear in both directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance and by callers through the static accessors; this class replaces it
     * only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS. It is
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so every later action on
     * this instance reports itself cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * The most recent loader and expander, kept in fields so that cancellation and onDestroy on
     * the main thread can reach the work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    
    public Audio233838_PlaylistManager()
    {
        super("Audio233838_PlaylistManager");
    }

    
    /**
     * Null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio233838_PlaylistManager.currentPlaylist;
    }

    
    /**
     * Reads the persisted status and returns UNKNOWN when the key is absent. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    
    /**
     * EXPANDING counts as both loading and saving, because an expand can end in a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    /**
     * Supplies the playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio233838_PlaylistManager.currentPlaylist = playlist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier action is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (Audio233838_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;

                // Sets the loader state directly; a load in progress sees the change through
                // isCancelled.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();
                
                // Stopping leads to onDestroy, which also cancels a pending or running expander
                // and, unless saving, the loader.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Uses a new loader and returns a Playlist only when the file was read and is fresh enough. It
     * sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. On cancellation or loader failure it returns
     * null and leaves the status unchanged (still LOADING), and the caller decides the outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so the age is measured against the time of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    playlist = null;
                }
                else
                {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off, and a timestamp in the
                    // future (negative age) counts as stale. Example with the one-day default of
                    // 86400000 ms: saved 2 hours ago gives an age of 7200000, which is fresh;
                    // saved 25 hours ago gives 90000000, which is stale.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e)
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
                playlist = null;
            }
        }

        return playlist;
    }


    /**
     * Wraps the playlist in a loader and writes it to the file. A null playlist or a null or empty
     * filename gives ERROR_SAVING and an error broadcast. Success gives SAVED and a PLAYLIST_SAVED
     * broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
        // running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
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


    /**
     * IntentService calls this on its worker thread for each queued intent in turn, so actions
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoading is already true
                // during validation.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing filename ends the load with ERROR_LOADING and an error broadcast,
                // without touching the loader.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation takes precedence over a null result. The expander checked here may
                // be one left over from an earlier expand on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null)
                {
                    // The not-loaded broadcast carries the status set by loadPlaylist, for example
                    // STALE or NOT_FOUND, so receivers can tell why no playlist was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist sees the new playlist.
                        Audio233838_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist origPlaylist = Audio233838_PlaylistManager.currentPlaylist;
                
                // Expansion needs a playlist from an earlier load or setCurrentPlaylist; without
                // one it fails straight away with ERROR_EXPANDING.
                if (origPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured now so that the error broadcasts after expansion still name
                // the original playlist.
                final String origPlaylistId = origPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save-after flag is forced off for an empty filename. A null filename passes
                // through, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Handles a cancel that arrived before expansion started.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                }
                else if (origPlaylist != null)
                {
                    final Resources res = getResources();

                    if (res != null)
                    {
                        // The expander takes the original id and title and is stored in the field
                        // so that onStartCommand can cancel it partway through.
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);

                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The four resource arrays are passed to expand together; build
                            // produces the new playlist.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked again because a cancel can arrive while expand is running.
                if (cancelled || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
                else if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
                else
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the original for later expand and save
                        // requests before receivers are told its id.
                        Audio233838_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set before savePlaylist validates its arguments, which may then change
                // it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio233838_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * A loader is left alone while the status is SAVING, so a write in progress is not cut off. A
     * pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }


    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }


    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
}
