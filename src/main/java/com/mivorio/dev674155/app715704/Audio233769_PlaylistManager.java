/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast whose action names the result. Progress is kept in the
 * status field and copied to a private preferences file by setStatus, so the static readStatus
 * helpers can answer from any component without a service instance. A successful load or expand
 * replaces the static current playlist, which EXPAND and SAVE then read, so both need a current
 * playlist set by an earlier LOAD, EXPAND or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand, which flags the worker's loader and expander through volatile fields.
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

public class Audio233769_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and by callers of the static accessors; it is
     * replaced on a successful load or expand, or through setCurrentPlaylist, and read by EXPAND
     * and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; LOAD and SAVE each create a new one.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL on the main thread, and checked by the worker after loading and before
     * and after expanding.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * In-memory copy of the last status; setStatus also persists it, and the STATUS extra of every
     * broadcast is read from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio233769_PlaylistManager() {
        super("Audio233769_PlaylistManager");
    }

    /**
     * Reads the value persisted by setStatus; a missing key gives UNKNOWN. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences appPrefs = context.getSharedPreferences(
                "com.mivorio.dev674155.app715704.Audio233769.PlaylistManager", Context.MODE_PRIVATE);
        if (appPrefs != null) {
            if (appPrefs.contains("STATUS")) {
                String statusStr = appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write is not marked cancelled, while a
        // load or expand that is still pending or running is cancelled as the service goes away.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, so the action is read only when one is present.
        final String action = intent == null ? null : intent.getAction();

        // This runs on the main thread, so it takes effect while onHandleIntent is still busy with
        // an earlier request; the CANCEL intent still goes to super, which queues it, and the
        // worker then ignores it.
        if (action != null && "com.mivorio.dev674155.app715704.Audio233769.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233769.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filenameStr = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis =
                        intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                // An absent or empty filename skips loading and reports ERROR_LOADING.
                if (filenameStr != null && !"".equals(filenameStr)) {
                    Playlist playlist = loadPlaylist(filenameStr, maxAgeMillis);
                    // Cancellation wins over a result: even if a playlist came back, it is dropped
                    // and an error broadcast is sent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameStr, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233769.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast so receivers
                            // that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filenameStr);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The playlist is null here, and the STATUS extra tells why: STALE,
                        // NOT_FOUND or ERROR_LOADING as set in loadPlaylist, or still LOADING if
                        // the loader was cancelled or failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filenameStr);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameStr, null);
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233769.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    // Kept so error broadcasts can still name the playlist that was being
                    // expanded.
                    String unexpandedPlaylistId = playlist.id;
                    // Missing resource IDs default to 0; all four arrays are read from the app's
                    // resources below and passed to expand.
                    final int filenamesRId =
                            intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRId =
                            intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRId =
                            intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRId =
                            intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filenameStr = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
                    // Saving needs the extra to be set, and an empty filename turns it off.
                    final boolean saveAfterExpanding =
                            !"".equals(filenameStr) &&
                                    intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before expansion began skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each EXPAND gets a fresh expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filenamesRId);
                                final String[] titles = resources.getStringArray(titlesRId);
                                final String[] descriptions = resources.getStringArray(descriptionsRId);
                                final String[] trackTypeStrs = resources.getStringArray(trackTypesRId);
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypeStrs).build();
                            }
                        }
                    }

                    // Checked again because CANCEL can arrive while expand is running.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the persisted status
                        // then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameStr);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // With no current playlist to expand, the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233769.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist rejects a null one with
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filenameStr = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filenameStr);
            } else if ("com.mivorio.dev674155.app715704.Audio233769.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads through a new loader held in the field so CANCEL can reach it, and returns a playlist
     * only if it loaded and is fresh enough. With the one-day default of 86,400,000 ms, a file
     * stamped 2 hours ago gives ageMillis 7,200,000 and is FRESH, while one stamped 2 days ago is
     * STALE and yields null. A maxAgeMillis of 0 or less accepts any age, and a negative age, from
     * a timestamp ahead of now, counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        // FRESH is only set after createPlaylist returns. If it throws, the catch
                        // blocks set the status instead.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or an absent or empty filename with ERROR_SAVING. Otherwise it
     * writes through a loader that wraps the playlist and broadcasts PLAYLIST_SAVED, or on
     * IOException an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filenameStr) {
        if (playlist == null || filenameStr == null || "".equals(filenameStr)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameStr, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader is assigned while the status is SAVING, so onDestroy will not cancel this
        // write.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            // keeps the IOException handler valid for save()
            if (false) {
                throw (IOException) null;
            }
            loader.save(this, filenameStr);
            // SAVED is set before the broadcast so receivers that call readStatus see it.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233769.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filenameStr);
            sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameStr, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns; the field is set first because broadcast extras read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences appPrefs = getSharedPreferences(
                "com.mivorio.dev674155.app715704.Audio233769.PlaylistManager", Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the field, so callers set the status first; the filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filenameStr, String unexpandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233769.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", status.name());
        if (filenameStr != null) {
            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filenameStr);
        }
        if (unexpandedPlaylistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", unexpandedPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
