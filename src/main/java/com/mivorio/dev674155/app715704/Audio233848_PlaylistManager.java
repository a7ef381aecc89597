/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the cached playlist from string-array resources, and saving it. Each job moves through
 * PlaylistStatus values that setStatus keeps in a field and in private SharedPreferences, where
 * readStatus and the is* helpers read them back, and reports its outcome by broadcast. Jobs share
 * results through the static cachedPlaylist: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it, so those two only succeed once something has filled it. CANCEL is acted on in
 * onStartCommand, on the main thread, while a queued job may still be running.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio233848_PlaylistManager extends IntentService {

    /**
     * Handled in onHandleIntent, except CANCEL, which takes effect in onStartCommand before the
     * intent is queued.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233848.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233848.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233848.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233848.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts carry CATEGORY_DEFAULT; ERROR adds EXTRA_STATUS and the file name or playlist
     * id when known.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev674155.app715704.Audio233848.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev674155.app715704.Audio233848.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233848.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233848.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Defaults to one day when absent; zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used only by EXPAND, and only when the file name is not the empty string; a null name still
     * passes that check, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of string arrays read by EXPAND; each defaults to 0 when the extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives this service instance and is shared through getCachedPlaylist and
     * setCachedPlaylist; access is not synchronized.
     */
    private static Playlist cachedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while the
     * worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and not reset in this class, so every later LOAD or EXPAND handled by the same
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio233848_PlaylistManager() {
        super("Audio233848_PlaylistManager");
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Returns null unless the file opens and is young enough. Status becomes FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING, and stays unchanged when the file task reports loaded or failed
     * after load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the read, so age is measured from when loading began: timestamp
                // 1000, now 5000, max age 3000 gives age 4000, which is STALE and returns null.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Status stays at the caller's LOADING and null is returned; onHandleIntent then
                // decides between cancelled and not loaded.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // ignore
                } else {
                    long age = now - playlistFile.timestamp;
                    // A timestamp later than now gives a negative age, which counts as stale
                    // unless the age check is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any component even when the service is not
     * running; UNKNOWN if nothing was ever written, and valueOf throws on a stored name that is
     * not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233848.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCachedPlaylist(Playlist pl) {
        cachedPlaylist = pl;
    }

    /**
     * Sends SAVED on success; otherwise sets ERROR_SAVING and sends ERROR with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false; // assume failure
        // The loop body runs once; break jumps straight to the single failure check, where saved
        // is still false for a null playlist, a null or empty name, or an IOException.
        do {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                playlistFile = new Playlist.PlaylistLoader(playlist);
                if (playlistFile != null) {
                    try {
                        playlistFile.save(this, filename);
                        saved = true;
                        // Status is written before the broadcast so receivers that call readStatus
                        // see SAVED.
                        setStatus(PlaylistStatus.SAVED);
                        Intent bc = new Intent();
                        bc.setAction(BROADCAST_SAVED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        bc.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bc);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        } while (false);

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is on disk before any broadcast that follows
     * it goes out.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233848.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", s.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must set the final status before calling this.
     */
    private void broadcastError(String filename, String listId) {
        Intent bc = new Intent();
        bc.setAction(BROADCAST_ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bc.putExtra(EXTRA_FILENAME, filename);
        if (listId != null)
            bc.putExtra(EXTRA_PLAYLIST_ID, listId);
        sendBroadcast(bc);
    }

    /**
     * These read the stored status; EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // avoid canceling save, otherwise we might lose data
            // The save guard applies only to the loader; a running expander is cancelled
            // regardless.
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result, so a CANCEL arriving mid-read reports
                    // CANCELLED_LOADING even if a playlist was read; a cancelled expander left
                    // over from an earlier EXPAND also counts.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) { // loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) { // error! includes file not found
                            Intent bc = new Intent();
                            bc.setAction(BROADCAST_NOT_LOADED);
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                            // failed without throwing.
                            bc.putExtra(EXTRA_STATUS, status.name());
                            bc.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bc);
                        } else { // loaded successfully
                            if (playlist != null) {
                                Intent bc = new Intent();
                                bc.setAction(BROADCAST_LOADED);
                                bc.addCategory(Intent.CATEGORY_DEFAULT);
                                // Cache is replaced before the broadcast so receivers calling
                                // getCachedPlaylist get the new list.
                                cachedPlaylist = playlist;
                                bc.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(bc);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Local snapshot, so a concurrent setCachedPlaylist cannot change the source part
                // way through.
                Playlist current = cachedPlaylist;
                if (current != null) {
                    // read default values from the cached playlist
                    String pid = current.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: name "" gives false whatever the extra says; name "a.pls" with the
                    // extra true gives true.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) { // expanding cancelled intentionally
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Seeded with the cached playlist's id and title; the four arrays
                                // are passed in the same order as the resource extras.
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (expander != null) {
                                    String[] tracks = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlist = expander.expand(tracks, titles, descriptions, trackTypes).build(); // tracks expanding complete
                                }
                            }
                        }
                    }

                    // Checked again because a CANCEL can arrive while expand is running.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent bc = new Intent();
                            bc.setAction(BROADCAST_EXPANDED);
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache is replaced before the broadcast, keeping the old one if
                            // expansion failed or was cancelled.
                            cachedPlaylist = playlist;
                            bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(bc);

                            if (saveAfterExpanding) {
                                // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    // Nothing is cached, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is cached at this moment; a null cache ends in ERROR_SAVING.
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread while the worker may be mid-job; the job checks this flag
                // and the loader or expander state after its work returns.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy; super still queues this intent, which
                // onHandleIntent ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
