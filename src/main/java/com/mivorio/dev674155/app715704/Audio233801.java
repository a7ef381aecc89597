/*
 * Runs the screen for one audio playlist. It builds or loads the playlist, shows it in a
 * RecyclerView, and passes play, pause, stop, skip and seek requests to a bound AudioService,
 * whose broadcasts then update the title, seek bar, blinking time and play/pause buttons. Loading,
 * expanding and saving go through Audio233801_PlaylistManager, which hands the playlist over
 * through a static holder and reports back with broadcasts that PlaylistManagerReceiver handles.
 * onStart binds the service and registers the receivers, and onStop undoes both, so service-driven
 * UI updates arrive only between the two calls. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the local and the service playlist.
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

public class Audio233801 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    static private boolean       firstRun = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it, with this activity and
     * the "material" key, whether up-navigation has somewhere to go.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * Window color from the toolbar swatch, set in onToolbarSwatchReady and painted behind the
     * music controls bar.
     */
    private int            toolbarColor;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View           trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog. It is saved across recreation
     * so the dialog reopens at the same place, and it is reset to 0 whenever fresh info is shown.
     */
    int                    trackInfoScrollY;
    /**
     * Texts for the sections of the track info dialog, filled by fillTrackInfo and kept in the
     * saved state. A null or empty value hides the heading, divider line and text of its section.
     */
    String                 trackInfoTitle;
    String                 trackInfoAlbum;
    String                 trackInfoArtist;
    String                 trackInfoYear;
    String                 trackInfoShoutcast;
    String                 trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (3) is up. It is saved so a
     * recreated activity knows a lookup was under way, and cleared when the lookup ends or is
     * cancelled.
     */
    AudioItem              trackInfoItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask          trackInfoTask;
    /**
     * Uri compared by isDifferentFromLastHtml: a live track with this uri is shown with empty
     * stream info instead of a new status lookup. It is kept in the saved state.
     */
    volatile String        lastBadHtml;
    /**
     * Last text passed to setTrackTitleText, stored even when the view is missing so it can be
     * restored after recreation. Stop handling compares it with the no_track string.
     */
    private String         statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType     playerType = PlayerType.STREAM;

    /**
     * True when the track resources need expanding through the playlist manager. The playlist is
     * then loaded, saved and refreshed through the manager; otherwise onCreate builds it straight
     * from the resource arrays.
     */
    private boolean        playlistExpandable;
    /**
     * When set, the next playlist refresh or service connection starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean        pendingPlaylistRefresh;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean        configRetained;

    /**
     * Created in onCreate. Its adapter is a PlaylistAdapter over playlist, and the layout
     * manager's positions are what savePlaylistPosition stores and refreshPlaylistView scrolls
     * back to.
     */
    protected RecyclerView       recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu; null before the menu is built or when the menu has no
     * refresh item. The spinner is its expanded action view.
     */
    private MenuItem       refreshItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner once refreshItem is found.
     */
    private boolean        progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean        needRefreshAction;
    /**
     * Passed to AppLabel.get to name the app in share text when a track gives no text of its own.
     */
    int                    shareSourceId = -1;

    /**
     * One Toast is reused by showToast, so repeated messages update one toast rather than creating
     * a new one each time.
     */
    private Toast          toast = null;
    /**
     * Tint for the control icons and texts, replaced by applyThemeColors. Shuffle and repeat icons
     * use themeColor when their mode is on and accentColor when it is off.
     */
    private int            themeColor = 0xdfffffff;
    private int            accentColor = 0xdfffffff;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask  cacheSyncTask;

    /**
     * The playlist this screen shows. After a service connection it may be the very object the
     * service plays, so index and state changes made by playback show up in the list.
     */
    private Playlist       playlist;
    /**
     * serviceBound is set by the connection callback. serviceStartRequested marks a bind already
     * issued, so onStart and playTrackAt don't bind twice, and tells onStop that an unbind is due
     * even before the connection arrives.
     */
    private boolean        serviceBound = false;
    private boolean        serviceStartRequested = false;
    private CacheStore     cacheBinding;
    private boolean        cacheServiceBound;

    /**
     * Service instance taken from the binder; null until the first connection and cleared in
     * onDestroy. Most controls do nothing while it is null.
     */
    private AudioService   audioService;
    /**
     * Cache service, set only through cacheConnection. While it is null, the download and delete
     * menu actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService
                           audioCacheService;
    private ImageButton    playButton;
    private ImageButton    pauseButton;
    private SeekBar        seekBar;
    private TextView       currentTimeView;
    private TextView       totalTimeView;
    private TextView       titleView;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound action
     * that waits for a permission answer; both are -1 when nothing waits. The type doubles as the
     * permission request code.
     */
    private int            pendingRequestCode = -1;
    private int            pendingTrackIndex = -1;
    /**
     * Which track context menu entries are offered and acted on. Only share starts enabled, and
     * none of these flags is assigned again in this class.
     */
    private boolean        ringtoneMenuEnabled = false;
    private boolean        notificationMenuEnabled = false;
    private boolean        alarmMenuEnabled = false;
    private boolean        shareMenuEnabled = true;
    private boolean        shareOptionVisible = true;
    /**
     * True while the track info dialog is open. It is saved, so a recreated activity knows to show
     * the dialog again.
     */
    boolean                showingTrackInfo;
    /**
     * blinkOn holds the visibility the next tick applies to the elapsed time view. The timer is
     * started in the preparing, playing and stopped states and stopped on pause.
     */
    private boolean        blinkOn = false;
    private BlinkTimer     blinkTimer = new BlinkTimer(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Ticks that come before the time view has been
                                                        // found change nothing.
                                                        if (currentTimeView != null) {
                                                            if (blinkOn)
                                                                currentTimeView.setVisibility(View.VISIBLE);
                                                            else
                                                                currentTimeView.setVisibility(View.INVISIBLE);
                                                            blinkOn = !blinkOn;
                                                        }
                                                    }
                                                }
                                        );
    /**
     * Created along with the activity, so runnables posted to it run on the main thread;
     * showTrackInfo and the lookup paths post their UI work here.
     */
    private final Handler  handler = new Handler();
    /**
     * Updates the seek bar and the elapsed time once, then posts itself again after 1000 ms only
     * while the service reports playing, so the loop ends by itself once playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable       progressRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (audioService != null) {
                                                if (seekBar != null) {
                                                    final int pos = audioService.getPosition();
                                                    if (pos != -1) {
                                                        seekBar.setProgress(pos);
                                                        setCurrentTimeText(TimeFormatter.format(pos));
                                                    } else {
                                                        seekBar.setProgress(pos);
                                                        setCurrentTimeText("0:00");
                                                    }
                                                    if (audioService.isPlaying()) {
                                                        seekBar.postDelayed(progressRunnable, 1000L);
                                                    }
                                                }
                                            }
                                        }
                                   };
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int            displayRotation = -1;

    /**
     * On connect, takes the service from the binder and reconciles playlists. An empty service
     * playlist receives this one. A service playlist that is the same playlist replaces the local
     * copy, so both share one object. In both cases the service index goes to 0 and autoplay is
     * turned off.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
                                                        @Override
                                                        public void onServiceConnected(ComponentName className, IBinder service) {
                                                            // The cast assumes the binder is this app's
                                                            // ServiceBinder, so the service must run in the same
                                                            // process. Its reference is taken from serviceReference.
                                                            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                                                            // Set before updateSeekBar so the seek bar setup
                                                            // sees a live service.
                                                            serviceBound = true;
                                                            updateSeekBar();
                                                            // A paused service keeps the elapsed time from
                                                            // blinking.
                                                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                                                if (blinkTimer != null)
                                                                    blinkTimer.stop();
                                                            }
                                                            if (playlist != null && audioService != null) {
                                                                Playlist audioPlaylist = audioService.getPlaylist();
                                                                // The service adopts this playlist without starting
                                                                // playback.
                                                                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                                                                    audioService.setPlaylist(playlist);
                                                                    audioService.trackIndex = 0;
                                                                    audioService.setAutoPlay(false);
                                                                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                                                                    // From here on this screen works on the service's
                                                                    // own object, and the adapter is switched to it, so
                                                                    // the rows follow playback changes.
                                                                    playlist = audioPlaylist;
                                                                    audioService.trackIndex = 0;
                                                                    audioService.setAutoPlay(false);
                                                                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                                                    if (adapter != null)
                                                                        adapter.setPlaylist(audioPlaylist);
                                                                }
                                                                // A refresh asked for before the service was ready
                                                                // starts track 0 now that it is.
                                                                if (pendingPlaylistRefresh) {
                                                                    playTrackAt(0);
                                                                    pendingPlaylistRefresh = false;
                                                                }
                                                            }
                                                            // Icons follow the stored modes, not the service's,
                                                            // so they match what loadShuffleMode and
                                                            // loadRepeatMode report.
                                                            updateShuffleIcon(loadShuffleMode());
                                                            updateRepeatIcon(loadRepeatMode());
                                                        }

                                                        @Override
                                                        public void onServiceDisconnected(ComponentName className) {
                                                            // Only the flag is cleared; audioService keeps the
                                                            // last instance until onDestroy.
                                                            serviceBound = false;
                                                        }
                                                    };

    /**
     * Takes the cache service from its binder and at once asks it for this screen's own cache
     * file, so records for these tracks are available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
                                                    @Override
                                                    public void onServiceConnected(ComponentName componentName, IBinder binder) {
                                                        ServiceBinder sb = (ServiceBinder)binder;
                                                        audioCacheService = (AudioCacheService)sb.serviceReference.get();
                                                        cacheServiceBound = true;
                                                        audioCacheService.requestCache("Audio233801_cache.dat");
                                                    }

                                                    @Override
                                                    public void onServiceDisconnected(ComponentName componentName) {
                                                        cacheServiceBound = false;
                                                        // cacheBinding goes back to null along with the
                                                        // flag.
                                                        cacheBinding = null;
                                                    }
                                                };

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirrors playback broadcasts in the controls. Every broadcast is ignored while the service
     * plays some other playlist, so this screen's controls follow only its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if (!isPlayingThisPlaylist())
                return;
            // The state extra must be the name of an AudioService.PlaybackState constant; valueOf
            // throws when it is missing or unknown.
            if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                String state = i.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                i.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the new title, resets the bar and time to 0:00, shows pause, and
                // starts the blink until playback begins.
                case Preparing:
                    if (audioService != null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    updatePlayPauseVisibility(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // updateSeekBar sets the duration, restarts the once-a-second refresh and installs
                // the seek listener. The time is made visible at once, since a blink tick may have
                // hidden it.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseVisibility(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Pause swaps the pause button back to play and stops the blink timer.
                case Paused:
                    updatePlayPauseVisibility(false);
                    if (blinkTimer != null)
                        blinkTimer.stop();
                    break;
                case Stopped:
                    // onStop clears seekBar, so it is looked up again here.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseVisibility(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared unless it already reads no_track; a null title is left
                    // alone.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText("");
                    break;
                }

                // Every row is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar and time to 0.
                    final int seekPos = i.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = i.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title isn't already no_track; for example, a stopped service
                // announcing "Song" leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                // Only a present message replaces the title; without one the title stays as it
                // was.
                String errorMessage = i.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Takes playlists delivered by the playlist manager. LOADED and EXPANDED both fetch the
     * playlist from the manager's static holder, apply the stored modes, hand it to the service
     * and redraw the list. LOADED then saves it back and settles the blink state, while EXPANDED
     * stops the spinner. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced. A service with no
                // playlist counts as the same, so it receives the new one as well.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The result travels through the manager's static holder, not through the intent.
                final Playlist loadedPlaylist = Audio233801_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and playback state over to the new
                    // object and hands it to the service before the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();
                    // A service already on this playlist gets the new object, with its index reset
                    // to 0.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A paused playback of this playlist keeps the time steady instead of
                    // blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
            }
            else if ("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from its file is rebuilt by expanding the
                // track resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio233801_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when the holder returned no playlist.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = i.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status that isn't a PlaylistStatus name. Statuses other
                    // than ERROR_EXPANDING leave the screen unchanged.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each track's cache record in line with the files on disk and
     * with current playback. It reads and writes through owner's fields, so owner must be set
     * before execute. It returns whether any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio233801 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshNeeded = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Read once, so the whole pass works under one setting.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays some other playlist, playingItem is an empty item and
                    // no track here counts as playing.
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        // Cache records are keyed by the track uri.
                        final String cacheKey = item.uri;
                        boolean playing = item.isSameTrack(playingItem);
                        if (owner.audioCacheService.contains(cacheKey)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(cacheKey);
                            // A record marked cached loses the mark when caching is off or its
                            // file is gone. With keepCached false, every cached mark in the
                            // playlist is cleared.
                            if (cacheItem.cached && !(keepCached && owner.isCachedFileAvailable(cacheKey))) {
                                owner.audioCacheService.putBoolean(cacheKey, false);
                                refreshNeeded = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, queued tracks that are downloadable and not
                            // live are started with the same arguments the Download menu item
                            // uses.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    owner.audioCacheService.downloadAudio(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A record still marked playing or streaming is set to stopped
                                // unless it belongs to the track this playlist is playing right
                                // now.
                                if (!playingPlaylist || !playing) {
                                    owner.audioCacheService.putItem(cacheKey, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                        // The playing track's record is then set from the service: streaming or
                        // playing while it plays, paused while paused. A stopped service leaves
                        // the record as it is. This runs even when the track had no record before.
                        if (playingPlaylist && playing) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.putItem(cacheKey, CacheItem.CacheState.STREAMING);
                                    refreshNeeded = true;
                                } else {
                                    owner.audioCacheService.putItem(cacheKey, CacheItem.CacheState.PLAYING);
                                    refreshNeeded = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.putItem(cacheKey, CacheItem.CacheState.PAUSED);
                                refreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached marks are checked against the files.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String cacheKey = item.uri;
                        if (owner.audioCacheService.contains(cacheKey)
                                && owner.audioCacheService.getItem(cacheKey).cached
                                && !(keepCached && owner.isCachedFileAvailable(cacheKey))) {
                            owner.audioCacheService.putBoolean(cacheKey, false);
                            refreshNeeded = true;
                        }
                    }
                }
            }

            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw happens only when the task wasn't cancelled and some record changed; the
            // list view must still exist.
            Boolean refreshNeeded = (Boolean)result;
            if (!isCancelled()) {
                if (refreshNeeded) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The conditions assign text as they test it: the title first, then the uri. Example: title
     * "Song", artist "A", year "1999" gives "Song (A, 1999)"; a stream adds " " and its uri. No
     * title falls back to the uri. A non-empty result is wrapped in the listening_to string;
     * nothing at all gives "".
     */
    private String buildListeningText(final AudioItem item) {
        String text = "";
        if (item != null && (text = item.title) != null && text.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            // Present parts are joined with ", " in the order artist, album, year. For example,
            // album "B" and year "2001" with no artist give "Title (B, 2001)".
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum)
                        text += ", " + album;
                    if (hasYear)
                        text += ", " + year;
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear)
                        text += ", " + year;
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.showsUrl())
                text += text.length() > 0 ? (" " + item.uri) : item.uri;
        } else if (item != null && (text = item.uri) != null && text.length() > 0) {
            text = item.uri;
        } else {
            text = "";
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The file is written only with external storage write permission. The type and track are
     * parked in the pending fields because the permission answer comes later through
     * onRequestPermissionsResult, with the type as request code. When the permission is already
     * held, the type maps 1 to ringtone, 2 to notification and 3 to alarm, and the pending fields
     * are cleared at once.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the user first sees a dialog. OK sends the request with
                // the parked type; Cancel or dismissal drops the parked action.
                showPermissionDialog(    getString(R.string.file_save_permission_request),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        ActivityCompat.requestPermissions(Audio233801.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            pendingRequestCode);
                                                        break; // Positive button
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        pendingRequestCode = -1;
                                                        pendingTrackIndex = -1;
                                                        break; // Negative Button
                                                    default:
                                                        pendingRequestCode = -1;
                                                        pendingTrackIndex = -1;
                                                        break;
                                                    }
                                                }
                                            },
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialogInterface) {
                                                    pendingRequestCode = -1;
                                                    pendingTrackIndex = -1;
                                                }
                                            }
                                       );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
            }
        } else {
            // Only types 1 to 3 do anything; any other type just clears the pending fields.
            switch (ringtoneType) {
            case 1:
                setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's playlist file. The caller passes the age
     * limit in milliseconds: one day from onRestart, and from onCreate one day, or 0 while track
     * info is being restored. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.action.LOAD", null, this, Audio233801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",          "Audio233801_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Copies the stream status (live streams only) and a remote file's tags into the fields shown
    // by the track info dialog
    private void fillTrackInfo(AudioItem item, TrackResult trackinfo) {
        if (trackinfo != null && trackinfo != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is placed under the track title after a blank line. For
            // example, "Station" with song "Hit" gives "Station", two line breaks, then "Hit".
            if (trackinfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + trackinfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Non-live tracks get no status text. Live ones list online state, current and unique
            // listeners, peak, maximum and bitrate, one item per line.
            trackInfoShoutcast = !item.source.isLive() ? "" : new StringBuilder()
                    .append(trackinfo.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackinfo.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackinfo.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackinfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year come from the lookup result in both branches; the description
        // comes from the track itself.
        trackInfoArtist = trackinfo.artist;
        trackInfoAlbum = trackinfo.album;
        trackInfoYear = trackinfo.year;
        trackInfoDescription = item.description;
    }

    /**
     * Takes a lookup result and clears the running-lookup fields. The UI work is posted through
     * handler so it runs on the main thread. A result replaces the progress dialog (3) with the
     * info dialog (2), filled and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackinfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // A failed lookup (null) only removes the progress dialog and toasts.
            handler.post(trackinfo == null ? new Audio233801TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackinfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    // Steps of the track info helpers (TrackInfoCallback, ShowTrackInfoRunnable): the lookup has ended, and the dialog opens at
    // the top.
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * without a button goes to onCancel.
     */
    private void showPermissionDialog(final String prompt, final DialogInterface.OnClickListener onChoice, final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
                                            .setPositiveButton(android.R.string.ok, onChoice)
                                            .setNegativeButton(android.R.string.cancel, onChoice)
                                            .setOnCancelListener(onCancel)
                                            .create()
                                            .show();
    }

    /**
     * Parks the action the same way as setRingtoneWithPermission. On OK it opens the system
     * settings screen for this package with request code 50, and onActivityResult resumes the
     * action if writing is then allowed.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        // Asks the user to allow this app to modify the system settings.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(    getString(R.string.write_settings_permission_request),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                                // The package uri makes the settings screen open for
                                                // this app.
                                                intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                                                startActivityForResult(intent, 50);
                                                break; // Positive button
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                                break; // Negative Button
                                            default:
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                        }
                                    }
                               );
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist, otherwise play. Both buttons are looked up on first use and then
     * cached.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is bound, the uri is non-empty and the file path stored
        // for that uri exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getValue(uri)).exists();
    }

    private boolean isDifferentFromLastHtml(final String html) {
        // False for null and for the uri remembered in lastBadHtml; true for any other uri.
        return (html != null && !html.equals(lastBadHtml));
    }

    // Keeps the service's current track when it is already playing the newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // A service playlist that isn't this screen's current object is examined further.
                // If it isn't the same playlist at all, the method returns and the service is left
                // untouched.
                if (!audioPlaylist.matches((Object)playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise that item is looked up in the new playlist, first as
                    // an item and then by uri; a track that moved from row 3 to row 5 gives 5.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied, so the list shows what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, which then gets the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void applyThemeColors(int bodyColor) {
        // -1 means no body color was given. The toolbar theme's text color is then used, if the
        // theme attribute resolves; if it doesn't, the previous themeColor stays.
        if (bodyColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, resId);
                themeColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        } else {
            themeColor = bodyColor;
        }
        // accentColor is a secondary text color derived from the toolbar theme and themeColor, or
        // themeColor itself when the attribute is absent.
        accentColor = themeColor;
        final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            final Context toolbarTheme = ThemeUtils.getThemedContext(this, resId);
            accentColor = ThemeUtils.getSecondaryTextColor(toolbarTheme, themeColor);
        }
        // Play, pause, skip, title and time views take themeColor; the shuffle and repeat
        // indicators take accentColor until their update methods retint them.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        play = (ImageView)findViewById(R.id.pause);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(themeColor);
        title = (TextView)findViewById(R.id.time_current);
        if (title != null)
            title.setTextColor(themeColor);
        ImageView stop = (ImageView)findViewById(R.id.prev);
        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        stop = (ImageView)findViewById(R.id.next);
        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        shuffle = (ImageView)findViewById(R.id.indicator_repeat);
        if (shuffle != null)
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        title = (TextView)findViewById(R.id.time_total);
        if (title != null)
            title.setTextColor(themeColor);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid track, a non-live source
     * and, for ringtones, phone capability, and shows a toast for the first that fails. The sound
     * itself is set by SetRingtoneService, given the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setMediaAsSound(final int trackIndex, final int ringtoneType) {
        boolean mountedForContent = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mountedForContent = true;
        }
        if (!mountedForContent) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = null;
        if (this.playlist != null) {
            playlist = this.playlist;
        }
        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Starts playback of the given track of this playlist in the audio service.
     */
    private void playTrackAt(int trackIndex) {
        // The current index is set on the playlist before the playlist is handed to the service.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        // Nothing plays when the adapter has no item at that index or no service is connected; the
        // playlist's index has still moved.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            // The play intent goes to the service's own class and carries the index. startService
            // keeps the service running beyond this activity's binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar look the view up again and fill it
            // with the service's now-playing text.
            titleView = null;
            // If the service isn't bound yet, binding with the same intent delivers the
            // connection, and the seek bar is set up there.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String analyticsEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display names. Any other value throws, so
        // callers must pass one of the three.
        String str = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            str = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            str = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            str = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return str;
    }

    private void setTrackTitleText(String titleText) {
        // Stored before the view lookup, so the text is kept even while the view isn't there.
        statusText = titleText;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void expandPlaylist() {
        // A skeleton playlist carrying the storage key, the stored modes and the owner class goes
        // into the manager's static holder. The intent names the resource arrays to expand it
        // from, and the manager saves the result and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233801_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233801/playlist_715704_674155_233801";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio233801_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID",          R.array.Audio233801_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID",         R.array.Audio233801_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",   R.array.Audio233801_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",    R.array.Audio233801_track_types);

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",              "Audio233801_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
        startService(intent);
        // The spinner runs until one of those broadcasts stops it.
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // The adapter is created the first time and afterwards only gets the new playlist. The
        // list then scrolls to the row stored by savePlaylistPosition, 0 when none was stored.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233801));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            // A pending refresh starts track 0 when the service is stopped, or paused on some
            // other playlist. The flag is cleared either way, but only once both a playlist and a
            // service are there.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    private boolean canWriteSystemSettings() {
        // Below API 23 there is no runtime grant for system settings, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only PHONE_TYPE_NONE rules a device out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshSpinner() {
        if (refreshItem != null) {
            // The spinner is the refresh item's expanded action view.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            // the menu isn't ready yet, start the spinner once it is
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Also dropped here, so a menu built later doesn't restart the spinner.
        progressWhenReady = false;
    }

    private void updateSeekBar() {
        // Looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only while the service plays this playlist; otherwise it is disabled
            // and left as it was.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when titleView was cleared, as playTrackAt and
                    // onStop do.
                    if (titleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress refresh while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only while it plays this
                        // playlist, but the time text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Buttons follow the service's playing flag.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio233801_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Asks the shared helper, with the "material" key, whether up-navigation has a parent screen
     * to reach.
     */
    @Override
    protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen. If writing is now allowed, the
        // parked action resumes through setRingtoneWithPermission, which may still ask for storage
        // permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // Context items carry the track index as their id and the action as their group, as set in
        // onCreateTrackContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            handled = super.onContextItemSelected(item);
        else {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // Setting a sound needs the system settings grant first and the storage
                    // permission after that; a missing grant is asked for before anything is
                    // written.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4: // share
                    // Shares the track's listening text, or the app label when the track has
                    // neither a title nor a uri.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String listeningText = this.buildListeningText(shareItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppLabel.get(this, shareSourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            // Showing dialog 3 makes onPrepareDialog start the lookup for
                            // trackInfoItem.
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live tracks can be fetched. With the cache
                        // service bound the call goes directly; otherwise an intent starts it with
                        // the uri and AUTOPLAY true.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null)
                                audioCacheService.downloadAudio(trackItem.uri, false, true);
                            else {
                                intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Same as download and play, with AUTOPLAY false.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null)
                                audioCacheService.downloadAudio(trackItem.uri, false, false);
                            else {
                                intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // stop download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14: // play
                    // Play and resume both restart the track through playTrackAt.
                    playTrackAt(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // resume
                    playTrackAt(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Only the current track of this playlist, while the service plays it, can be
                    // paused from its row.
                    if (audioService != null && playlist != null) {
                        final boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    // Like pause, only the current track of this playlist while the service plays
                    // it can be stopped from its row.
                    if (audioService != null && playlist != null) {
                        final boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: {// reset position
                    if (audioService != null && playlist != null) {
                        final boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean refresh = false;
                        // The stored position of the track is set to 0 in the cache. The current
                        // track playing in the service is also seeked to 0, and that path redraws
                        // the list even without the cache service.
                        if (playingSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: // discard
                    // Removes the track's cached audio, through the bound service or else through
                    // a DELETE intent carrying the uri.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(trackItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores the dialog and title state, then obtains the playlist: it
        // waits for the manager when the manager is busy, asks it to load an expandable playlist,
        // or builds a plain one from resources at once. Theme colors are applied last.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233801_activity_title);

        boolean show_track_info = false;

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton stop = (ImageButton)findViewById(R.id.prev);
        if (stop != null)
            stop.setOnClickListener(this);
        stop = (ImageButton)findViewById(R.id.next);
        if (stop != null)
            stop.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        shuffle = (ImageButton)findViewById(R.id.indicator_repeat);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null)
        {
            // These keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress also counts as showing track info, so the file is then loaded
            // with an age limit of 0.
            show_track_info = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;
        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // nothing is loaded here. Only a fresh start works out whether the playlist is expandable,
        // and the spinner resumes if an expansion runs.
        if (Audio233801_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio233801_track_types, R.array.Audio233801_track_files);
            if (Audio233801_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233801_track_types, R.array.Audio233801_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;    // expect to have a playlist to refresh
                loadPlaylist(!showingTrackInfo && !show_track_info ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233801/playlist_715704_674155_233801";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio233801_track_files,
                                                                                            R.array.Audio233801_track_titles,
                                                                                            R.array.Audio233801_track_descriptions,
                                                                                            R.array.Audio233801_track_types
                                                                                      );
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Read once here; displayRotation stays -1 when there is no display.
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
        switch (id) {
        case 2: // track info
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                             .setCancelable(true)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         showingTrackInfo = false;
                                     }
                                 }
                              )
                             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface dialog) {
                                         showingTrackInfo = false;
                                     }
                                 }
                              )
                             .create();
            break;
        case 3: { // getting track info
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes dialog 3, so it is built fresh the next
            // time.
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
            }
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either forced into the toolbar as an icon or removed.
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Refresh stays only when needRefreshAction is set, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the running lookup and stops the blink timer. audioService is dropped here,
        // while the binding itself ends in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
        case R.id.share:
            String listeningText = "";
            // With a track in the service, the share text is its now-playing text plus the uri
            // when the track shows one. Otherwise it is the current playlist item's text, and
            // failing both it names the app.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    listeningText = getString(R.string.listening_to, nowPlaying);

                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.showsUrl()) {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += trackItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    listeningText = buildListeningText(playlist.getCurrentItem());
            }
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppLabel.get(this, shareSourceId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(intent);
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.refresh:
            // The scroll row is saved first, so refreshPlaylistView can return to it after the
            // expansion.
            savePlaylistPosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Shuffle choices return false even though they are handled, so the superclass sees
            // them too; repeat choices do so only when there is no playlist.
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()    {
        super.onPause();

        // Stores the scroll row, playback state and current index on every pause.
        savePlaylistPosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For id 2, the title falls back to track_has_no_title. Artist, album, year, stream status
        // and description each show heading, line and text only when their text is non-empty.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView infoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (infoTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        infoTextView.setText(trackInfoTitle);
                    else
                        infoTextView.setText(getString(R.string.track_has_no_title));
                }

                View headerView = (View)trackInfoView.findViewById(R.id.artist_heading);
                View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    // show the section
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // don't show the section
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = (View)trackInfoView.findViewById(R.id.album_heading);
                lineView = (View)trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    // show the section
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // don't show the section
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = (View)trackInfoView.findViewById(R.id.year_heading);
                lineView = (View)trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    // show the section
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // don't show the section
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // show the section
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // don't show the section
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = (View)trackInfoView.findViewById(R.id.description_heading);
                lineView = (View)trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    // show the section
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sview = scrollView;
                            // The scroll is posted so it runs after layout, once the description
                            // has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    sview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else
                {
                    // don't show the section
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Live streams get a status lookup unless their uri matches lastBadHtml, in which case
            // empty info is shown. Assets are read through an asset file descriptor, and other
            // tracks get a remote tag lookup; each path leads to a dialog through its callback.
            final AudioItem sourceItem = trackInfoItem;
            if (sourceItem != null)
            {
                if (sourceItem.source.isLive())
                {
                    // streams whose status page failed last time are not queried again
                    if (isDifferentFromLastHtml(sourceItem.uri))
                    {
                        trackInfoItem = sourceItem;
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(new Audio233801TrackLoadCallback(this, sourceItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{sourceItem.uri});
                    }
                    else
                        showTrackInfo(sourceItem, TrackResult.empty());
                }
                else
                {
                    trackInfoItem = sourceItem;
                    if (sourceItem.isAsset())
                    {
                        MetadataTask assetTask = new MetadataTask(new Audio233801TrackInfoCallback(this, sourceItem));
                        trackInfoTask = assetTask;
                        try
                        {
                            String filename = sourceItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set; folder "music"
                            // and file "a.mp3" give "music/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioex)
                        {
                            // An asset that can't be opened clears the lookup and hands the item
                            // to Audio233801ShowTrackInfoRunnable instead.
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio233801ShowTrackInfoRunnable(this, sourceItem));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask remoteTask = new StreamInfoTask(info -> showTrackInfo(sourceItem, info));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{sourceItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With no item to look up, removal of the progress dialog is posted, so it runs
                // after this preparation returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleModeMenu = null;
        if (shuffleItem != null) {
            shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null) {
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem shuffleMenu = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenu != null)
                    shuffleMenu.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatModeMenu = null;
        if (repeatItem != null) {
            repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                case OFF:
                    repeatItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    repeatItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    repeatItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    repeatItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Handle the response received after the user grants (or denies) permission. If permission was
     * granted, continue with the action that was originally requested.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The parked action is cleared whatever the answer was.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist refreshes the ads and re-syncs with the manager. An
        // EXPANDED status starts a fresh expansion, a SAVED one loads a file up to a day old, and
        // other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio233801_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Reset in onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog so onCreate can restore it; all keys must
        // match those read there.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds with a START intent once per start cycle and registers the three receivers, each
        // only if it isn't already registered. onStop undoes all of these.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, playbackFilter);
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter porcastFilter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            porcastFilter.addAction("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            porcastFilter.addAction("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            porcastFilter.addAction("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            porcastFilter.addAction("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.broadcast.ERROR");
            porcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, porcastFilter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio233801_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind is still pending, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so later updates look them up afresh.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int windowColor, final int textColor) {
        // A window color of -1 leaves the control bar's background as it is; the text color, -1
        // included, goes to applyThemeColors.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout llayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (llayout != null)
                llayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    private boolean isPlayingThisPlaylist() {
        // False without a service or a playlist; otherwise the playlists are compared with
        // isSamePlaylist.
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            playingThisPlaylist = playlist.isSamePlaylist(audioPlaylist);
        }
        return playingThisPlaylist;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final String key = "PLAYLIST_MODE";
            // Reads the stored mode name, SEQUENTIAL when none is stored. valueOf throws on an
            // unknown name and never returns null, so mode stays null only when prefs is null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            // In that case the local playlist's mode is used, then the service's, then SEQUENTIAL.
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        // The mode goes to both the local and the service playlist. The service playlist is
        // shuffled again only when hasSameOrder reports that its order differs from the local one,
        // or when there is no local playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                final String key = "PLAYLIST_MODE";
                // Stored as the enum name, which loadShuffleMode reads back with valueOf.
                edit.putString(key, shuffleMode.name());
                edit.commit();
            }
        }
        if (messageText != null && messageText.length() > 0)
            showToast(messageText);
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; other modes set the
            // plain shuffle drawable with the accent tint.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final String key = "REPEAT_MODE";
            // Same scheme as loadShuffleMode: the stored name, OFF by default, then the
            // playlist's, the service's or OFF when prefs is null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(key, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain drawable
            // and differ only in tint.
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        // The mode goes to the service, the local playlist, the icon and preferences, in that
        // order; an optional message is toasted last.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                final String key = "REPEAT_MODE";
                edit.putString(key, repeatMode.name());
                edit.commit();
            }
        }
        if (messageText != null && messageText.length() > 0)
            showToast(messageText);
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible, together
            // with the playlist's playback state and current index. refreshPlaylistView reads
            // listIndex back.
            int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == RecyclerView.NO_POSITION)
                firstVisibleRow = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleRow);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233801.PlaylistManager.action.SAVE", null, this, Audio233801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233801_playlist.json");
        // The playlist travels through the manager's static holder, so it must be set before the
        // SAVE intent is sent.
        Audio233801_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent = null;
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and plays from its current index, or
                // from 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist plays, skipping goes through the service. Otherwise only the
                // local current index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each item's group is its action and its id the track index, which onContextItemSelected
        // decodes. Track info is offered only for an existing item, and ringtone also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && isPhoneCapable())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }
}
