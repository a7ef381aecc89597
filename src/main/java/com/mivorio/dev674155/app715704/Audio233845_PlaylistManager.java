/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a broadcast carrying a status, a filename or a playlist id. Every state
 * change goes through setStatus, which writes the status both to a volatile field and to private
 * shared preferences, so the static getters can report it to callers that hold only a Context.
 * Results are kept in the static currentPlaylist: a successful load or expand replaces it, and a
 * save writes it out. A cancel request is handled in onStartCommand on the calling thread, and
 * sets flags that the worker checks after each load or expand.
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

public class Audio233845_PlaylistManager extends IntentService {

    /**
     * Intent actions accepted by the service; ACTION_CANCEL is acted on only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back to callers; every broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233845.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by the request intents and the broadcasts; EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared with the static accessors; it is
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; loadPlaylist and savePlaylist both reassign loader.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; onHandleIntent checks it after a load, and both before and after an
     * expansion.
     */
    private volatile boolean cancelled = false;

    public Audio233845_PlaylistManager() {
        super("Audio233845_PlaylistManager");
    }

    /*
     * Returns the current static playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /*
     * Returns the current status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status persisted by setStatus and falls back to UNKNOWN when none was stored;
        // Enum.valueOf throws if the stored string matches no PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); return result;
    }

    /**
     * Returns true if a playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    };

    /**
     * Returns true if a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the playlist manager's current playlist.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * Cleans up loader and expander threads if necessary.
     */
    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so it is left alone and the
        // save can finish; otherwise a pending or running load is cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Services an intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
    // Default maximum age of a saved playlist: 24*60*60*1000 = 86,400,000 ms, one day.
    final long STALE_PERIOD_MILLISECS = 24l*60l*60l*1000l;
    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_PERIOD_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // If loading was cancelled, we broadcast an error.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation takes precedence over a loaded result, so currentPlaylist
                        // is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation carries the status that loadPlaylist
                        // left, such as STALE or NOT_FOUND, so receivers can tell why nothing was
                        // loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist result = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist a previous load or setCurrentPlaylist made
                // current; if there is none, ERROR_EXPANDING is broadcast with no id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not the
                    // empty string; savePlaylist still rejects a null filename with ERROR_SAVING.
                    boolean saveAfterExpanding =
                     (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion starts ends the request at once,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Fills in the playlist's tracks from the string array resources.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                // expand receives the four arrays together, and build produces the
                                // resulting Playlist, whose expander was created with the source
                                // playlist's id and title.
                                String[] fileStrings = resources.getStringArray(filesResId);
                                String[] titleStrings = resources.getStringArray(titlesResId);
                                String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                result = expander.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                            }
                        }
                    }
                    // Checked again after expand returns, because a cancel request can set these
                    // flags while it runs; a cancelled result is discarded.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        // The expanded playlist replaces the current one before the broadcast,
                        // which carries its id.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, moves the status through
                        // SAVING, and sends its own SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /*
     * Handles cancel requests right away, before the intent is queued.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // a load or expansion that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy; the cancel intent is still passed
                // to super and later reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Updates the playlist manager status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so broadcasts read the new value; commit writes the
        // preference synchronously, so getStatus sees the new value once this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233845.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", newStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /*
     * Loads a playlist from the given file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null unless the file loads without cancellation or failure and is recent enough;
        // the outcome is recorded through setStatus.
        Playlist result = null;
        // Constructs a playlist loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status as the caller set it, and
                // onHandleIntent decides what to report.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Retain a null playlist.
                } else {
                    // Example: with the default limit of 86,400,000 ms, a file saved 3,600,000 ms
                    // before now gives staleTime 3,600,000 and loads as FRESH, while one saved
                    // 90,000,000 ms ago is STALE; a zero or negative limit accepts any age.
                    long staleTime = now - loader.timestamp;
                    // If maxAgeMillisecs is positive and the time since the playlist was saved is negative or
                    // greater than maxAgeMillisecs, we set the status to PlaylistStatus.STALE.
                    if (maxAgeMillisecs <= 0l || (staleTime >= 0l && staleTime <= maxAgeMillisecs)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /*
     * Saves the given playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Needs a playlist and a non-empty filename; otherwise ERROR_SAVING is broadcast with the
        // filename, which may be null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Because the loader is replaced while the status is SAVING, onDestroy does not cancel
            // this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set before the broadcast, so receivers that call getStatus see it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /*
     * Broadcasts the current status, along with any filename or playlistId that were being used.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is whatever setStatus last stored, so each caller sets an error or
        // cancel status first; the filename and playlist id are added only when non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
