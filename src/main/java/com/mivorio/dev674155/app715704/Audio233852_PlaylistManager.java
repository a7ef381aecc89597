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
 * IntentService that loads, saves and expands playlists one intent at a time on its worker thread.
 * CANCEL is caught in onStartCommand, which runs on the main thread, so it can stop work already
 * running. Status is kept in SharedPreferences so the static is* helpers can read it from any
 * component.
 */
public class Audio233852_PlaylistManager extends IntentService {

    /** The current playlist. */
    private static Playlist currentPlaylist = null;
    /** Status of the current playlist load, expand or save operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The current load or save operation. */
    private volatile Playlist.PlaylistLoader playlistStore;
    /** The current expand operation. */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /** Flag to cancel any current operation. */
    private volatile boolean cancelled = false;

    public Audio233852_PlaylistManager() {
        super("Audio233852_PlaylistManager");
    }

    /**
     * Gets the current playlist.
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The new current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio233852_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the playlist status, if set.
     *
     * @param context The context
     * @return The read status; UNKNOWN, if none found
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preferences name and "STATUS" key must match setStatus. With no stored key, UNKNOWN
        // is returned.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev674155.app715704.Audio233852.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string must be the name of a PlaylistStatus constant, or valueOf
                // throws IllegalArgumentException.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Determines whether or not a playlist is being expanded.
     *
     * @param context The current context
     * @return True if expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether or not a playlist is being saved or expanded.
     *
     * @param context The current context
     * @return True if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether or not a playlist is being loaded or expanded.
     *
     * @param context The current context
     * @return True if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the given playlist.
     *
     * @param filename      The name of the playlist file to load
     * @param maxAgeMillisecs The maximum age in milliseconds of the file, after which
     *                      it is considered 'stale'; a value of zero or less ignores the file age.
     * @return The loaded Playlist, or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;

        // Kept in a field so onStartCommand and onDestroy can mark it CANCELLED from another
        // thread.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Check the age of the playlist file
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load sets no status and returns null. The status then
                // stays at whatever the caller last set, which is LOADING for the LOAD action.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long ageMillis = now - playlistStore.timestamp;

                    // A timestamp in the future gives a negative age and counts as stale. With the
                    // default 86,400,000 ms, a file written 25 hours ago (90,000,000 ms) is STALE
                    // and is not read.
                    if (maxAgeMillisecs <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillisecs) {
                        result =  playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Saves the given playlist.
     *
     * @param playlist The playlist to save
     * */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, is not saved and ends in ERROR_SAVING plus
        // an error broadcast.
        boolean error = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    try {
                        playlistStore.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        // Broadcast that a playlist has been saved
                        // but only if successful
                        Intent packet = new Intent();
                        packet.setAction("com.mivorio.dev674155.app715704.Audio233852.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        packet.addCategory(Intent.CATEGORY_DEFAULT);
                        packet.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(packet);
                    }
                    catch (final IOException e) {
                        e.printStackTrace();
                        error = true;
                    }
                }
            }
            else {
                error = true;
            }
        }
        else {
            error = true;
        }

        // Status is set first because broadcastError puts the current status into the intent.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the playlist status, and saves it to the shared preferences for later reading
     * from the UI thread.
     *
     * @param value The new status
     * */
    private void setStatus(final PlaylistStatus value) {
        // The volatile field is what broadcastError and onDestroy read. The preference copy is for
        // other components.
        status = value;

        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev674155.app715704.Audio233852.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent packet message.
     *
     * @param filename The playlist filename, if applicable
     * @param playlistTitle The playlist Id, if applicable
     */
    private void broadcastError(final String filename, final String playlistTitle) {
        final Intent packet = new Intent();

        packet.setAction("com.mivorio.dev674155.app715704.Audio233852.PlaylistManager.broadcast.ERROR");
        packet.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers must call setStatus before this.
        packet.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            packet.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistTitle != null) {
            packet.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistTitle);
        }

        sendBroadcast(packet);
     }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop any operation currently in progress
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here, before the intent is queued, so it does not wait behind a running LOAD
            // or EXPAND. The CANCEL intent is still queued by super and is ignored in
            // onHandleIntent.
            if ("com.mivorio.dev674155.app715704.Audio233852.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // Stop any operation currently in progress
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233852.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist
                setStatus(PlaylistStatus.LOADING);

                // Get filename of playlist to load
                String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
                // Default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day). Zero or
                // less disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any one of the flag, a cancelled store or a cancelled expander turns the
                    // result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast that a playlist has been loaded
                            if (playlist != null) {
                                Intent packet = new Intent();
                                packet.setAction("com.mivorio.dev674155.app715704.Audio233852.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                packet.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so receivers can fetch it with
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                packet.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(packet);
                            }
                        }
                        else {
                            // Reached on NOT_FOUND, STALE or ERROR_LOADING. It is also reached
                            // with LOADING still set when load failed without an exception.
                            Intent packet = new Intent();
                            packet.setAction("com.mivorio.dev674155.app715704.Audio233852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            packet.addCategory(Intent.CATEGORY_DEFAULT);
                            packet.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
                            packet.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(packet);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev674155.app715704.Audio233852.PlaylistManager.action.SAVE".equals(action)) {
                // Save current playlist to local cache
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev674155.app715704.Audio233852.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the current playlist
                // The current playlist must exist.
                // Optionally saves the expanded playlist under the given filename.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured before expanding so error broadcasts name the original playlist.
                    final String playlistId = playlist.id;
                    boolean expanded = false;

                    Playlist expandedPlaylist = null;
                    // All four ids must name string-array resources. The default 0 names none, and
                    // getStringArray then throws.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is excluded here. If the filename extra is absent,
                    // the later savePlaylist call ends in ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Note: cancellation by user may have been requested while the
                    // playlist was loading, so check here before starting any expanding
                    if (cancelled) {
                        expanded = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check whether cancelled by user
                    if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {
                        expanded = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            expanded = true;
                            setStatus(PlaylistStatus.EXPANDED);

                            // Broadcast that a playlist has been expanded
                            if (expandedPlaylist != null) {
                                Intent packet = new Intent();
                                packet.setAction("com.mivorio.dev674155.app715704.Audio233852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                packet.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before broadcasting so receivers of PLAYLIST_EXPANDED
                                // read the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                packet.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                                sendBroadcast(packet);
                            }
                        }
                        else {
                            expanded = false;
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                        // Save the expanded playlist to disk, if expanded successfully.
                        if (expanded && savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev674155.app715704.Audio233852.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
}
