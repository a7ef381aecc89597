/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome with a broadcast. onHandleIntent picks the action: LOAD goes through
 * loadPlaylist, which also checks the file's age. EXPAND builds a new playlist from four
 * string-array resources, and SAVE and an optional post-expand save go through savePlaylist. A
 * successful load or expand replaces the static currentPlaylist, and every setStatus call is also
 * written to private SharedPreferences, so the static helpers can read state without reaching the
 * running instance. CANCEL is caught in onStartCommand on the main thread, which flags the service
 * and cancels the active loader or expander so the worker sees it when its current call returns.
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

public class Audio233837_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is read through getCurrentPlaylist; here
     * it is replaced only after a load or expand that finished without cancellation.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus   status   = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader  loader   = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL and kept for the rest of this instance's life, which the following
     * stopSelf ends.
     */
    private volatile boolean          cancelled = false;

    public Audio233837_PlaylistManager() {
        super( "Audio233837_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if( intent != null ) {
            final String action = intent.getAction();
            // CANCEL still arrives here because onStartCommand passes every intent to super, which
            // queues it.
            if( "com.mivorio.dev674155.app715704.Audio233837.PlaylistManager.action.CANCEL".equals( action ) ) {
                //Cancel is handled in onStartCommand
            } else if( "com.mivorio.dev674155.app715704.Audio233837.PlaylistManager.action.LOAD".equals( action ) ) {
                //Load a playlist from file
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME" );
                // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a value
                // of zero or less turns the age check off in loadPlaylist.
                final long max_age_millis = intent.getLongExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

                // A null or empty filename skips loading and ends with ERROR_LOADING.
                if( filename != null && !"".equals( filename ) ) {
                    // A non-null playlist comes back only with status FRESH; STALE, NOT_FOUND,
                    // ERROR_LOADING, or a LOADING status left by a cancelled or failed load all
                    // give null.
                    Playlist playlist = loadPlaylist( filename, max_age_millis );

                    //Broadcast the result unless loading was cancelled
                    if( !this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
                        if( playlist != null ) {
                            //loaded playlist - broadcast playlist_loaded
                            if( playlist != null ) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( "com.mivorio.dev674155.app715704.Audio233837.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename );
                                sendBroadcast( broadcastIntent );
                            }
                        } else {
                            //Failed to load playlist - broadcast playlist_not_loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.mivorio.dev674155.app715704.Audio233837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The status name lets receivers tell a STALE file from NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", this.status.name() );
                            broadcastIntent.putExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( broadcastIntent );
                        }
                    } else {
                        //Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    //ERROR - no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if( "com.mivorio.dev674155.app715704.Audio233837.PlaylistManager.action.EXPAND".equals( action ) ) {
                //Expand a partial playlist and broadcast playlist_expanded
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // This local snapshot of the static field is what every later step reads.
                Playlist currentPlaylistClone = currentPlaylist;

                if( currentPlaylistClone != null ) {
                    final String currentPlaylistCloneId = currentPlaylistClone.id;//kept in case the current playlist changes meanwhile
                    // Each id must name a string-array resource, because Resources.getStringArray
                    // throws Resources.NotFoundException for an id it cannot find.
                    final int files_res_id        = intent.getIntExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int titles_res_id       = intent.getIntExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptions_res_id = intent.getIntExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int track_types_res_id  = intent.getIntExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

                    final String filename         = intent.getStringExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME" );
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and ends with ERROR_SAVING.
                    final boolean saveFile        = (!"".equals( filename )) && intent.getBooleanExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    // This first cancellation check runs before any resource work, and it returns
                    // straight after the error broadcast.
                    if( this.cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistClone.id);
                        return;
                    } else if( currentPlaylistClone != null ) {
                        final Resources resources = getResources();

                        if( resources != null ) {
                            // The expander is kept in the field so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylistClone.id, currentPlaylistClone.title);
                            if( expander != null ) {

                                final String[] files    = resources.getStringArray( files_res_id );
                                final String[] titles   = resources.getStringArray( titles_res_id );
                                final String[] descs    = resources.getStringArray( descriptions_res_id );
                                final String[] types    = resources.getStringArray( track_types_res_id );

                                playlist = expander.expand( files, titles, descs, types ).build();
                            }
                        }
                    }

                    //If the expander is cancelled, or we didn't get a playlist, broadcast an error
                    if( this.cancelled || (expander != null && expander.isCancelled()) ) {
                        //Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistCloneId);
                    } else if( playlist != null ) {
                        //got expanded playlist - broadcast playlist_expanded
                        setStatus(PlaylistStatus.EXPANDED);

                        if( playlist != null ) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.mivorio.dev674155.app715704.Audio233837.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The static playlist is swapped before sending, so receivers that
                            // call getCurrentPlaylist on this broadcast get the expanded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            sendBroadcast( broadcastIntent );
                        }

                        // savePlaylist then moves status to SAVED or ERROR_SAVING, so EXPANDED is
                        // not the final stored status when a save follows.
                        if( saveFile ) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        //failed to get an expanded playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistCloneId);
                    }
                } else {
                    //ERROR - no current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if( "com.mivorio.dev674155.app715704.Audio233837.PlaylistManager.action.SAVE".equals( action ) ) {
                // A null current playlist or a missing filename leads savePlaylist to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename         = intent.getStringExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME" );
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach a load
        // or expand that is already running on the worker thread.
        if( intent != null && "com.mivorio.dev674155.app715704.Audio233837.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
            this.cancelled = true;
            if( this.loader != null ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if( this.expander != null ) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and expander again if either
            // is still pending or running.
            this.stopSelf();
        }

        // super queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is the one wrapping the playlist being saved, so it
        // is left alone; otherwise a pending or running load is cancelled.
        if( this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()) ) {//saves should complete even after destroy
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( this.expander != null && (this.expander.isPending() || this.expander.isRunning()) ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist( String filename, long max_age_millis ) {
        Playlist playlist = null;

        // The loader is stored in the field so that the CANCEL and destroy paths can set its
        // state.
        this.loader = new Playlist.PlaylistLoader();
        if( loader != null ) {
            try {
                long file_age;
                // The clock is read before load, so time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();
                loader.load( this, filename );

                // In this branch the status stays LOADING and null is returned.
                if( loader.isCancelled() || loader.hasFailed() ) {
                    //Do nothing - the caller reports the cancellation
                } else {
                    file_age = now - loader.timestamp;
                    // Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the maximum, so the status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age and is also STALE.
                    if( max_age_millis > 0 && (file_age < 0 || file_age > max_age_millis) ) {
                        //too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist( this );
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch( FileNotFoundException e ) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch( IOException e ) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            boolean saved = false;
            setStatus(PlaylistStatus.SAVING);

            // This replaces this.loader with one built from the playlist; onDestroy spares it
            // while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }//NOTE: SHOULD NOT NORMALLY GET HERE!
            try {
                this.loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                saved = false;
                e.printStackTrace();
            }

            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev674155.app715704.Audio233837.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            }
        }
        // Reached when the playlist or filename is missing or when save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Status always goes into the broadcast; filename and playlist id are added only when
     * non-null, so receivers should check whether each extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( "com.mivorio.dev674155.app715704.Audio233837.PlaylistManager.broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", this.status.name() );
        if(filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast( broadcastIntent );
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so getStatus in another component sees the new value as
        // soon as this returns.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev674155.app715704.Audio233837.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233837.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus of any instance;
     * EXPANDING counts in all three.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status= getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status= getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
