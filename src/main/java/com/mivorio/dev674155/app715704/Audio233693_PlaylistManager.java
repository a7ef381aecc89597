/*
 * Runs playlist work in the background: it loads a playlist from a file, expands the current
 * playlist from string-array resources, and saves it, reporting each outcome by broadcast. Load,
 * expand and save intents run one at a time on the IntentService worker thread. A cancel intent is
 * acted on in onStartCommand on the main thread, where it sets a flag and cancels the active
 * loader or expander. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static helpers. A loaded or
 * expanded playlist is kept in a static field, and expand and save read that field, so they fail
 * until a load succeeds or setCurrentPlaylist is called.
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

public class Audio233693_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PLAYLIST_MANAGER_ID = "com.mivorio.dev674155.app715704.Audio233693."
            + "PlaylistManager";


    /**
     * Actions matched against incoming intents in onStartCommand and onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.action" +
            ".LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.action" +
            ".EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.action" +
            ".SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev674155.app715704.Audio233693.PlaylistManager" +
            ".action.CANCEL";

    /**
     * Outgoing broadcast actions; each broadcast is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev674155.app715704.Audio233693" +
            ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev674155.app715704.Audio233693" +
            ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev674155.app715704.Audio233693" +
            ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev674155.app715704.Audio233693.PlaylistManager" +
            ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev674155.app715704.Audio233693" +
            ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys read from incoming intents; FILENAME, STATUS and PLAYLIST_ID are also put on
     * outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev674155.app715704.PlaylistManager.extra" +
            ".FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra" +
            ".PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra" +
            ".TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager" +
            ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager" +
            ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674155.app715704.PlaylistManager.extra" +
            ".FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674155.app715704.PlaylistManager.extra" +
            ".MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674155.app715704" +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Static, so it outlives a single service instance and is shared with the static accessors
     * below.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; the broadcasts read their STATUS extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Returns UNKNOWN when the preferences or the key are absent; valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean ret = false;
        final PlaylistStatus st = readStatus(ctx);
        ret = st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean ret = false;
        final PlaylistStatus st = readStatus(ctx);
        ret = st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio233693_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The name passed to super names the worker thread.
     */
    public Audio233693_PlaylistManager() {
        super("Audio233693_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancel is handled here because onHandleIntent runs intents in order, so a cancel queued
     * behind a running load or expand would only be seen after that work ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared, so any intent this instance handles afterwards
                // reports cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent accepts it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the work starts so that pollers see LOADING while it runs.
                setStatus(PlaylistStatus.LOADING);
                handleActionLoad(intent.getStringExtra(EXTRA_FILENAME), intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS)); // one day
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so that a concurrent setCurrentPlaylist cannot swap the source
                // during the call.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    // A missing resource-ID extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist.
                    handleActionExpand(source, intent.getIntExtra(EXTRA_FILES_RES_ID, 0), intent
                            .getIntExtra(EXTRA_TITLES_RES_ID,
                                    0), intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0), intent.getStringExtra(EXTRA_FILENAME), intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false));
                } else {
                    // With no playlist loaded, the error broadcast carries neither a filename nor
                    // a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                handleActionSave(intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Stores a new loader in the field so that a cancel can reach it. It returns a playlist only
     * when the status ends as FRESH. Stale, cancelled, failed, missing and unreadable lists all
     * return null. For example, with a maxAge of 86,400,000 and a list stamped 90,000,000 ms ago,
     * the age exceeds the limit, so the status becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, so the time spent reading does not
                // count toward the list's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed, the status stays LOADING and null is
                // returned; handleActionLoad decides what to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageOfList = (now - loader.timestamp);
                    // A maxAge of 0 or less turns off the age check. A negative age, meaning a
                    // timestamp in the future, also counts as stale.
                    if (maxAgeMilliseconds > 0 && (ageOfList < 0 || ageOfList > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return ret;
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences statusPreferences = getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor spe = statusPreferences.edit();
            if (spe != null) {
                spe.putString("STATUS", s.name());
                // commit writes synchronously, so the status is persisted before the broadcast
                // that follows is sent.
                spe.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_ERROR);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell which kind of error occurred.
        updateIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            updateIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(updateIntent);
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad(String filename, long maxAgeMilliseconds) {
        // A null or empty filename fails at once without creating a loader.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        final Playlist pl = loadPlaylist(filename, maxAgeMilliseconds);
        // Cancellation is checked before the result, so a list that loaded completely is still
        // discarded and currentPlaylist is left unchanged.
        if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())
                ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (pl != null) {
            if (pl != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast, so receivers calling getCurrentPlaylist get the
                // new list.
                currentPlaylist = pl;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistLoadedIntent);
            }
        } else {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the
            // loader failed without throwing.
            playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(playlistLoadedIntent);
        }
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, its loader is not cancelled, so the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled only if it is pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle action Expand in the provided background thread with the provided
     * parameters.
     */
    private void handleActionExpand(Playlist source, int filesResID, int titlesResID, int descriptionsResID, int
            trackTypesResID, String
                                            filename, boolean saveAfterExpanding) {
        // The ID is taken up front so that every error broadcast below can carry it.
        final String playlistId = source.id;
        Playlist pl = null;
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        } else {
            Resources res = this.getResources();
            if (res != null) {
                // Stored in the field so that a cancel in onStartCommand can stop it during
                // expand.
                expander = new Playlist.PlaylistExpander(source.id, source.title);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResID);
                    String[] titles = res.getStringArray(titlesResID);
                    String[] descriptions = res.getStringArray(descriptionsResID);
                    String[] trackTypes = res.getStringArray(trackTypesResID);

                    // The four arrays go to expand in the order files, titles, descriptions, track
                    // types, and build produces the new playlist.
                    pl = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        // Checked again because a cancel can arrive while expand runs.
        if (cancelled || (expander != null && expander.isCancelled())
                ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (pl != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (pl != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast, for the same reason as in handleActionLoad.
                currentPlaylist = pl;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                sendBroadcast(expandedIntent);
            }
            // A null filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            if (saveAfterExpanding && !"".equals(filename)) {
                savePlaylist(pl, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }

    }

    /**
     * Wraps the playlist in a new loader that does the writing, and replaces the loader field.
     * Only a successful save sets SAVED, broadcasts and returns. A null playlist, a null or empty
     * filename, and an IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
    private void handleActionSave(String filename) {
        // Saves whatever the static current playlist holds; when it is null, the result is
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
    }


}
