/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying the status name and the filename or playlist
 * id. Each step writes the current PlaylistStatus to a volatile field and to private shared
 * preferences, so other components can poll it through the static readStatus helpers. Loaded or
 * expanded playlists go into one static slot, which expanding and saving read, so those actions
 * need an earlier load or setPlaylist. Cancel intents are handled in onStartCommand on the main
 * thread, which sets a flag and cancels the live loader or expander; onHandleIntent checks that
 * flag after each long step.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233818_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PREFS_NAME = "com.mivorio.dev674155.app715704.Audio233818.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static slot shared by every instance and by callers of getPlaylist and setPlaylist; replaced
     * by each successful load or expand and read by ACTION_SAVE.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because the worker thread assigns it and onStartCommand and onDestroy read it on
     * the main thread; a new loader replaces it on every load and every save.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Once set, it stays true for the life of this instance, so every later load or expand handled
     * by it reports a cancelled status.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Mirrors the stored preference; broadcastError and the not-loaded broadcast send its name as
     * the outcome of the latest step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio233818_PlaylistManager() {
        super("Audio233818_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status was ever stored; setStatus writes enum names, so valueOf
     * turns the stored string back into the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String s;
        SharedPreferences settings;
        settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            if (settings.contains(PREF_STATUS)) {
                s = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return lastPlaylist;
    }

    static void setPlaylist(Playlist new_playlist) {
        lastPlaylist = new_playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled, so only a load in progress is
        // stopped here; a running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && null != playlistStore &&
                (playlistStore.isPending() || playlistStore.isRunning()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (null != playlistExpander &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
                playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent takes queued intents one at a time and would
            // only see the cancel after the current job ended; the intent is still queued by super
            // and ignored there.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (null != playlistStore)
                        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != playlistExpander)
                        playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename;
                final long max_age_millis;
                Playlist playlist = null;

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to one day.
                max_age_millis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null filename gives an error broadcast with no filename extra; an empty one is
                // sent as the empty string.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, max_age_millis);
                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist, which is then dropped and not stored.
                    if (cancelRequested
                            || (null != playlistStore && playlistStore.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers calling
                            // getPlaylist see it; status stays FRESH, as set by loadPlaylist.
                            setPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when no playlist came back and nothing was cancelled;
                        // EXTRA_STATUS carries what loadPlaylist left, e.g. STALE for a file older
                        // than the maximum age, NOT_FOUND or ERROR_LOADING, or LOADING if the
                        // loader reported failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                final int files_res_id, titles_res_id, descriptions_res_id,
                track_types_res_id;
                final String filename;
                final boolean save_afterwards;
                // Expansion works on the playlist in the static slot; with none, the request ends
                // with ERROR_EXPANDING and an error broadcast without extras.
                Playlist playlist = getPlaylist();

                setStatus(PlaylistStatus.EXPANDING);
                if (null != playlist) {
                    final String playlist_id = playlist.id;
                    files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_res_id = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    track_types_res_id =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving afterwards; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    save_afterwards =
                            "".equals(filename) ? false :
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel that arrived before this request started is reported without
                    // building anything.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (null != playlist) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while it builds.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.
                                        getStringArray(files_res_id);
                                final String[] titles = resources.
                                        getStringArray(titles_res_id);
                                final String[] descriptions = resources.
                                        getStringArray(descriptions_res_id);
                                final String[] track_types = resources.
                                        getStringArray(track_types_res_id);
                                // Reads the volatile field once so the expand and build calls use
                                // the same expander.
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // The four resource arrays are passed to the expander, and build
                                // returns the expanded playlist.
                                expanded = expander.expand(files, titles,
                                        descriptions, track_types).build();
                            }
                        }
                    }

                    // This is checked after build, so a cancel during build wins over a
                    // finished result.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel has already been reported above
                    }
                    else if (cancelRequested || (null != playlistExpander &&
                                playlistExpander.isCancelled())) {
                        // Covers a cancel that arrived while the expander was building.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (null != expanded) {
                        // After EXPANDED is stored and broadcast, an optional save moves status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expanded) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(expanded);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (save_afterwards)
                                savePlaylist(expanded, filename);
                    }
                    else {
                        // No result and no cancel, for example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static slot holds; savePlaylist reports ERROR_SAVING if the
                // slot is empty or the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh
     * enough, otherwise null with the reason left in status. With a maximum age of 86,400,000 ms
     * and a file saved 90,000,000 ms ago, age exceeds the limit and status becomes STALE; a
     * timestamp in the future (negative age) is also STALE; a maximum age of zero or less skips
     * the age check.
     */
    private Playlist loadPlaylist(final String filename,
            final long max_age_millis) {
        Playlist playlist = null;

        // A new loader goes into the field before loading so a cancel from the main thread can
        // reach it.
        playlistStore = new Playlist.PlaylistLoader();
        if (null != playlistStore) {
            try {
                boolean loadSuccessful;
                long currentTime;

                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                loadSuccessful =
                        !playlistStore.isCancelled() && !playlistStore.hasFailed();
                if (loadSuccessful) {
                    final long savedAt = playlistStore.timestamp;
                    final long age = currentTime - savedAt;

                    if(max_age_millis > 0 && (age < 0 || age > max_age_millis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught ahead of IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Checks its inputs, writes the playlist to the file through a new loader, and reports SAVED
     * or ERROR_SAVING by broadcast.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Because status is SAVING while this loader runs, onDestroy leaves it uncancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (null != playlistStore) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast_intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first so broadcastError and later checks see the new value; commit writes
     * the preference synchronously, so readStatus elsewhere returns it once this method returns.
     */
    private void setStatus(PlaylistStatus new_status) {
        SharedPreferences settings;

        status = new_status;
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, new_status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always sent; filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename,
            final String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlist_id)
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        Audio233818_PlaylistManager.this.sendBroadcast(broadcastIntent);
    }
}
