/*
 * Shows a playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService from them. The playlist is either built at once from
 * string-array resources or requested from the Audio233796_PlaylistManager service, which hands it
 * back through a static slot and a broadcast that PlaylistManagerReceiver handles.
 * AudioServiceReceiver turns player broadcasts into seek bar, time, title and button updates, but
 * only while the service is playing this activity's playlist. Shuffle and repeat modes are kept in
 * a named preferences file and pushed into both the local and the service's playlist. Row context
 * menus set sounds after permission checks, share text, manage cached audio and open a track-info
 * dialog filled by background tasks.
 */
package com.mivorio.dev674155.app715704;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio233796 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Builds the share text for one item. The title must be non-empty for the metadata to count.
     * Album, artist and year are joined with ", " inside parentheses, in that order, and each is
     * skipped when empty. Example: title "Song", album empty, artist "Ann", year "1999" gives
     * "Song (Ann, 1999)", which is then passed through listening_to.
     */
    private String describeTrack(AudioItem item) {
        String description;
        if (item != null)
        {
            description = item.title;
            if (description != null && description.length() > 0)
            {
                boolean hasAlbum = false;
                String album = item.album;
                boolean hasArtist = false;
                String artist = item.artist;
                boolean hasYear = false;
                String year = item.year;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parentheses are added only when at least one of the three fields has text,
                // so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    description = description + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                // When the item asks for its URL to be shown, the URI follows the title and
                // metadata after one space.
                if (item.showsUrl())
                {
                    if (description.length() > 0) description = description + " ";
                    description = description + item.uri;
                }
            } else {
                // Without a title the metadata fields are ignored and only the URI is used. With
                // no URI either, the description is empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        // A non-empty description goes through listening_to; a null item, or one with neither
        // title nor URI, gives "".
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu replays the request once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is restored
     * from saved state and set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed, so showRefreshAction must fall back to the pending flag.
     */
    private MenuItem refreshMenuItem;

    // Brings the cache state of every playlist entry in line with the player.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Both doInBackground and onPostExecute dereference this field with no null check, so it
         * has to be assigned before the task is executed.
         */
        Audio233796 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns a Boolean that tells whether any cache entry was changed. With a player service
         * it reconciles each entry's cache state with what the player is doing. Without one it
         * only clears the cached flag of entries whose file is no longer usable. Nothing happens,
         * and false is returned, when the playlist or the cache service is missing.
         */
        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            boolean modified;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                Audio233796 audio233796 = this.activity;
                // autoDelete holds CacheSettings.isCacheEnabled(), and autoDownload decides
                // whether queued entries are submitted for download again below.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio233796.audioService != null) {
                    boolean samePlaylist = audio233796.playlist.isSamePlaylist(audio233796.audioService.getPlaylist());
                    // Outside the service's playlist, AudioItem.empty() is used instead of the
                    // service's current item; the player-state block further down also requires
                    // samePlaylist, so no entry there is treated as the playing one.
                    AudioItem currentItem = (samePlaylist) ? audio233796.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio233796.playlist.size();
                    modified = false;
                    int i = 0;
                    // The loop checks isCancelled() on every row, so onStop's cancel(true) ends a
                    // long pass early and onPostExecute then skips the adapter refresh.
                    while (i < size && !isCancelled()) {
                        AudioItem item = audio233796.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameTrack(currentItem);
                            if (audio233796.cacheService.contains(uri)) {
                                CacheItem cacheItem = audio233796.cacheService.getItem(uri);
                                // The cached flag is cleared unless caching is enabled and the
                                // file at the stored path still exists. Example: cached is true
                                // but caching is disabled, so the flag becomes false and modified
                                // is set.
                                if (cacheItem.cached && !(autoDelete && audio233796.isCachedFileAvailable(uri))) {
                                    audio233796.cacheService.putBoolean(uri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is resubmitted for download only when
                                // auto-download is on and the item is downloadable and not a live
                                // source; this branch skips the stale-state check in the else.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        audio233796.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else {
                                    // An entry still marked PLAYING or STREAMING is reset to
                                    // STOPPED when it is not the service's current track, for
                                    // example after the service moved on to another track or
                                    // another playlist.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                        audio233796.cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's state is written from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry as it is. putItem here runs even when the URI had no cache
                            // entry before.
                            if (samePlaylist && sameTrack) {
                                if (audio233796.audioService.isPlaying()) {
                                    if (audio233796.audioService.isStreaming()) {
                                        audio233796.cacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        audio233796.cacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (audio233796.audioService.isPaused()) {
                                    audio233796.cacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    AudioItem audioItem;
                    int size = audio233796.playlist.size();
                    modified = false;
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        audioItem = audio233796.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audio233796.cacheService.contains(uri) && audio233796.cacheService.getItem(uri).cached
                                    && !(autoDelete && audio233796.isCachedFileAvailable(uri))) {
                                audio233796.cacheService.putBoolean(uri, false);
                                modified = true;
                            }
                        }
                        i++;
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                modified = false;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean modified = (Boolean)o;
            if (!isCancelled() && modified && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Player binding. onServiceConnected stores the service, syncs the seek bar and blink state,
     * and reconciles the activity's playlist with the service's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference; the result is used right below without a null check.
            Audio233796.this.audioService = ((AudioService) ((ServiceBinder) iBinder).serviceReference.get());
            Audio233796.this.serviceBound = true;
            Audio233796.this.updateSeekBar();
            Audio233796.isSeekDebugEnabled();
            // A paused player makes the current-time text blink as soon as the screen connects.
            if (Audio233796.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio233796.this.startBlinking();
            }
            if (Audio233796.this.playlist != null && Audio233796.this.audioService != null) {
                Playlist playlist = Audio233796.this.audioService.getPlaylist();
                // If the service holds a non-empty playlist equal to ours, the activity adopts the
                // service's instance so both work on the same object. If the service has no
                // playlist or an empty one, ours is handed to it. A different non-empty playlist
                // in the service is left alone.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio233796.this.playlist.isSamePlaylist(playlist)) {
                        Audio233796.this.playlist = playlist;
                        Audio233796.this.audioService.trackIndex = 0;
                        Audio233796.this.audioService.setAutoPlay(Audio233796.isResumeEnabled());
                        Audio233796.isResumeEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio233796.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio233796.this.audioService.setPlaylist(Audio233796.this.playlist);
                    Audio233796.this.audioService.trackIndex = 0;
                    Audio233796.this.audioService.setAutoPlay(Audio233796.isResumeEnabled());
                }
                Audio233796.isResumeEnabled();
                // A pending refresh starts playback at row 0 once the service is available, then
                // the flag is cleared so it fires only once.
                if (Audio233796.this.refreshPending) {
                    Audio233796.this.playTrack(0);
                    Audio233796.this.refreshPending = false;
                }
            }
            // The indicators are redrawn from the saved modes because the service may have changed
            // the playlist in use.
            Audio233796.this.updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio233796.this.serviceBound = false;
        }
    };
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio233796.isResumeEnabled();
        }
    }
    /**
     * Cache binding. On connect it stores the service and asks it for the cache named
     * "Audio233796_cache.dat"; on disconnect the bound flag and cacheStatusTask are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio233796.this.cacheService = ((AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get());
            Audio233796.this.cacheBound = true;
            Audio233796.this.cacheService.requestCache("Audio233796_cache.dat");
            Audio233796.isResumeEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio233796.this.cacheBound = false;
            Audio233796.this.cacheStatusTask = null;
            Audio233796.isResumeEnabled();
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so events
     * from another playlist never touch this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio233796.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the STATE extra is missing or is not a
                    // PlaybackState name, so the service must always send a valid name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is being prepared: the title comes from the service, the
                        // pause button shows, and progress and time go back to zero.
                        case Preparing:
                            if (Audio233796.this.audioService != null) {
                                Audio233796.this.setTrackTitle(Audio233796.this.audioService.getNowPlayingText());
                            }
                            Audio233796.this.updatePlayPauseButtons(true);
                            Audio233796.this.stopBlinking();
                            if (Audio233796.this.seekBar != null) {
                                Audio233796.this.seekBar.setProgress(0);
                            }
                            Audio233796.this.setCurrentTimeText("0:00");
                            break;
                        // On stop the title is cleared unless it already shows the no_track text,
                        // which is left in place.
                        case Stopped:
                            Audio233796.this.resetSeekBar();
                            Audio233796.this.updatePlayPauseButtons(false);
                            Audio233796.this.stopBlinking();
                            if (Audio233796.this.statusText != null && !Audio233796.this.statusText.equals(Audio233796.this.getString(R.string.no_track))) {
                                Audio233796.this.setTrackTitle("");
                            }
                            break;
                        // updateSeekBar reads the duration and position again and starts the
                        // one-second progress updater.
                        case Playing:
                            Audio233796.isProgressTrackingEnabled();
                            Audio233796.this.updateSeekBar();
                            Audio233796.this.updatePlayPauseButtons(true);
                            Audio233796.this.stopBlinking();
                            break;
                        // Paused playback shows the play button and blinks the current time.
                        case Paused:
                            Audio233796.this.updatePlayPauseButtons(false);
                            Audio233796.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's play state matches
                    // the player. recyclerView is assumed non-null here.
                    RecyclerView.Adapter adapter = Audio233796.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio233796.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        Audio233796.this.seekBar.setProgress(position);
                        Audio233796.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio233796.isSeekDebugEnabled();
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Audio233796.isNowPlayingTextEnabled();
                    String text = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Audio233796.this.getString(R.string.no_track);
                    } else {
                        if (Audio233796.this.audioService != null && Audio233796.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio233796.this.statusText != null && !Audio233796.this.statusText.equals(Audio233796.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    Audio233796.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Audio233796.this.setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; onReceive checks
     * the action and takes no further step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED install the handed-over
     * playlist, NOT_LOADED starts an expansion, and ERROR with an expansion status hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistMatches = true;
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistMatches is false when there is no service or when the service holds a
                // different playlist; a service with no playlist counts as a match. Because a null
                // service gives false, the setPlaylist call below never runs on a null service.
                if (Audio233796.this.audioService == null || (Audio233796.this.audioService.getPlaylist() != null && !Audio233796.this.audioService.getPlaylist().isSamePlaylist(Audio233796.this.playlist))) {
                    playlistMatches = false;
                }
                // The modes are read from preferences before the swap so the loaded playlist takes
                // the user's current modes, not the ones it was saved with.
                Playlist.RepeatMode repeatMode = Audio233796.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio233796.this.getShuffleMode();
                // The manager passes the result through a static slot; a null value means nothing
                // usable arrived and the screen is left unchanged.
                Playlist loadedPlaylist = Audio233796_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio233796.this.playlist = loadedPlaylist;
                    Audio233796.this.playlist.repeatMode = repeatMode;
                    Audio233796.this.playlist.shuffleMode = shuffleMode;
                    // The service's position is carried over to the new copy before the list is
                    // redrawn, so the playing row stays marked.
                    Audio233796.this.mergeServicePlaylist(Audio233796.this.playlist);
                    Audio233796.this.refreshList();
                    Audio233796.this.updateModeIndicators();
                    // After a load the playlist is saved again. The EXPANDED branch does not save
                    // here, since expandPlaylist already asks the manager to save after expanding.
                    Audio233796.this.savePlaylist();
                    if (playlistMatches) {
                        Audio233796.this.audioService.setPlaylist(Audio233796.this.playlist);
                        Audio233796.this.audioService.trackIndex = 0;
                    }
                    Audio233796.isProgressTrackingEnabled();
                    Audio233796.this.updateSeekBar();
                    Audio233796.isSeekDebugEnabled();
                    // The blink is restored for a paused player that is still on this playlist.
                    if (Audio233796.this.audioService != null && Audio233796.this.isPlayingCurrentPlaylist() && Audio233796.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio233796.this.startBlinking();
                    }
                    Audio233796.isResumeEnabled();
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the manager is asked to build one from the
                // resources.
                Audio233796.this.expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio233796.this.audioService == null || (Audio233796.this.audioService.getPlaylist() != null && !Audio233796.this.audioService.getPlaylist().isSamePlaylist(Audio233796.this.playlist))) {
                    playlistMatches = false;
                }
                Playlist.RepeatMode repeatMode = Audio233796.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio233796.this.getShuffleMode();
                Playlist loadedPlaylist = Audio233796_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio233796.this.playlist = loadedPlaylist;
                    Audio233796.this.playlist.repeatMode = repeatMode;
                    Audio233796.this.playlist.shuffleMode = shuffleMode;
                    Audio233796.this.mergeServicePlaylist(Audio233796.this.playlist);
                    Audio233796.this.refreshList();
                    Audio233796.this.updateModeIndicators();
                    if (playlistMatches) {
                        Audio233796.this.audioService.setPlaylist(Audio233796.this.playlist);
                        Audio233796.this.audioService.trackIndex = 0;
                    }
                    Audio233796.isResumeEnabled();
                }
                // The refresh progress is hidden whether or not a playlist arrived, so a failed
                // handoff does not leave it spinning.
                Audio233796.this.hideRefreshAction();
            } else if (!"com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a string that is not a status name; a missing
                // extra is skipped. Only ERROR_EXPANDING changes the screen.
                String string = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (string != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(string);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio233796.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean initialized = true;
    /**
     * Used by isParentReachable to decide whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * The info dialog's content view, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * The info dialog's scroll offset; it is saved and restored with the instance state and
     * applied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows; fillShoutcastInfo sets them and they
     * survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before opening dialog 3,
     * and onPrepareDialog reads it to start the fetch; it is cleared when the result arrives or
     * the fetch is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * These three flags start false, so the ringtone, notification and alarm entries are not added
     * to the row menu and their handlers do nothing unless the flags are changed.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean ringtoneMenuEnabled = false;
    /**
     * True when the playlist comes from the playlist manager rather than being built at once; this
     * picks the load, save and restart paths.
     */
    private boolean playlistExpandable;

    /**
     * The preferences default is SEQUENTIAL, so a readable preferences file always gives a mode;
     * the fallback to the playlist, the service and then SEQUENTIAL is used only when no
     * preferences object is returned. valueOf throws if the stored string is not a ShuffleMode
     * name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (savedMode == null)
        {
            if (playlist != null)
            {
                savedMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the stored default and as the
     * last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (savedMode == null)
        {
            if (playlist != null)
            {
                savedMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                savedMode = audioService.getRepeatMode();
            }
            else
            {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Collapses the refresh action view and drops any pending request, so onCreateOptionsMenu will
     * not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Passed to AppLabel.get to build the fallback share text when no track can be described.
     */
    int shareLabelId = -1;
    private Playlist playlist;
    /**
     * When set, refreshList and onServiceConnected start playback at row 0 and clear it; onCreate
     * sets it to false.
     */
    private boolean refreshPending;
    private CacheConnectionHandle cacheStatusTask;

    /**
     * The adapter is created the first time and only fed the new playlist afterwards, so rows are
     * rebound without replacing the adapter.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233796));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore last scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The row saved by savePlaybackState under "listIndex" is scrolled to, so the list
            // reopens where it was left; 0 is used when nothing was saved.
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays row 0 when the player is stopped, or when it is paused on
            // another playlist; a player paused on this playlist is left alone.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist))
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller reports playing
     * and the service is on this playlist; for example, a service playing another playlist still
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isProgressTrackingEnabled()
    {
        return true;
    }

    /**
     * False when there is no cache service or the URI is null or empty; otherwise it checks
     * whether a file exists at the path the cache service stores for the URI.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getValue(uri)).exists();
    }

    /**
     * The common guard for every control that talks to the player: true only when the service
     * exists and holds the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private TextView currentTimeView;

    /**
     * The view is looked up on first use and kept, so later calls skip findViewById; onStop does
     * not clear this one.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String totalTimeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeString);
        }
    }

    private TextView titleView;

    /**
     * statusText is set even when the view cannot be found, so the title still reaches
     * onSaveInstanceState and the stop and now-playing checks.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(trackTitle);
        }
    }

    /**
     * The playlist is put into the manager's static slot before the SAVE intent is started, so the
     * service finds it when it runs; the intent names "Audio233796_playlist.json".
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(this, Audio233796_PlaylistManager.class);

        intent.setAction("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.action.SAVE");

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233796_playlist.json");

        Audio233796_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * serviceBound is set by onServiceConnected, while bindRequested marks a bindService call
     * still waiting to connect; onStop unbinds when either is set, and onStart skips binding while
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Toggled on each blink tick to swap the time text between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that builds the activity; showShoutcastInfo and
     * onPrepareDialog post dialog work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time text's visibility; ticks before currentTimeView is found do
     * nothing.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio233796.this.currentTimeView != null) {
                if (Audio233796.this.blinkOn) {
                    Audio233796.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio233796.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio233796.this.blinkOn = !Audio233796.this.blinkOn;
            }
        }
    });

    private SeekBar seekBar;
    /**
     * Re-posts itself every 1000 ms only while the service reports playing, so the updates stop on
     * their own after pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio233796.this.audioService != null) {
                if (Audio233796.this.seekBar != null) {
                    int position = Audio233796.this.audioService.getPosition();
                    if (position != -1) {
                        Audio233796.this.seekBar.setProgress(position);
                        Audio233796.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio233796.this.seekBar.setProgress(position);
                        Audio233796.this.setCurrentTimeText("0:00");
                    }
                    if (Audio233796.this.audioService.isPlaying()) {
                        Audio233796.this.seekBar.postDelayed(Audio233796.this.progressUpdater, 1000L);
                    }
                } else {
                    Audio233796.isSeekDebugEnabled();
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on every call. It is enabled only while the service plays
     * this playlist, its max is the track duration, and the progress updater is scheduled while
     * playing. With no track the progress is zeroed.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack and onStop set titleView to null, so the title is fetched from the
                    // service only after those, not on every refresh.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the player only while it is on this playlist, but the time
                // text follows the thumb either way; programmatic changes are ignored through
                // fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio233796.this.audioService != null) {
                            if (Audio233796.this.isPlayingCurrentPlaylist()) {
                                Audio233796.this.audioService.seekTo(progress);
                            }
                            Audio233796.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons are synced to the service's play state every time the seek bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes progress and time without touching the player, as used when the Stopped broadcast
     * arrives.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    /**
     * Stopping also forces the time text visible, so it is not left hidden halfway through a
     * blink. Nothing happens before currentTimeView has been found.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the stored modes, not from the playlist or the service.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A device with no telephony service counts as having a phone; otherwise PHONE_TYPE_NONE marks
     * a device without one. Only ringtones depend on this.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the position is valid, the
     * item is not a live source, and for ringtones a phone exists. Each failure shows its own
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type.
     * Example: TYPE_ALARM on a device without a phone passes, since the phone check applies only
     * to TYPE_RINGTONE.
     */
    private void setAsSound(int position, int type)
    {
        String toast;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            toast = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        toast = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    }
                } else {
                    toast = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                }
            } else {
                toast = getString(R.string.error_no_playlist);
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            toast = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * These two hold a sound request across the permission dialogs, with -1 meaning none.
     * pendingRingtoneType holds the row position that checkStoragePermission and
     * requestWriteSettingsPermission store.
     */
    private int pendingPermissionCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * The row's item is read through the adapter, so recyclerView must already be set up. The
     * service gets this playlist and a play intent carrying the row index; the same intent is used
     * for bindService when no binding exists yet. titleView is cleared so the next updateSeekBar
     * fetches the title again.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (currentItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onTrackClick(int index)
    {
        // A negative index, which is not a row, is ignored.
        if (index >= 0)
        {
            playTrack(index);

            getEventType();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The new mode goes to the service, the local playlist, the indicator and the preferences, in
     * that order. commit() writes synchronously, so getRepeatMode sees the new value at once. A
     * null or empty toast shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * One Toast is reused so quick taps replace its text instead of stacking messages.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Choosing SHUFFLE reorders the local playlist; choosing SEQUENTIAL only sets the mode and
     * reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }

        // The service's copy is shuffled only when its order differs from the local playlist's.
        // When both are the same object, as onServiceConnected can arrange, the order already
        // matches after the local shuffle and no second shuffle happens.
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle;
                if (playlist != null)
                {
                    shuffle = !currentPlaylist.hasSameOrder(playlist);
                }
                else
                {
                    shuffle = true;
                }
                if (shuffle)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * controlsColor comes from the toolbar swatch; primaryColor and accentColor are replaced by
     * applyToolbarTheme and used to tint the controls and indicators.
     */
    private int controlsColor;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * OFF and unknown modes use the plain repeat icon in the accent color; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL uses the accent color, and SHUFFLE recolors the current icon with the primary
     * color without changing the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A primaryColor of -1 means none was given, and the text color of the toolbar_theme attribute
     * is used when that theme resolves. The accent is the theme's secondary text color, or the
     * primary color when there is no theme. Every control and indicator is then tinted, indicators
     * in the accent color and the rest in the primary.
     */
    private void applyToolbarTheme(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        accentColor = this.primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(this.primaryColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }


        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }


        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.primaryColor);
        }

    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles; the other button or a cancel
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int reason, int type)
    {
        pendingPermissionCode = reason;
        pendingRingtoneType = type;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Below Android 6.0 (M) there is no separate write-settings permission, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen, a granted permission continues to the storage check
        // with the stored request; a refusal clears it.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermission(pendingPermissionCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm, as in
        // checkStoragePermission. Example: code 2 granted with pending position 4 calls
        // setAsSound(4, TYPE_NOTIFICATION). Whatever the outcome, the pending request is cleared
        // at the end.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * With storage permission held, the sound is set at once and the pending values are cleared.
     * Otherwise a rationale dialog or a direct permission request is shown, using requestCode as
     * the request code so onRequestPermissionsResult can map it back.
     */
    private void checkStoragePermission(int requestCode, int position)
    {
        pendingPermissionCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio233796.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between a fresh fetch for a live item and an empty result.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    boolean showingTrackInfo;
    /**
     * Read and written from more than one thread, hence volatile; it is kept in the saved state
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Each entry's group id names the action and its item id is the row index, which
     * onContextItemSelected reads back. The track-info entry is added only when the row has an
     * item, and the sound entries only when their flags are set.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static boolean isSeekDebugEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isResumeEnabled()
    {
        return false;
    }

    private String statusText;

    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A normal color other than -1 paints the player controls' background; the dark color goes to
     * applyToolbarTheme, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int normalColor, int darkColor)
    {
        if (normalColor != -1) {
            controlsColor = normalColor;
            LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarTheme(darkColor);
    }

    private static String getEventType()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio233796_activity_title);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores the saved state, then gets a playlist: through the
     * manager when it is expandable, built at once from resources otherwise, or by waiting on an
     * expansion already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233796_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up later.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is assumed present; playTrack, the receivers and onClick dereference
        // it without checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info is showing or being fetched
        boolean playlistLoadTriggered = false;
        // Restores the info dialog's state and the refresh flags. playlistLoadTriggered is true
        // when the info dialog was showing or a fetch was pending.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            playlistLoadTriggered = pendingInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When no expansion is running: an expandable playlist is loaded through the manager, and
        // any other playlist is built right here from the four resource arrays and shown at once.
        if (!Audio233796_PlaylistManager.isExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233796_track_types, R.array.Audio233796_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist up to one day old (86,400,000 ms) is accepted, but with track
                // info involved the age limit is 0.
                long maxAge = (showingTrackInfo || playlistLoadTriggered) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233796/playlist_715704_674155_233796";
                expander = expander.withResources(this, R.array.Audio233796_track_files,
                        R.array.Audio233796_track_titles,
                        R.array.Audio233796_track_descriptions,
                        R.array.Audio233796_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // An expansion is already running; expandability is worked out again only on a fresh
            // start, since saved state already holds it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233796_track_types, R.array.Audio233796_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh progress is shown while the manager is still loading or expanding.
            if (Audio233796_PlaylistManager.isLoadingOrExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // The theme's default colors are applied until onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Binds the player with a START intent unless a binding exists or is pending, registers each
     * of the three receivers only if it is not registered yet, and refreshes the seek bar. onStop
     * reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioPlayerService
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the player and unregisters the receivers, so no broadcast reaches a
     * stopped screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio233796_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink timer.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }
    }

    /**
     * Writes every key that onCreate reads back. The scroll offset is written only while the info
     * dialog shows and its view exists; otherwise onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable playlist the manager's stored status picks the next step: EXPANDED
        // starts another expansion and SAVED reloads a playlist up to one day old. Other statuses
        // do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio233796_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position and playback state whenever the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts playback at the playlist's
                // current index, or at 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventType();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service while it plays this playlist; otherwise
                // only the local cursor moves and the rows are redrawn. Without a playlist a toast
                // is shown.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
                // below cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Dispatches row-menu choices by group id. Sound entries pass through the write-settings and
     * storage checks, share builds text, 6 opens the info fetch, and 11 to 19 download, cancel,
     * play, pause, stop, rewind or delete a row's audio. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        // The item id is the row position set in onCreateTrackContextMenu. -1 marks an item that did not
        // come from a row menu.
        int position = item.getItemId();

        if (position == -1)
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            handled = true;

            switch (item.getGroupId())
            {
                case 1:
                    // Write-settings is checked before storage, so the storage request runs only
                    // after any settings round trip.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // An item with neither title nor URI gives empty text, and the app
                                // label is used in its place.
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null)
                        {
                            infoItem.source.isLive();

                            // pendingInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            pendingInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Downloads start only for downloadable, non-live items. With the cache
                        // service bound the call is direct; otherwise a DOWNLOAD intent starts the
                        // service. Group 11 asks for autoplay and group 12 does not.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getEventType();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventType();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventType();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the service's current track in this
                    // playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinding the current track seeks the player to 0 and stores 0 for its URI; for
                // any other row only the stored value is reset, and only when the cache service is
                // bound. Rows are redrawn when either happens.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.putInt(playlist.getUri(position), 0);
                                updated = true;
                            }
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes straight to the bound cache service or, without one, through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is shown as an action when sharing is enabled. The refresh item is kept only
     * when needRefreshAction is set, and a progress request that came before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stores the first fully visible row, with 0 when none is, plus the playlist's playback state
     * name and current index, in the activity's own preferences and not in the named mode file.
     * Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Carries the player's position over to a newly loaded copy of the same playlist.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Callers assign the new playlist to the playlist field first, so this compares
                // the service's playlist with the new one. When they match, only the playback
                // state is copied over.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service busy with a different playlist keeps it, and the new playlist is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the new playlist is searched for that item, then for its
                    // URI, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new playlist shows the same play,
                // pause or stop status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * A playlist built with the storage key and modes, but without resources, is put into the
     * manager's slot first. The EXPAND intent then carries the four resource-array ids, the file
     * name and a save-after flag. The refresh progress shows until the EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233796_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233796/playlist_715704_674155_233796";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio233796_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233796_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233796_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233796_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233796_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233796_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver handles
     * each.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233796.PlaylistManager.action.LOAD", null, this, Audio233796_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233796_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked entries in the shuffle and repeat submenus follow the stored modes each time
        // the menu opens.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                int menuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(menuId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Share text precedence: the service's now-playing text, unless it is empty or
            // no_track, plus the URL when the item shows it; else the description of the local
            // current item; else the app label.
            case R.id.share:
            {
                String statusText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (statusText.length() > 0)
                        {
                            statusText = statusText + " ";
                        }
                        statusText = statusText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    statusText = describeTrack(playlist.getCurrentItem());
                }
                if (statusText.length() == 0)
                {
                    statusText = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventType();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries return false so the superclass also sees the selection; the
            // repeat entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 shows track info; its OK button and cancel both clear showingTrackInfo so
            // it is not reopened after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Audio233796.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface arg0) {
                            Audio233796.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            // Dialog 3 is the fetch progress. Cancelling it stops the task, clears the pending
            // item and removes the dialog, so it is rebuilt fresh next time.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (Audio233796.this.infoTask != null) {
                            Audio233796.this.infoTask.cancel(true);
                            Audio233796.this.infoTask = null;
                            Audio233796.this.pendingInfoItem = null;
                            Audio233796.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }


        return dialog;
    }

    private void fillShoutcastInfo(AudioItem item, TrackResult trackInfo)
    {
        // Info is used only when it is not null and not the same object as TrackResult.empty().
        // With a song title, the item title and the song title are joined by two line separators;
        // for example "Radio" and "Tune" give "Radio", an empty line, then "Tune".
        if (trackInfo != null && trackInfo != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder result = new StringBuilder();
            result.append(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            result.append(separator);
            result.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            result.append(separator);
            result.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            result.append(separator);
            result.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            result.append(separator);
            result.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            // The status and listener block is kept only for live sources; other items get an
            // empty block, which onPrepareDialog hides.
            trackInfoShoutcast = !item.source.isLive() ? "" : result.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // A remote file's tags; a stream has none, so these sections are hidden for stream info.
        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        trackInfoYear = trackInfo != null ? trackInfo.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * The task references are cleared at once. The dialog work is posted to the activity's handler
     * so it runs on the main thread. A failed fetch (null info) only removes dialog 3 and shows a
     * toast.
     */
    void showShoutcastInfo(final AudioItem item, final TrackResult trackInfo) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            // With a result, the progress dialog is removed before the fields are filled and the
            // info dialog opens at the top.
            handler.post(trackInfo == null ? new Audio233796TrackInfoErrorTask(this) : new Runnable() {
                @Override
                public final void run() {
                    Audio233796.this.removeDialog(3);
                    Audio233796.this.fillShoutcastInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio233796.this.showDialog(2);
                    Audio233796.this.isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are hidden together when its field is empty and
        // shown together otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // With no description the method returns here, so the saved scroll offset is
                    // not reapplied.
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // earlier would have no content height to move within.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Audio233796.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the pending item. A live item with a URL other than lastBadHtml
            // uses MetadataFetchTask, and a repeated one gets an empty result at once. An asset
            // uses MetadataTask on its file descriptor, and anything else uses StreamInfoTask.
            // Each result reaches showShoutcastInfo.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio233796TrackLoadCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showShoutcastInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackResult result) {
                            Audio233796.this.showShoutcastInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(new Audio233796TrackInfoCallback(this, item));
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when non-empty, is put before the asset name.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the title
                            // and description are shown by Audio233796ShowTrackInfoTask.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio233796ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item the dialog is removed through a posted runnable, so the
                // removal runs after onPrepareDialog has returned.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio233796.this.removeDialog(3);
                    }
                });
            }
        }
    }
}
