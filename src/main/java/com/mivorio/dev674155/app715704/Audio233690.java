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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is itself the click listener for the transport buttons and the adapter's
 * track-click and context-menu callbacks, so every control routes into onClick, onTrackClick or
 * onCreateTrackContextMenu here.
 */
public class Audio233690 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the playback service is doing, then redraws the list if any record was
     * written. All state is read through the audio field, which must point at the activity before
     * execute, and the task is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Audio233690 audio;

        /**
         * Returns true when at least one cache record was written. A pass that finds the service's
         * track in this list playing or paused reports a change even if the stored state was
         * already the same, so the list is redrawn.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {

            // returns true if changed

            boolean changed;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // pass reports no change.
            if (audio.currentPlaylist != null && audio.audioCacheService != null) {

                Playlist playlist = audio.currentPlaylist;

                // Both settings are read once per pass, so a change made while the loop runs takes
                // effect on the next pass.
                boolean cacheFiles = CacheSettings.isCacheEnabled();
                boolean onWiFi = CacheSettings.isAutoDownloadEnabled();

                // With a bound playback service, each item is checked against the service's
                // current track as well as against the disk.
                if (audio.audioService != null) {

                    // When the service plays a different playlist, serviceItem becomes the empty
                    // item, so no entry here is treated as the service's track.
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audio.audioService.getPlaylist());

                    AudioItem serviceItem = serviceHasPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so cancelling in onStop ends the
                    // pass early instead of finishing the list.
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem audioItem = playlist.getItem(n);
                        if (audioItem != null) {
                            String source = audioItem.uri;
                            boolean itemIsService = audioItem.isSameTrack(serviceItem);

                            // Only items that already have a cache record are reconciled with disk
                            // and state here; items without one can still be given a live state in
                            // the block further down.
                            if (audio.audioCacheService.contains(source)) {

                                CacheItem cacheItem = audio.audioCacheService.getItem(source);

                                // A record marked as cached keeps that flag only while caching is
                                // enabled and the file still exists; otherwise the flag is
                                // cleared, for example when its file is no longer on disk.
                                boolean keepFile = cacheItem.cached;
                                if (keepFile) {
                                    if (!cacheFiles || !audio.hasCachedFile(source)) {
                                        audio.audioCacheService.putBoolean(source, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads only start with auto-download on, and never for live streams
                                // or items that cannot be downloaded.
                                if (onWiFi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        // Passes false for both flags, the same call the context
                                        // menu's plain download (group 12) makes; group 11 passes
                                        // true as the second flag.
                                        audio.audioCacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // the item is no longer the one in the audio service, so reset its status
                                    if (!serviceHasPlaylist || !itemIsService) {
                                        // Example: the service moves from track 2 to track 3; on
                                        // the next pass track 2 is still PLAYING in the cache, is
                                        // no longer the service item, and is set to STOPPED.
                                        audio.audioCacheService.putItem(source, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs after the reset above, so the service's own track ends with its
                            // live state: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and left as stored otherwise.
                            if (serviceHasPlaylist && itemIsService) {

                                // if item is in current audio service, update the state
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.putItem(source, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        audio.audioCacheService.putItem(source, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.putItem(source, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
                else {
                    // audio service may not be started if the user hasn't tapped play after loading the activity

                    int count = playlist.size();
                    // Without the service only the cached flag is reconciled; play states are left
                    // as stored because there is no service state to compare them with.
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem audioItem = playlist.getItem(n);
                        if (audioItem != null) {
                            String source = audioItem.uri;
                            // Clears the flag when caching is off or the file is gone, the same
                            // rule as the first branch written as one negated condition.
                            if (audio.audioCacheService.contains(source) && audio.audioCacheService.getItem(source).cached
                                    && !(cacheFiles && audio.hasCachedFile(source))) {
                                audio.audioCacheService.putBoolean(source, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A full notifyDataSetChanged is used because the pass does not record which rows
            // changed.
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     * TrackInfo shows the fetched details, GetTrackInfo is the progress dialog whose preparation
     * starts the fetch.
     */
    private static final int dialogKey_TrackInfo = 2;
    private static final int dialogKey_GetTrackInfo = 3;

    /**
     * File name handed to the playlist manager for save, load and expand, so all three act on the
     * same stored playlist.
     */
    private static final String DefaultPlaylistName = "Audio233690_playlist.json";

    private static final String ModuleName = "Audio";

    private static boolean firstRun = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker sMivorioHelper = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate before any service binding or receiver registration, which lets the
     * callbacks call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; uses check for null
     * because clicks and menu actions can arrive before the bind completes.
     */
    private AudioService audioService;

    private CacheConnectionHandle cacheConnectionHandle;
    /**
     * Assigned when the cache connection reports in. While it is null, download and delete actions
     * start the cache service with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list this screen shows. It may be the very object the playback service holds, adopted in
     * onServiceConnected, or a separate list handed to the service with setPlaylist.
     */
    private Playlist currentPlaylist;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by onTrackInfoLoaded.
     */
    TrackInfoTask pendingTask;
    /**
     * True when the playlist goes through the playlist manager; it enables saving in onStop and
     * reloading in onRestart and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * While set, the next point where both playlist and service are ready starts track 0;
     * onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean refreshPending;
    private boolean retainingInstance;                  // set when a configuration change occurs

    private MenuItem refreshMenuItem;                   // kept so the refresh action can be animated
    private boolean startProgressWhenReady;             // refresh was requested before the menu item existed
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text shown as the track title; saved in the instance state and compared with the
     * no-track string to decide whether to blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track info dialog should show; saved so its contents and scroll position come
     * back after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Dialog contents filled by setTrackInfoText and read by onPrepareDialog; they live in fields
     * so the saved state can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved across recreation, and onCreate treats a
     * restored one as a fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * Stream URL compared in isNewMetadata; a live item whose URL equals it gets an empty result
     * instead of a new fetch.
     */
    volatile String lastBadHtml;

    private int toolbarColor;

    /**
     * Passed to AppLabel.get for share text when no track text is available.
     */
    int shareLabelId = -1;

    // handle permission requests for save ringtone
    private int pendingPermRequest = -1;
    /**
     * Together with pendingPermRequest, holds the sound action (1 ringtone, 2 notification, 3
     * alarm) and the list position waiting for permission; -1 means nothing is pending. Both are
     * cleared when a dialog is dismissed or a result arrives.
     */
    private int pendingPermRequestSub = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Single reusable toast for mode messages, see showToast.
     */
    private Toast toast = null;

    /**
     * Starting colors until applyColors runs; it replaces iconTintColor on every call and
     * accentColor whenever a color is passed or resolved from the theme.
     */
    private int accentColor = -536870913;
    private int iconTintColor = -536870913;

    /**
     * serviceBound is set once the connection reports in; serviceStarting marks a bind that was
     * requested but has not connected. Together they keep onStart and playTrack from binding twice
     * and tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags gate both the context menu entries and the matching onContextItemSelected
     * groups, so an action needs its flag in both places to run.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuVisible = true;

    /**
     * Visibility the blink runnable applies to the time view on its next tick; flipped after each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so runnables posted to it update views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop so a pass does not outlive the screen's started state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection for the playback service bound in onStart and in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service instance taken from its
            // reference, which works for a service running in this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times and buttons up to date now that the service state can be
            // read.
            updateSeekBar();
            // A paused service leaves the time display steady instead of blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one is given this screen's list; one holding
                // a non-empty list of a different playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // the service already holds this playlist, so use its copy
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later index and mode changes made
                        // here act on the service's list directly.
                        currentPlaylist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators come from the shared preferences, so they show the stored modes
            // whichever list the service kept.
            applyPlaylistModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Asks the cache service to load this screen's cache file as soon as the binding is
            // up.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio233690_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionHandle = null;
        }
    };

    /**
     * Toggles the current time view between visible and invisible on each tick of the BlinkTimer,
     * which startBlink starts and stopBlink stops.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {

                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once a second while the service is playing: copies the position into the seek bar and
     * time text, then reposts itself on the seek bar. It stops by itself once isPlaying is false
     * or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();

                    // A position of -1 means the service has none to report, and the time text
                    // then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void stopBlink() {

        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /**
     * Needs the time view to exist; toggling then starts from a visible state.
     */
    private void startBlink() {
        if (blinkTask != null && currentTimeView != null) {

            blinkTask.start();
            currentTimeView.setVisibility(View.VISIBLE);    // immediately visible, blink task will toggle
        }
    }

    private void applyPlaylistModes() {
        applyShuffleIndicator(getShuffleMode());
        applyRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when this screen's playlist is the one loaded in the service. Most controls and
     * broadcasts use it to choose between talking to the service and acting on the local list.
     */
    private boolean isPlaylistActive() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The cache service's stored value for a source is used as a file path; an empty or null
     * source or an unbound cache service counts as no file.
     */
    private boolean hasCachedFile(String source) {
        return audioCacheService != null && source != null && source.length() > 0
                && new File(audioCacheService.getValue(source)).exists();
    }

    /**
     * Maps the three RingtoneManager types to display strings for messages; any other value
     * throws, and callers only pass those three.
     */
    private String getTypeLabel(int type) {
        String typeString;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeString;
    }

    /**
     * Shows pause and hides play only when playing is true and this playlist is the service's.
     * Example: the service plays another playlist, so playing is true but the active check fails
     * and the play button stays visible. Each button is looked up on first use, and a layout
     * without it is tolerated.
     */
    private void updatePlayPauseVisibility(boolean playing) {

        boolean playlistActive = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The view lookups here and in the next two setters are lazy and tolerate a missing view;
     * onStop clears trackTitleView so it is looked up again.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Dispatches the transport and mode buttons by view id; each playback command is an intent
     * started on the service's own class with the action string the service supplies.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Handing over the screen's list before playing makes it the service's
                    // playlist, so isPlaylistActive becomes true for later controls.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.trackIndex = 0;

                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or 0 without a playlist.
                    // Example: after two next taps on an inactive list that was at index 0, play
                    // starts index 2.
                    int resumeIndex = 0;
                    if (currentPlaylist != null) {
                        resumeIndex = currentPlaylist.getCurrentIndex();
                    }
                    audioIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", resumeIndex);
                    audioIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service owns this list, the service moves the track; otherwise only the
                // local cursor moves and the list is redrawn to show the new current row.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (currentPlaylist != null) {

                    currentPlaylist.previous();

                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio233690.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the service advances an active list, the local cursor
                // advances an inactive one.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio233690.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL counts as on, so the toggle returns to SEQUENTIAL
                // from it.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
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

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. The stored text must
     * be an enum name, since valueOf throws on anything else.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode currentRepeatMode = null;

        // The same preferences file and keys are written by setRepeatMode and setShuffleMode.
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            // repeat mode is kept in preferences as well as in the playlist
            currentRepeatMode = Playlist.RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (currentRepeatMode == null) {
            if (currentPlaylist != null) {
                currentRepeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                currentRepeatMode = audioService.getRepeatMode();
            }
            else {
                currentRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentRepeatMode;
    }

    /**
     * Works like getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode currentShuffleMode = null;

        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            currentShuffleMode = Playlist.ShuffleMode.valueOf(sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (currentShuffleMode == null) {
            if (currentPlaylist != null) {
                currentShuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            }
            else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentShuffleMode;
    }

    /**
     * SHUFFLE tints the current drawable with the accent color; other modes reset the shuffle
     * drawable and use the plain icon tint.
     */
    private void applyShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's list, then to the service's list, then to the indicator and
     * preferences. A null or empty toast text shows nothing, which the options menu uses for
     * silent changes.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // Turning shuffle on reorders at once; turning it off only sets the mode field and
            // keeps the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist sessionPlaylist = null;
        if (audioService != null) {
            sessionPlaylist = audioService.getPlaylist();
        }

        if (sessionPlaylist != null) {
            sessionPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the screen's list;
                // when the orders already match it is left as is, so both keep one order.
                if (currentPlaylist == null || !sessionPlaylist.hasSameOrder(currentPlaylist)) {
                    sessionPlaylist.shuffle();
                }
            }
        }

        applyShuffleIndicator(mode);

        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning, and the next getShuffleMode reads the
                // new value.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK swaps in the single-track drawable; ONE_TRACK and ALL_TRACKS end accent-tinted,
     * OFF and anything else use the plain tint.
     */
    private void applyRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist, while the screen's list gets the field directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        applyRepeatIndicator(mode);

        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Clears the bar and time text without touching the total time or the bar's maximum.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call because onStop drops the reference. The bar is
     * enabled only while this playlist is active; it then takes its maximum and position from the
     * service, starts the once-a-second updater while playing, and gets a listener that seeks on
     * user drags.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlaylistActive()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is filled only when the view reference is missing, which is the
                    // case after onStop or playTrack clears it, so a fresh screen picks up the
                    // service's now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means unknown and shows 0:00, matching the position
                    // handling above.
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // update progress once a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags are acted on, so progress set by the updater or by
                        // broadcasts does not feed back into seeks. The time text follows the drag
                        // even for an inactive list, but only an active list is seeked.
                        if (fromUser && audioService != null) {

                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Selects and plays one row. The index goes to the playlist's cursor and to the service in the
     * TRACK_INDEX extra. Nothing is sent when the adapter or the item is missing.
     */
    private void playTrack(int audioIndex) {

        AudioItem audioItem = null;

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(audioIndex);
        }

        // The item is read through the adapter, so playTrack relies on the adapter created by
        // refreshAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(audioIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);             // start service with playlist in this activity
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", audioIndex);
                startService(serviceIntent);

                // Dropping the view reference makes the next updateSeekBar refresh the title from
                // the service.
                trackTitleView = null;

                // The same intent that starts the service also binds it when no binding exists;
                // serviceStarting keeps onStart from binding again before the connection arrives.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. The list then scrolls to
     * the row saved by saveListState in this activity's own preferences, which are separate from
     * the named file holding the modes.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio233690);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && currentPlaylist != null && audioService != null) {

                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Java binds && tighter than ||, so track 0 plays when the service is stopped, or
                // when it is paused on a different list; a service paused on this same list keeps
                // its place.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * The playlist reaches the manager through a static setter rather than the intent, so it is
     * set before the service is started with SAVE.
     */
    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.action.SAVE", null, this, Audio233690_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", DefaultPlaylistName);
        Audio233690_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager for the stored playlist no older than the given age; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long expireMilliSecs) {

        Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.action.LOAD", null, this, Audio233690_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", DefaultPlaylistName);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMilliSecs);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service. A template
     * carrying the storage key, modes and owner class is handed over statically, the manager is
     * told to save after expanding, and the refresh action spins until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233690_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233690/playlist_715704_674155_233690";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio233690_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233690_track_files);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233690_track_titles);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233690_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233690_track_types);

        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", DefaultPlaylistName);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshing();
    }

    /**
     * Also clears startProgressWhenReady, so a later menu creation does not start the spinner
     * again.
     */
    private void stopRefreshing() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the animation once it finds the item.
     */
    private void startRefreshing() {

        if (refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index. onPause and the refresh action call it so refreshAdapter
     * can scroll back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and for a ringtone a phone radio; each failure shows its own toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setSound(int audioIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (currentPlaylist != null) {

                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(audioIndex)) {
                    audioItem = currentPlaylist.getItem(audioIndex);
                }

                if (audioItem != null) {

                    if (audioItem.source.isLive()) {
                        Toast.makeText(Audio233690.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {

                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        serviceIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                    else {
                        Toast.makeText(Audio233690.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio233690.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio233690.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio233690.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share confirmListener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String request, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(request)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one toast, so quick successive mode changes replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Records the request, then explains why system settings access is needed. OK opens the system
     * screen for this package with request code 50, answered in onActivityResult; cancel or back
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int recyclerPosition) {

        this.pendingPermRequest = permissionRequest;
        this.pendingPermRequestSub = recyclerPosition;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        int requestCode = 50;
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                        startActivityForResult(permissionIntent, requestCode);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio233690.this.pendingPermRequest = -1;
                        Audio233690.this.pendingPermRequestSub = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                Audio233690.this.pendingPermRequest = -1;
                Audio233690.this.pendingPermRequestSub = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step of a sound action. With storage permission already granted the action runs at
     * once and the pending values are cleared. Otherwise the request code sent to the system is
     * the action number 1, 2 or 3, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int permissionRequest, int recyclerPosition) {
        this.pendingPermRequest = permissionRequest;
        this.pendingPermRequestSub = recyclerPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, a dialog comes first; its OK
            // sends the same request using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio233690.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio233690.this.pendingPermRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio233690.this.pendingPermRequest = -1;
                                Audio233690.this.pendingPermRequestSub = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        Audio233690.this.pendingPermRequest = -1;
                        Audio233690.this.pendingPermRequestSub = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        }
        else {
            // Codes map 1 to ringtone, 2 to notification and 3 to alarm, matching the context menu
            // groups and onRequestPermissionsResult.
            switch (permissionRequest) {

                case 1:
                    setSound(recyclerPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(recyclerPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(recyclerPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingPermRequest = -1;
            this.pendingPermRequestSub = -1;
        }
    }

    /**
     * Turns playback service broadcasts into UI updates. Everything is ignored while another
     * playlist is loaded in the service, so these controls do not follow playback of a different
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlaylistActive()) {

                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {

                    String playerState = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);

                    // The state extra must be a PlaybackState name; valueOf throws on null or
                    // unknown text.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerState);

                    switch (playbackState) {
                        // Preparing: show the upcoming title, switch to the pause button, blink
                        // the time and reset progress until playback begins.
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseVisibility(true);
                            startBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped: reset progress and show play. The title is blanked unless it is
                        // the no-track text, which stays.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            startBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing: updateSeekBar reloads duration and position and restarts the
                        // once-a-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            startBlink();
                            break;

                        // Paused: the blinking stops and the time text stays as it was.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            stopBlink();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state broadcast so the list shows the new
                    // current state.
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Empty text becomes the no-track string. Non-empty text is replaced by blank
                    // when the service is stopped and the title already shows something other than
                    // no-track, so a stopped player's title stays empty.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {

                    String message = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles the playlist manager's replies: a loaded or expanded list replaces the current one
     * and is reconciled with the service, a missing stored list starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before currentPlaylist is replaced, so it compares the service's list
                // with the screen's old list; a service with no list counts as the same and will
                // be given the new one.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio233690_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // The stored modes override whatever the loaded list carried, keeping the
                    // indicators and the list in agreement.
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(currentPlaylist);
                    refreshAdapter();
                    applyPlaylistModes();
                    // The loaded list is saved again at once; the expanded branch below does not
                    // call this because the manager was asked to save after expanding.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list keeps a steady time display.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            }
            else if ("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio233690_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(currentPlaylist);
                    refreshAdapter();
                    applyPlaylistModes();
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshing();
            }
            else if (!"com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only the ERROR_EXPANDING status changes anything here; the status text must be a
                // PlaylistStatus name or valueOf throws.
                String statusString = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings a freshly loaded list, oldList, into line with the service's list, newList, before
     * handing it to the service. When the service holds a different playlist the method returns
     * without touching the service. Otherwise the service's current track is located in oldList so
     * its cursor matches, the playback state is copied, and oldList becomes the service's
     * playlist.
     */
    private void syncPlaylistWithService(Playlist oldList) {

        if (audioService != null && oldList != null) {

            Playlist newList = audioService.getPlaylist();
            if (newList != null) {
                // A list that already matches needs no index search; only the playback state is
                // copied.
                if (!newList.matches(currentPlaylist)) {

                    if (!newList.isSamePlaylist(oldList)) {
                        return;
                    }

                    // Keeps the service list's index when oldList has the service's item at that
                    // index; otherwise searches oldList by item, then by URI. Example: the service
                    // is on index 2 but oldList was reordered so that item sits at 5; the check
                    // fails, indexOf returns 5, and oldList's cursor moves to 5.
                    int index = newList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = oldList.indexOf(serviceItem);
                            if (index == -1) {
                                // fall back to looking for an item with the same source
                                index = oldList.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // A search that found nothing leaves oldList's cursor unchanged.
                    if (oldList.isValidIndex(index)) {
                        oldList.setCurrentIndex(index);
                    }
                }

                oldList.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list, so a first load becomes the service's
            // playlist.
            audioService.setPlaylist(oldList);
            audioService.trackIndex = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and a theme key to the shared helper.
        return sMivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233690_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return Audio233690.ModuleName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a sound action is pending, it moves on to the storage permission
     * step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermRequestSub != -1) {
                    requestStoragePermission(pendingPermRequest, pendingPermRequestSub);
                }
            }
            else {
                pendingPermRequest = -1;
                pendingPermRequestSub = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound actions from requestStoragePermission; on a grant the
     * stored position is set with the matching type. The pending values are cleared for every
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermRequestSub, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermRequestSub, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermRequestSub, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermRequestSub = -1;
    }

    /**
     * Builds the screen, restores saved fields, then chooses how to get the playlist. If the
     * manager is idle, an expandable playlist is loaded through it and any other is built straight
     * from resources; if it is busy, its later broadcast delivers the list and only the refresh
     * flags and spinner are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233690_activity_title);

        // The controls layout is inflated from a stub; NO_ID leaves the inflated view with the id
        // from its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflatedControls = viewStub.inflate();
            if (inflatedControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;

        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch counts as in progress when an item was pending or the info dialog was
            // showing.
            gettingTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // Cleared on each creation; onServiceConnected and refreshAdapter start track 0 only while
        // it is set.
        refreshPending = false;

        if (!Audio233690_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233690_track_types, R.array.Audio233690_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // A stored list up to a day old is accepted normally; while track info is being
                // restored the age passed is 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Non-expandable playlists skip the manager: the list is built at once from the
                // four resource arrays and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233690/playlist_715704_674155_233690";

                expander = expander.withResources(this, R.array.Audio233690_track_files, R.array.Audio233690_track_titles, R.array.Audio233690_track_descriptions, R.array.Audio233690_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                currentPlaylist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy the flags are computed here; after
            // recreation they come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233690_track_types, R.array.Audio233690_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio233690_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar color yet, so applyColors resolves the accent from the toolbar
        // theme.
        applyColors(-1);
    }

    /**
     * A themeColor of -1 means none; any other value paints the controls bar. The material color
     * becomes the accent through applyColors, which falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int materialColor){

        if (themeColor != -1){
            toolbarColor = themeColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(materialColor);
    }

    /**
     * The accent, from the argument or the toolbar theme's text color, colors the transport
     * buttons and time texts; the shuffle and repeat icons use the theme's secondary text color
     * derived from it. Example: applyColors(-1) with a resolvable toolbar theme sets accentColor
     * to that theme's text color; an unresolvable theme keeps the previous accent.
     */
    private void applyColors(int ulongColor) {

        if (ulongColor == -1) {

            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            accentColor = ulongColor;
        }

        iconTintColor = accentColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }


        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Share is shown as an always-visible action or removed. The refresh item is kept only when
     * needRefreshAction is set, and a refresh requested before this point is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item for the stored shuffle and repeat modes each time the menu opens, so
     * changes made with the indicator buttons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {

                Playlist.ShuffleMode mode = getShuffleMode();

                int resId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }

                MenuItem radioItem = shuffleModeMenu.findItem(resId);
                if (radioItem != null) {

                    radioItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();

                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:           resId = R.id.repeat_mode_off;       break;
                    case ONE_TRACK:     resId = R.id.repeat_mode_single;    break;
                    case ALL_TRACKS:    resId = R.id.repeat_mode_all;       break;
                    default:            resId = R.id.repeat_mode_off;       break;
                }

                MenuItem radioItem = repeatModeMenu.findItem(resId);
                if (radioItem != null) {

                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Refresh saves the list position and re-expands; share builds a text from the playing or
     * current track; stop sends a stop intent; the mode items change modes without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.refresh:

                saveListState();

                expandPlaylist();
                final String eventKey = Audio233690.getEventKey();
                final String eventSubKey = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String headline = "";

                // A service with a track supplies the title, unless it is the no-track text, and
                // the item's URI when the item shows it; otherwise the screen's current item is
                // described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            headline = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.showsUrl()) {
                            if (headline.length() > 0) {
                                headline += " ";
                            }
                            headline += audioItem.uri;
                        }
                    }
                }
                else {
                    if (currentPlaylist != null) {
                        if (currentPlaylist.getCurrentIndex() != -1) {
                            headline = getListeningText(currentPlaylist.getCurrentItem());
                        }
                    }
                }

                // With no track text, the share falls back to the app's label.
                if (headline.length() == 0) {
                    headline = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, headline);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only when a playlist exists.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, appends the URI when the item
     * shows it, and wraps the result in the listening-to string. Example: title T, album A, year Y
     * and no artist give "T (A, Y)". An item without a title uses its URI alone; an empty result
     * returns "" so callers can fall back.
     */
    private String getListeningText(AudioItem item) {

        String headline = "";

        if (item != null) {

            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    headline = item.uri;
                }
            }
            else {

                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";

                    if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasArtist) {
                            itemTitle += ", ";
                            itemTitle += itemArtist;
                        }
                        if (hasYear) {
                            itemTitle += ", ";
                            itemTitle += itemYear;
                        }
                    }
                    else if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasYear) {
                            itemTitle += ", ";
                            itemTitle += itemYear;
                        }
                    }
                    else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }

                if (item.showsUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }

                headline = itemTitle;
            }
        }

        return headline.length() > 0 ? getString(R.string.listening_to, headline) : "";
    }

    /**
     * The item id is the list position and the group id selects the action. The groups must match
     * those added in onCreateTrackContextMenu. Every handled group returns true, even when its action
     * was not allowed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        AudioItem audioItem;

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1: {
                // set as ringtone
                if (ringtoneAllowed) {
                    // Sound actions first make sure system settings can be written, then ask for
                    // storage, carrying the group as the request code and the row as the position.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            // Shares the row's text, falling back to the app label when the item yields none.
            case 4: {
                if (shareAllowed) {

                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {

                            String headline = getListeningText(audioItem);

                            if (headline.length() == 0) {
                                headline = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, headline);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Opens the progress dialog; its onPrepareDialog starts the fetch for pendingItem.
            case 6: {
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(dialogKey_GetTrackInfo);
                    }
                }
                break;
            }

            // Downloads with autoplay set; group 12 downloads without it. Live or non-downloadable
            // items are ignored, and without a bound cache service the same request goes out as an
            // intent.
            case 11: {
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {

                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.uri, false, true);
                        }
                        else {

                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);

                            startService(intent);
                        }

                        final String eventKey = Audio233690.getEventKey();
                        final String eventSubKey = getActivityTitleForAnalytics();

                    }
                }
                break;
            }

            case 12: {
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.uri, false, false);
                        }
                        else {

                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (currentPlaylist != null && audioCacheService != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row.
            case 14: {
                playTrack(itemId);

                final String eventKey = Audio233690.getEventKey();
                final String eventSubKey = getActivityTitleForAnalytics();

                break;
            }

            case 15: {
                playTrack(itemId);

                final String eventKey = Audio233690.getEventKey();
                final String eventSubKey = getActivityTitleForAnalytics();

                break;
            }

            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16: {
                if (audioService != null && currentPlaylist != null) {

                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPause = (isCurrentPlaylist && currentPlaylist.isCurrentIndex(itemId));

                    if (canPause) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && currentPlaylist != null) {

                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean canStop = (isCurrentPlaylist && currentPlaylist.isCurrentIndex(itemId));

                    if (canStop) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            // Puts 0 for the row's URI in the cache service; when the row is the service's current
            // track the player also seeks to 0. The list is redrawn only if something was reset.
            case 18: {
                if (audioService != null && currentPlaylist != null) {

                    boolean refresh = false;
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean canSeek = (isCurrentPlaylist && currentPlaylist.isCurrentIndex(itemId));

                    if (canSeek) {
                        refresh = true;

                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.putInt(currentPlaylist.getUri(itemId), 0);
                        }
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.putInt(currentPlaylist.getUri(itemId), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's cached audio, through the bound service or with a DELETE intent.
            case 19: {
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * The info dialog is built around an inflated view kept in trackInfoView, which
     * onPrepareDialog fills; the progress dialog's cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case dialogKey_TrackInfo:

                LayoutInflater factory = LayoutInflater.from(Audio233690.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case dialogKey_GetTrackInfo:

                // Indeterminate, since the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task runs; removing the dialog makes the next
                        // showDialog build it anew and restart the fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(dialogKey_GetTrackInfo);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog and when managed dialogs are restored. The info dialog is refreshed
     * from the trackInfo fields; the progress dialog starts the fetch for pendingItem, which is
     * how a fetch resumes after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case dialogKey_TrackInfo:

                // Each section's heading, divider and text are shown only when its field is
                // non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it happens after the new text is laid out;
                            // trackInfoScrollY is the restored position, or 0 for new info.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case dialogKey_GetTrackInfo: {

                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {

                    // Live streams use the metadata fetch unless the URL matches lastBadHtml, in
                    // which case an empty result is shown at once.
                    if (audioItem.source.isLive()) {

                        if (isNewMetadata(audioItem.uri)) {

                            pendingItem = audioItem;

                            MetadataFetchTask task = new MetadataFetchTask(new Audio233690TrackLoadCallback(this, audioItem));
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            onTrackInfoLoaded(audioItem, TrackResult.empty());
                        }
                    }
                    else {

                        pendingItem = audioItem;

                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackResult trackInfo) {
                                onTrackInfoLoaded(audioItem, trackInfo);
                            }
                        };

                        // Asset items are read through an asset file descriptor; other items go to
                        // StreamInfoTask with the listener above.
                        if (audioItem.isAsset()) {
                            MetadataTask task = new MetadataTask(new Audio233690TrackInfoCallback(this, audioItem));
                            pendingTask = task;
                            try {
                                String fileSource = audioItem.uri;
                                String playlistFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // The asset path is the playlist folder joined with the file name.
                                // For example, folder "music" with "a.mp3" gives "music/a.mp3",
                                // and an empty or null folder, or no playlist yet, gives "a.mp3".
                                String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + fileSource : fileSource;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio233690ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(infoListener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(dialogKey_GetTrackInfo);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Cancels any running fetch and drops the service reference; onStop has already unbound.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        stopBlink();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fetch and dialog state under the keys onCreate reads. The scroll position is
     * captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View trackView = trackInfoView;
            if (trackView != null) {
                View trackScroll = trackView.findViewById(R.id.scrollview);
                if (trackScroll != null) {
                    trackInfoScrollY = trackScroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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


    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background an expandable playlist is refreshed: an expanded list is
     * expanded again, a saved one is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio233690_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saving the row position here lets refreshAdapter return to it after the list reloads.
     */
    @Override
    protected void onPause() {

        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Binds to the playback service unless a bind is pending or done, registers the three
     * receivers if not yet registered, and syncs the seek bar. onStop undoes each step and nulls
     * the receiver fields, so the next start registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {

            serviceStarting = true;

            Intent audioIntent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233690.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds, unregisters the receivers and drops view references that onStart and
     * updateSeekBar look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio233690_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);

            final String eventKey = Audio233690.getEventKey();
            final String eventSubKey = getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries use the action number as group id and the row position as item id, which
     * onContextItemSelected reads back. The info entry is added only for a row with an item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {

            AudioItem audioItem = currentPlaylist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasPhoneService() {

        // devices without telephony report PHONE_TYPE_NONE
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having phone service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for any non-null URL other than lastBadHtml.
     */
    private boolean isNewMetadata(String trackJsonUrl) {
        return trackJsonUrl != null && !trackJsonUrl.equals(lastBadHtml);
    }

    /**
     * Task callback. The pending fields are cleared at once; dialog changes are posted to the
     * handler's thread. A failed fetch (null info) only removes dialog 3 and shows a toast.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackResult trackInfo) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(trackInfo == null ? new Audio233690TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {

                    removeDialog(dialogKey_GetTrackInfo);

                    // Fills the trackInfo fields before showDialog, whose onPrepareDialog reads
                    // them.
                    setTrackInfoText(item, trackInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(dialogKey_TrackInfo);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * A fetch has ended: nothing is pending any more.
     */
    void stopTrackInfoLookup() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New dialog text starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields. The empty marker is compared by reference. Artist, album and year
     * are a remote file's tags (empty for a stream); the description comes from the item.
     */
    private void setTrackInfoText(AudioItem item, TrackResult trackInfo) {

        if (trackInfo != null && trackInfo != TrackResult.empty()) {

            String format = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
                // Example: item title T and song title S give T, a blank line, then S, using the
                // platform line separator.
                trackInfoTitle = item.title + format + format + trackInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            String online;
            // Any non-zero online value counts as online.
            if (trackInfo.online != 0) {
                online = getString(R.string.metadata_status_online);
            }
            else {
                online = getString(R.string.metadata_status_offline);
            }
            // The listener string takes the current and unique counts as two format arguments.
            String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

            // Five lines: status, current and unique listeners, peak, maximum and bitrate; a
            // remote file has none.
            trackInfoShoutcast = !item.source.isLive() ? "" :
                    online + format +
                            currentListeners + format +
                            peakListeners + format +
                            maxListeners + format +
                            bitRate;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // A null result clears these three; the empty marker supplies its own values.
        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        trackInfoYear = trackInfo != null ? trackInfo.year : "";
        trackInfoDescription = item.description;
    }
}
