package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on a worker thread and
 * reports results through broadcasts in CATEGORY_DEFAULT. The status is also written to shared
 * preferences, so the static helpers can read it with only a context.
 */
public class Audio233826_PlaylistManager extends IntentService {

    // Shared preferences
    private final static String PREFS = "com.mivorio.dev674155.app715704.Audio233826.PlaylistManager";
    /**
     * The key under which the status enum's name() is stored in the PREFS file.
     */
    private final static String WRITE_PREFS = "STATUS";

    // Current playlist
    private static Playlist currentPlaylist;

    // Current operations
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand; nothing in this class resets it.
     */
    private volatile boolean cancelled;

    // Intent actions
    private static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.action.SAVE";

    // Intent broadcast actions
    private static final String BROADCAST_ACTION_ERROR_LOADING = "com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extra data supplied to many intents
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public Audio233826_PlaylistManager() {
        super("Audio233826_PlaylistManager");
    }

    /**
     * Returns the current playlist, or null if none is set.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every instance of the service and outlives each one; it may
        // be null.
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a file in local app storage.
     * @param filename the name of the file in local app storage to load.
     * @param maxAgeMillisecs the maximum age of the file in milliseconds, or 0 or less for no limit. If the file exceeds this age, return null.
     * @return the loaded Playlist instance.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null when the file is missing, stale or unreadable, or when load leaves the loader
        // finished or failed. In that last case the status is left unchanged.
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the time load takes does not count toward the
                // file's age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    // If a maximum age was specified, check we don't exceed it
                    long age = currentTime - playlistFile.timestamp;
                    // With the default limit of 86,400,000 ms, a file modified 25 hours ago has an
                    // age of 90,000,000 ms and is STALE. A future timestamp gives a negative age,
                    // which also counts as STALE unless there is no limit.
                    if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // File is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // No playlist file exists yet
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status of the service from the preferences.
     * @return the current status of the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // MODE_PRIVATE, matching the mode setStatus writes with.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(WRITE_PREFS)) {
                String name = prefs.getString(WRITE_PREFS, PlaylistStatus.UNKNOWN.name());
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Sets the current playlist.
     * @param playlist the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to local app storage and broadcasts a message.
     * @param playlist the playlist to save.
     * @param filename the filename to save as.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Nothing is written here. The status is set before broadcastError because the broadcast
        // copies it.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Missing args
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {

                    // Save the playlist
                    playlistFile.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers that call readStatus see
                    // the final state.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist was saved
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Writes the status of the service to the preferences.
     * @param newStatus the new status of the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcastError and onDestroy. commit() writes synchronously, so
        // readStatus from another component sees the value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(WRITE_PREFS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message, supplying a filename and/or playlist ID.
     * @param filename a filename associated with the error, or null if none.
     * @param playlistId a playlist ID associated with the error, or null if none.
     */
    private void broadcastError(String filename, String playlistId) {
        // The broadcast copies the status field, so callers must call setStatus first. This one
        // action is used for load, save and expand failures alike.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR_LOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns true if the service is currently expanding a playlist.
     * @return true if the service is expanding a playlist, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so no service instance is needed; the value stays until the
        // next setStatus.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the service is currently loading or expanding a playlist.
     * @return true if the service is loading or expanding a playlist, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the service is currently saving or expanding a playlist.
     * @return true if the service is saving or expanding a playlist, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If not saving to a file, cancel the current file operation
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel any expansion in progress
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                // Load a playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an
                // int. Pass 0 or less for no limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // Load the playlist, but ignore it if the maximum age was exceeded
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Tested after loadPlaylist returns, so a CANCEL that arrives during the load
                    // discards its result.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {

                            // Broadcast playlist loading completion message to allow clients to update
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set as current playlist
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Sent after currentPlaylist is assigned, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // Playlist wasn't loaded successfully, so broadcast error message to allow clients to update
                        Intent broadcastIntent = new Intent();
                        // The status is the one loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING. It stays LOADING if the loader failed on load.
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Supply filename and status
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand a playlist
                Playlist playlist = null;
                Playlist currentPlaylist = Audio233826_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Resources resources = null;
                    // Captured before expanding, so error broadcasts name the source playlist even
                    // after currentPlaylist is replaced.
                    String playlistId = currentPlaylist.id;

                    // All four array ids are required. A missing extra gives 0, which is not a
                    // valid resource id, so getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist == null || (resources = getResources()) == null) {
                        // Can't expand
                    } else {

                        // Expand the playlist
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {

                            // Read the resource arrays
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {

                            // Broadcast playlist expansion completion message to allow clients to update
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set as current playlist
                            Audio233826_PlaylistManager.setCurrentPlaylist(playlist);
                            // The new playlist becomes current before the broadcast, so receivers
                            // read the expanded one.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        // Also reached when getResources() returned null and no expander was
                        // built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save playlist
                Playlist currentPlaylist = Audio233826_PlaylistManager.getCurrentPlaylist();
                // A null or empty filename, or no current playlist, ends as ERROR_SAVING with an
                // error broadcast.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread at once, while onHandleIntent waits in the
            // queue. This lets CANCEL reach work already running.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the current operations
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
