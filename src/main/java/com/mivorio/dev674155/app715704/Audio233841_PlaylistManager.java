/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records its progress as a
 * PlaylistStatus, both in the status field and in private shared preferences, so the static
 * getStatus and isXxx helpers can read it from any ContextWrapper without a service instance. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read,
 * so LOAD or setCurrentPlaylist must supply one first. Results go out as broadcasts, and a CANCEL
 * intent, seen in onStartCommand on the main thread, flags the loader, the expander and
 * cancelRequested, which the worker checks.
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

/**
 * Service that loads, expands and saves the current playlist on a worker
 * thread.
 */
public class Audio233841_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset in this instance, so every later LOAD or EXPAND
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Static, so the playlist persists across service instances within the process; LOAD and
     * EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio233841_PlaylistManager() {
        super("Audio233841_PlaylistManager");
    }

    /**
    * Returns the status stored in the preferences, or
    * PlaylistStatus.UNKNOWN if no status has been stored.
    *
    */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // The preferences file name must match the one in setStatus, or status written there is
        // never read here.
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string comes from status.name() in setStatus, so valueOf maps it back to
            // the same constant.
            s = PlaylistStatus.valueOf(name);
        }
        return s;
    }

    /**
     * The field is updated first, then the name is persisted with the synchronous commit(), so a
     * getStatus call elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS",
                        status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither cancels nor fails and its timestamp is
     * within maxAgeMillisecs; otherwise it returns null and sets a status giving the reason,
     * except after cancel or failure, where the caller's LOADING status stays.
     */
    private Playlist loadPlaylist (String filename,
            long maxAgeMillisecs) {
        Playlist p = null;
        // Stored in the field rather than a local so that a CANCEL in onStartCommand, or
        // onDestroy, can mark this loader cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time load spends is not added to the
                // playlist's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing is read.
                } else {
                    long playlistAge = currentTimeMillisecs
                            - loader.timestamp;
                    // A maxAgeMillisecs of zero or less turns the age check off. With the default
                    // of one day (86,400,000 ms), a file stamped 90,000,000 ms before now is STALE
                    // and yields null; a timestamp after now gives a negative age and is also
                    // STALE.
                    if (maxAgeMillisecs > 0 &&
                            (playlistAge < 0 || playlistAge
                              > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Every failure path (a null playlist, a null or empty filename, or an IOException from save)
     * leaves saveOk false and ends with ERROR_SAVING and an ERROR broadcast that carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveOk = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist and kept in the field; onDestroy leaves it
            // running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers that call getStatus see
                    // the finished state.
                    setStatus(PlaylistStatus.SAVED);
                    saveOk = true;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!saveOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers set the failure status before
     * calling this; the filename and playlistId extras are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the stored status rather than a live instance, so it works from any component and
     * reports the last status even after the service has stopped.
     */
    static boolean isExpanding (ContextWrapper wrapper) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding (ContextWrapper wrapper) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    /**
     * EXPANDING counts here because an EXPAND with the save flag goes straight into savePlaylist
     * on the same thread.
     */
    static boolean isSavingOrExpanding (ContextWrapper wrapper) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(wrapper);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without running LOAD.
     */
    static void setCurrentPlaylist (Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                // Cancel the playlist loading or expanding process.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        /* Cancel the playlist loading or expanding process when the service
         * is destroyed. The loader is left running while saving.
         */
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() ||
                        loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() ||
                    expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Intents are handled one at a time; the action chooses LOAD, EXPAND or SAVE, and any other
     * action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
                    // All three cancel sources are checked after loading, since a CANCEL may
                    // arrive while load runs; any of them, including an expander left cancelled by
                    // an earlier EXPAND, turns the result into CANCELLED_LOADING even when a
                    // playlist was read.
                    if (!cancelRequested && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the loaded playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                                    fileName);
                            sendBroadcast(broadcastIntent);
                        } else {
                            // p is null here, so the STATUS extra carries the reason loadPlaylist
                            // left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
                            // cancelled or failed loader.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                                    fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                } else {
                    // A missing or empty filename extra is reported as ERROR_LOADING without
                    // touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                boolean saveAfterExpanding = false;
                String filenameToSaveAs = null;
                if (p != null) {
                    // The id is kept apart because p may be set to null below, and the cancel and
                    // error broadcasts still need it.
                    final String playlistId = p.id;
                    // Get the resource IDs of files, file titles, file
                    // descriptions and file types to include in the
                    // new Playlist.
                    int fileResId = intent.getIntExtra(
                            "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra(
                            "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra(
                            "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeResId = intent.getIntExtra(
                            "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filenameToSaveAs = intent.getStringExtra(
                            "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so the save flag can still be set;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filenameToSaveAs)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    // A cancel seen before expanding is reported here, and the CANCELLED_EXPANDING
                    // status it sets stops the checks below from sending a second broadcast.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, p.id);
                        p = null;
                    } else if (p != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Expand the current playlist.
                            expander = new Playlist.PlaylistExpander(
                                    p.id, p.title);
                            if (expander != null) {
                                final String[] fileArray =
                                        res.getStringArray(fileResId);
                                final String[] titleArray =
                                        res.getStringArray(titleResId);
                                final String[] descArray =
                                        res.getStringArray(descResId);
                                final String[] typeArray =
                                        res.getStringArray(typeResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                p = currentExpander.expand(fileArray, titleArray,
                                                descArray, typeArray)
                                        .build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen before expanding.
                    } else if (cancelRequested || (expander != null && expander.isCancelled())) {
                        // A cancel that arrives during expand is reported even when expand
                        // returned a playlist, and currentPlaylist keeps the playlist from before.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (p != null) {
                        // currentPlaylist is replaced only on this path, and before the broadcast,
                        // so receivers that read it get the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the expanded playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID",
                                    p.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread, so the status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING before the next intent is
                        // handled.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filenameToSaveAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or a null or empty
                // filename leads to ERROR_SAVING in savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
                savePlaylist(p, filename);
            }
        }
    }
}
