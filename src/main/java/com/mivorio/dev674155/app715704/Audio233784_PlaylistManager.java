/*
 * Runs playlist work as an IntentService: load reads a stored playlist and checks its age, expand
 * builds a larger playlist from string-array resources, and save writes a playlist out. Intents
 * are handled one at a time on a worker thread. Each step writes a status to private
 * SharedPreferences, which the static helpers read back. Results go out as broadcasts, and a
 * successful load or expand replaces the static current playlist. Expand and save work on that
 * static playlist, so it must be set first by a load or by setCurrentPlaylist. A cancel is
 * received in onStartCommand on the main thread; it sets volatile state that the worker thread
 * checks after each step.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 * Responsibility: to save, load, and expand an existing playlist.
 * Current playlist is stored statically.
 */
public class Audio233784_PlaylistManager extends IntentService {
    /**
     * Set by the expand path and read on the main thread by onStartCommand and onDestroy, hence
     * volatile; it stays null until the first expand.
     */
    private volatile Playlist.PlaylistExpander expansion;

    /**
     * Set only by a cancel in onStartCommand and not reset anywhere here, so once it is set, every
     * later load or expand in this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save; each call replaces it, so a cancel reaches only
     * the one currently held.
     */
    private volatile Playlist.PlaylistLoader storage;

    //the state of the execution
    private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
    //the current playlist
    private static Playlist currentPlaylist;

    /**
     * The playlist is static, so it outlives a single intent; expand reads it, and a successful
     * load or expand replaces it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Private preferences file that keeps the last status under the key STATUS; persistStatus
     * writes it and readStatus reads it.
     */
    private static final String PLAYLIST_MGR_PREFS = "com.mivorio.dev674155.app715704.Audio233784.PlaylistManager";


    /**
     * Returns UNKNOWN when no status is stored; otherwise valueOf parses the stored name and
     * throws IllegalArgumentException if it matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * The name is used for the worker thread that IntentService creates.
     */
    public Audio233784_PlaylistManager() {
        super("Audio233784_PlaylistManager");
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; each branch first persists
     * an in-progress status, then ends in a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                persistStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms; a value of
                // 0 or less turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading returns, through the service flag
                    // and the loader's and expander's own state; a cancel seen here discards even
                    // a playlist that did load.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expansion != null && expansion.isCancelled()))
                    {
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            //broadcast its arrival
                            if (loadedPlaylist != null) {
                                Intent outcome = new Intent();
                                outcome.setAction(Audio233784_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                outcome.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist gets the new one.
                                setCurrentPlaylist(loadedPlaylist);
                                outcome.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(outcome);
                            }
                        } else {
                            //broadcast that it could not be loaded
                            Intent outcome = new Intent();
                            outcome.setAction(Audio233784_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            outcome.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, FRESH when createPlaylist returned null, or still
                            // LOADING when the loader reported failure.
                            outcome.putExtra(EXTRA_STATUS, status.name());
                            outcome.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(outcome);
                        }
                    }
                }
                else{
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                persistStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                final Playlist expandedPlaylist;
                // Read once into a local, so a later change to the static does not change which
                // playlist is expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when the extra is missing, and getStringArray
                    // then throws Resources.NotFoundException, which this method does not catch.
                    final int filenamesResId = intent.getIntExtra(EXTRA_FILENAMES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the save extra set to true and a non-empty filename; a null
                    // filename passes this test and is then rejected inside savePlaylist with
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that came before any work returns at once and skips the result
                    // handling below.
                    if (cancelled) {
                        expandedPlaylist = null;
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expansion = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expansion != null) {
                                final String[] filenames = resources.getStringArray(filenamesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expandedPlaylist = expansion.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                            else{
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancel during expansion discards the result, so the static playlist keeps
                    // its old value and nothing is saved.
                    if (cancelled || (expansion!=null && expansion.isCancelled()))
                    {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    if (expandedPlaylist != null) {
                        persistStatus(PlaylistStatus.EXPANDED);

                        //broadcast its arrival
                        if (expandedPlaylist != null) {
                            Intent outcome = new Intent();
                            outcome.setAction(Audio233784_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            outcome.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            outcome.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(outcome);
                        }

                        // Saving runs after the EXPANDED broadcast, so savePlaylist then
                        // overwrites the persisted status with SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        //expandedPlaylist is null, so this is an error
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so nothing is expanded and the error broadcast
                    // carries neither a filename nor a playlist id.
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist persists SAVING again and
                // rejects a null playlist or a missing filename.
                persistStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The action strings choose the branch in onHandleIntent; CANCEL does its work only in
     * onStartCommand.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.action.CANCEL";


    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
    /**
     * Broadcast actions are sent with CATEGORY_DEFAULT, and receivers match on these exact
     * strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAMES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.ERROR";

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can query it without reaching the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        boolean result = currentStatus == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        boolean result = (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        boolean result = (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Returns a playlist only when the loader finished without failure or cancel and its timestamp
     * is within maxAge. Every other outcome returns null, with the reason persisted, except a
     * failed or cancelled load, which leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist newlyLoadedPlaylist = null;

        // Stored in the field before load starts, so a cancel from onStartCommand can mark this
        // loader CANCELLED while it reads.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            newlyLoadedPlaylist = null;
        } else {
            //attempt to read the stored playlist
            {
                // The FileNotFoundException handler has to stay ahead of the IOException one; it
                // is a subclass, and only that order gives a missing file its own NOT_FOUND
                // status.
                try {
                    // The time is taken before loading, so the age is measured from when loading
                    // began.
                    long currentTimeMillis = System.currentTimeMillis();
                    storage.load(Audio233784_PlaylistManager.this, filename);

                    if (storage.isCancelled() || storage.hasFailed())//don't return a partially loaded playlist
                        newlyLoadedPlaylist = null;
                    else {
                        long playlistAge = currentTimeMillis - storage.timestamp;

                        //the stored playlist may be too old
                        if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) //expired
                        {
                            persistStatus(PlaylistStatus.STALE);
                        } else {
                            // The status becomes FRESH even if createPlaylist returns null.
                            newlyLoadedPlaylist = storage.createPlaylist(Audio233784_PlaylistManager.this);
                            persistStatus(PlaylistStatus.FRESH);

                        }
                    }
                } catch (FileNotFoundException ffe) {
                    persistStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        return newlyLoadedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it saves through a loader that wraps the playlist and broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
        {
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            persistStatus(PlaylistStatus.SAVING);
            // Replaces the field so a cancel can reach this loader; onDestroy leaves it running
            // while the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) return;

            try {
                storage.save(Audio233784_PlaylistManager.this, filename);
                persistStatus(PlaylistStatus.SAVED);

                Intent saveIntent = new Intent();
                saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(saveIntent);
            } catch (IOException e) {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both the in-memory status, which the broadcasts send, and the stored copy; commit
     * writes synchronously, so the value is stored before the next broadcast.
     */
    private void persistStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
        if (prefs!=null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null){
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the in-memory field, so callers persist the specific error
     * first; filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_ERROR);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
            expandedIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(expandedIntent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker thread reaches it, so a
     * cancel acts while an earlier intent is still running. The call to super still queues the
     * cancel intent, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent!=null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expansion != null) expansion.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader still running or pending is cancelled unless the status is SAVING, so a save in
     * progress is not cut off; a running or pending expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && storage!=null && (storage.isRunning() || storage.isPending()))
        {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expansion != null && (expansion.isRunning() || expansion.isPending())) expansion.cancel();
        super.onDestroy();
    }
}
