/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * by broadcast. onHandleIntent dispatches on the intent action: load goes through loadPlaylist,
 * expand builds a new playlist from four string-array resources with a PlaylistExpander, and save
 * goes through savePlaylist. Each step records a status through setStatus in both a volatile field
 * and a private SharedPreferences entry, so the static helpers can read it from any context. The
 * static currentPlaylist is shared state: expand and save read it, and a successful load or expand
 * replaces it. Cancel requests are handled in onStartCommand on the main thread; they set flags
 * that the worker checks once its current work returns.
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

public class Audio233855_PlaylistManager extends IntentService {
    /**
     * Kept static so it survives the service instance, which stops once its queue is empty. Expand
     * and save read it, and only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status; broadcasts read it for EXTRA_STATUS and onDestroy
     * reads it to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it to false for the life of the instance.
     */
    private volatile boolean cancelled;
    /**
     * Most recent loader, made by either loadPlaylist or savePlaylist and replaced on each call;
     * cancel requests and onDestroy mark it CANCELLED through its state field.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Set only by an expand request and kept afterwards, so later load requests in the same
     * instance also check its cancelled flag.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio233855_PlaylistManager() {
        super("Audio233855_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install the playlist that a later expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written, for example before the first request is
     * handled.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                // Enum valueOf throws IllegalArgumentException if the stored string is not a
                // constant name; only setStatus writes this key, and it always writes a constant's
                // name.
                result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onStartCommand before it queues the intent, so a cancel takes effect
        // while an earlier request is still running on the worker thread.
        if(intent!= null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                //Cancel the loader
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                //If expander is active try and cancel that.
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for a loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        //Cancel the loader if it is active and not saving
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isRunning() || fileLoader.isPending()) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            //If this is destroyed abort any expands
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    private static final String
            ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.action.SAVE",
            ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.action.EXPAND",
            ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.action.CANCEL";

    private static final String
            PREFERENCES_NAME = "com.mivorio.dev674155.app715704.Audio233855.PlaylistManager",
            STATUS_KEY = "STATUS";

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age is one day; zero or a negative value turns the staleness check
                // off in loadPlaylist.
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING and no load is
                // attempted.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                    //Do not broadcast if cancel called on playlist manager
                    if (!cancelled) {
                        // The loader may have been cancelled by onStartCommand or onDestroy while
                        // load ran, even though the instance flag is still false.
                        boolean isCancelled = fileLoader != null && fileLoader.isCancelled();
                        if (!isCancelled) {
                            if (expander != null) {
                                isCancelled = expander.isCancelled();
                            }
                        }
                        if (!isCancelled) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The shared playlist is replaced only on this success path,
                                    // before the broadcast goes out, so receivers can read it
                                    // through getCurrentPlaylist.
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                    sendBroadcast(broadcastIntent);
                                }
                            } else {
                                // The status passed on here comes from loadPlaylist: STALE,
                                // NOT_FOUND or ERROR_LOADING, FRESH if createPlaylist returned
                                // null, or still LOADING if the loader reported failure.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // This local copy hides the static field, so later writes name the class
                // explicitly.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // A missing resource id extra defaults to 0, which is handed straight to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String optionalSaveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    // A null filename passes the empty-string test when the flag is true;
                    // savePlaylist then turns it into ERROR_SAVING.
                    if (!"".equals(optionalSaveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpand = true;
                    }
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            final String[] files;
                            final String[] titles;
                            final String[] descriptions;
                            final String[] types;
                            if (resources != null) {
                                // The new playlist keeps the current playlist's id and title, so
                                // the PLAYLIST_EXPANDED broadcast carries the same id the caller
                                // already knows.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    types = resources.getStringArray(types_res_id);

                                    final Playlist.PlaylistExpander playlistExpander = expander;
                                    playlist = playlistExpander.expand(files, titles, descriptions, types)
                                            .build();
                                }
                            }
                        }
                    }
                    if (expander != null) {
                        // A cancel during expand wins even when a playlist was built, so a
                        // cancelled expand never replaces the shared playlist.
                        if (cancelled || expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            if (playlist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    Audio233855_PlaylistManager.currentPlaylist = playlist;
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    sendBroadcast(broadcastIntent);
                                }
                                // Saving runs after the broadcast and changes the status to SAVING
                                // and then SAVED or ERROR_SAVING, so EXPANDED is not the last
                                // status written.
                                if (saveAfterExpand) {
                                    savePlaylist(playlist, optionalSaveToFilename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio233855_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(playlist, optionalSaveToFilename);
                        }
                    } else {
                        // Reached when getResources returned null and no expander was made, so
                        // there is no playlist to report.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first also covers a null
                // playlist or filename, which ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh; every other outcome returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled or failed load adds no status of its own, so status stays LOADING.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    boolean isStale = false;
                    final long staleness = now - fileLoader.timestamp;
                    if(maxAgeInMilliSecs>0) {
                        // Example: now 10,000,000, timestamp 9,000,000, max age 86,400,000 gives
                        // staleness 1,000,000 and the playlist is fresh; a timestamp later than
                        // now gives a negative staleness and counts as stale.
                        isStale = (staleness<0 || staleness > maxAgeInMilliSecs);
                    }
                    if(isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileLoader.createPlaylist(this);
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
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader with the saving loader, together with the SAVING status, keeps
            // onDestroy from cancelling the write.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the write so a broadcast sent right after sees the new value; commit
     * writes synchronously, so readStatus sees the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast takes its status from the field, so each caller runs setStatus first;
     * the filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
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

    /**
     * Extra keys used both on incoming requests and on outgoing broadcasts; EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID appear in both directions.
     */
    private static final String
            EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS",
            EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT; any failure or cancellation uses
     * ERROR_BROADCAST, with the cause in EXTRA_STATUS.
     */
    private static final String
            BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            ERROR_BROADCAST = "com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.ERROR";

}
