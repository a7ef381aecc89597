/*
 * Runs a playlist screen: a list of audio tracks with play, pause, previous, next, shuffle, repeat
 * and seek controls, driven by a bound AudioService and kept in step by the service's broadcasts.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio233818_PlaylistManager, which hands lists over through its static playlist slot
 * and answers with broadcasts that PlaylistManagerReceiver applies. onStart binds the service and
 * registers the three receivers, and onStop unbinds and unregisters them. Shuffle and repeat modes
 * are stored in shared preferences and pushed into both the activity's list and the service's
 * list. A track's context menu can set the track as a ringtone, notification or alarm sound
 * through a write-settings then storage permission chain, share it, or open a track info dialog
 * filled by a background lookup.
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

public class Audio233818 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean isFirstRun = true;
    /**
     * Static, so all instances of this activity share one checker. isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when it receives a bar color other than -1. It then becomes
     * the background of the music controls strip.
     */
    private int toolbarColor;

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog once and
     * onPrepareDialog refreshes it on every show. removeDialog on GETTING_TRACK_INFO_DIALOG_ID
     * discards the progress dialog, so the next request builds it again and runs onPrepareDialog,
     * which starts the lookup.
     */
    protected static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * These values are also the context menu group ids 1 to 3 in onCreateTrackContextMenu and
     * onContextItemSelected, and the storage permission request codes. They must stay distinct
     * from one another and from the other group ids. 50 is kept apart for the settings screen
     * result.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * onActivityResult compares against this code to resume the sound request after the user
     * returns from the write-settings screen.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233818_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the type and appends a suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * The last text given to setTrackTitle, stored even when the title view is missing. It is
     * saved in the instance state, and the Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy. Most
     * controls test it for null before doing anything, so they do nothing until the service
     * connects.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled in by cacheConnection. Where this is null, the download and delete menu actions fall
     * back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A background pass over the cache states. onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;

    /**
     * The track info layout inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset and section texts of the track info dialog. showTrackInfo fills them, and they
     * go through the saved instance state so a recreated activity can show the same dialog again.
     * onPrepareDialog hides any section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is set before
     * showDialog(GETTING_TRACK_INFO_DIALOG_ID), read by onPrepareDialog to start the lookup, saved
     * as a parcelable, and cleared when the lookup finishes, fails or is cancelled. A restored
     * non-null value makes onCreate pass a maximum playlist age of 0 to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoLoaderTask;
    /**
     * Volatile, so a write on one thread is seen by reads on others. hasNewLastBadHtml compares a
     * url against it, and it is restored from and saved to the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. The list
     * then comes through the playlist manager service, and onRestart reloads it and onStop saves
     * it only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupTrackList call starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingPlaybackSync;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null until onCreateOptionsMenu runs, and stays null when
     * needRefresh is false and the item has been removed. The spinner methods do nothing to the
     * menu while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it,
     * and hideRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved with the instance
     * state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own list. onServiceConnected may swap it for the service's instance when both
     * are the same list, and the manager receiver replaces it with each loaded or expanded list.
     */
    private Playlist playlist;

    private CacheConnectionHandle cacheSession;

    /**
     * Views are looked up lazily and cached. onStop sets seekBar and trackTitleView to null so
     * that the next lookup finds the current views. updateSeekBar looks the seek bar up again on
     * every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until set. Passed to AppLabel.get for the share fallback text.
     */
    int fallbackTextResId = -1;

    /**
     * -1 means no request is pending. These carry the chosen sound type (1 to 3) and the track
     * index through the permission dialogs, the write-settings screen and the permission result.
     * Every path that ends a request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and then reused, so each call replaces the text of the
     * same toast instead of making a new one.
     */
    private Toast toast = null;

    /**
     * ARGB white with alpha 0xdf, used until applyThemeColors replaces it. Accent marks active
     * controls, and inactive is the dimmer tint for the shuffle and repeat indicators when they
     * are off.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding turns true when bindService is called, and serviceBound turns true in
     * onServiceConnected. onStart binds only when both are false, and onStop unbinds when either
     * is true, so each bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These gate both the entries that onCreateTrackContextMenu adds and the handling in
     * onContextItemSelected. shareAllowed and shareMenuVisible start true, and the three sound
     * flags start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * The visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity's fields are initialised, so it posts to the main thread's
     * looper. showTrackInfo and onPrepareDialog use it to run dialog work from loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Connects to the playback service. On connect it refreshes the controls, reconciles the
     * activity's list with the service's list, and repaints the shuffle and repeat icons from the
     * stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service publishes itself through the binder's reference. From here on, every
            // service call in the activity goes through audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshing first makes the seek bar, times and play or pause buttons show the
            // service's current state.
            updateSeekBar();
            // A paused service means the time label should blink, so the timer starts here as well
            // as in the Paused broadcast handler.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A service with no list, or an empty one, takes this activity's list. A service
            // already holding the same list gives its instance to the activity and adapter, so
            // both share one object and the rows show the service's current track. A different
            // list is left with the service.
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    // Service not already loaded.
                    audioService.setPlaylist(playlist);
                    // The service's track index is reset and autoplay is turned off each time the
                    // activity hands over or adopts a list.
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Service already loaded; use its list if it is the same one.
                    boolean samePlaylist = playlist.isSamePlaylist(playlistFromService);
                    if (samePlaylist) {
                        playlist = playlistFromService;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                }

                // A deferred start request is honoured once the service is connected, and then
                // cleared so it plays only once.
                if (pendingPlaybackSync) {
                    playTrack(0);
                    pendingPlaybackSync = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service and asks it for the "Audio233818_cache.dat" cache. On
     * disconnect it clears cacheBound and cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            audioCacheService.requestCache("Audio233818_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so the label alternates between
        // VISIBLE and INVISIBLE. Code that stops the timer also forces the label to VISIBLE,
        // because it may stop on the invisible phase.
        @Override
        public void run() {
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
     * Shows the service position on the seek bar and the current time label, then reposts itself
     * one second later for as long as the service reports playing. A position of -1 shows "0:00".
     * Once playback stops, the chain ends until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int offset = audioService.getPosition();
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.format(offset));
                    }
                    else {
                        seekBar.setProgress(offset);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the shared text for a track, wrapped in R.string.listening_to. Title "T", artist "A",
     * no album and year "Y" give "T (A, Y)", and a title alone gives "T". Without a title the url
     * is used alone. With neither, or for a null item, the result is "" and is not formatted.
     */
    private String getNowPlayingText(AudioItem item) {
        String message;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // With no artist, album "B" and year "Y", this gives "T (B, Y)". With only an
                // album, it gives "T (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    message = title + " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum) {
                            message += ", " + album;
                        }
                        if (haveYear) {
                            message += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        message += album;
                        if (haveYear) {
                            message += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                // For items that show their url, it is appended after a space, for example "T (A)
                // u". The url is also used when the title is missing.
                if (item.showsUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
                else {
                    message = "";
                }
            }
        }
        else {
            message = "";
        }

        // A non-empty message is placed into the listening_to format string. An empty one stays
        // "", so callers can fall back to the app label.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService actions it
     * tests.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless isServicePlayingPlaylist holds. A service playing some
     * other list therefore leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant.
                    // Enum.valueOf throws for an unknown name and for null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Playing refreshes the seek bar (which also restarts the progress
                        // updater), shows the pause button, and stops the blink with the label
                        // left visible.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Preparing shows the service's now-playing text, shows the pause button,
                        // and resets the bar and time to 0:00 before the new track's position
                        // arrives.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again here before
                            // being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A track title is blanked when playback stops, but a no_track message
                            // already on screen stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so they show the new playing or
                    // paused state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0. Both the bar and the label follow
                        // it.
                        int offset = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.format(offset));
                    }
                }
                else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped and the title
                    // shows something other than no_track, the text is replaced by "" instead, in
                    // line with the Stopped case above.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                    setTrackTitle(message);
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

    /**
     * Applies results from Audio233818_PlaylistManager, which passes lists through its static
     * getPlaylist and setPlaylist instead of through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old activity list. It is also true when the service holds no list.
                boolean isPlaying = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes override whatever the loaded list carried, so the user's
                // shuffle and repeat choices survive a reload.
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist loaded = Audio233818_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The service's place is synced into the new list before setupTrackList, so
                    // the adapter shows the right current track.
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // After a load, the list is written back through the manager's SAVE action.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or rejected saved list falls back to expanding from resources, which
                // also shows the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save here, since the expand request
                // already asked the manager to save. The spinner is hidden even when no list was
                // handed over.
                boolean isPlaying = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist loaded = Audio233818_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires an exact PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the request first so the dialog callbacks and onRequestPermissionsResult can find
     * it. With storage permission already granted, it sets the sound at once and clears the
     * request. Otherwise it either shows a rationale dialog whose OK asks for the permission, or
     * asks directly. The request code is the group id, so the result handler maps it back to a
     * sound type.
     */
    private void requestSoundPermission(int pendingRequestCode, int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio233818.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio233818.this.pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    Audio233818.this.pendingRequestCode = -1;
                                    Audio233818.this.pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio233818.this.pendingRequestCode = -1;
                            Audio233818.this.pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        }
        else {
            // For example, code 2 with track 5 calls setAsSound(5, TYPE_NOTIFICATION). Any other
            // code only clears the request.
            switch (pendingRequestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD request for "Audio233818_playlist.json" with the given age under the MAX_AGE
     * extra. onCreate passes 24 hours (24 * 60 * 60 * 1000 = 86,400,000 ms) or 0, and onRestart
     * passes 24 hours. The answer comes back as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.action.LOAD", null, this, Audio233818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233818_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called when a track info lookup finishes. The task and pending item are cleared first, so
     * cancelling the progress dialog finds nothing to cancel and saved state no longer carries the
     * request. The rest runs on the handler: it closes the progress dialog, fills the fields read
     * by onPrepareDialog and opens the info dialog. A failed lookup (null result) only closes the
     * progress dialog and shows a toast.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoLoaderTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // A null result posts the failure runnable instead of the dialog-building one.
            handler.post(result == null ? new Audio233818TrackInfoFailureRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // An empty result, the very TrackResult.empty() instance compared by
                    // reference, keeps just the item's title and no stream section.
                    if (result != null && result != TrackResult.empty()) {
                        String line = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line. For
                        // example "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // online != 0 counts as online. The following lines give current/total,
                        // peak and maximum listeners, then bitrate, one per line; a remote file
                        // has none.
                        trackInfoShoutcast = !item.source.isLive() ? "" :
                                (result.online != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        line +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + line +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + line +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + line +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are a remote file's tags; a stream has none, so
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = result != null ? result.artist : "";
                    trackInfoAlbum = result != null ? result.album : "";
                    trackInfoYear = result != null ? result.year : "";
                    trackInfoDescription = item.description;
                    // The new dialog starts at the top. onPrepareDialog posts a scroll to this
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener that switches on which button was pressed. Dismissing with
     * back or by touching outside goes to cancelListener, so every way out of the dialog can clear
     * the pending request.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(title);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * A true argument counts only when the service holds this activity's list. Otherwise the play
     * button shows. Exactly one of the play and pause buttons ends up visible, unless a button is
     * missing from the layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isServicePlayingPlaylist();
        }
        ImageButton button;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        button = playButton;
        if (button != null) {
            if (isPlaying) {
                button.setVisibility(View.GONE);
            }
            else {
                button.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        button = pauseButton;
        if (button != null) {
            if (isPlaying) {
                button.setVisibility(View.VISIBLE);
            }
            else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the url to a file path through the cache service and checks that the file exists. The
     * result is false when the cache service is not bound or the url is null or empty.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getValue(url)).exists();
    }

    /**
     * The parameter shadows the field, hence this. For example, a stored null and "u" give true,
     * and a stored "u" and "u" give false.
     */
    private boolean hasNewLastBadHtml(String lastBadHtml) {
        return lastBadHtml != null && !lastBadHtml.equals(this.lastBadHtml);
    }

    /**
     * A null or empty message is ignored, and no toast is created for it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the request, then asks whether to open the system write-settings screen for this
     * package. OK starts that screen with request code 50, and onActivityResult continues to the
     * storage permission step when access was granted. Cancel, the negative button and back all
     * clear the request.
     */
    private void requestWriteSettingsPermission(int pendingRequestCode, int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio233818.this.pendingRequestCode = -1;
                                Audio233818.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio233818.this.pendingRequestCode = -1;
                        Audio233818.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * -1 means no swatch: the accent color then comes from the toolbar theme's text color, or
     * keeps its current value when the theme attribute is missing. Because opaque white is also
     * -1, a white text color from onToolbarSwatchReady takes this path too. The inactive color is
     * the theme's secondary text color derived from the accent, or the accent itself without a
     * theme. Playback buttons, title and times get the accent, and the shuffle and repeat
     * indicators start inactive until their update methods repaint them.
     */
    private void applyThemeColors(int themeSwatch) {
        if (themeSwatch == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = themeSwatch;
        }

        inactiveColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone needs telephony. Each failure shows its own long
     * toast. Only when all pass is SetRingtoneService started with the item, the list's folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the mode on both lists and shuffles each on SHUFFLE. The service's list is shuffled
     * only when there is no activity list or hasSameOrder reports a different order from the
     * activity's list. The mode name goes to the shared "AudioActivity" preferences under
     * PLAYLIST_MODE, which loadShuffleMode reads back. commit writes synchronously. Menu paths
     * pass a null message, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable with the accent color. Any other mode restores
     * the shuffle drawable and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and the other modes show plain repeat. ONE_TRACK and
     * ALL_TRACKS end with the accent tint, and OFF or any other value gets the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode first and then the activity's list. The mode name is stored under
     * REPEAT_MODE, which loadRepeatMode reads. Toasts work as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the list's cursor, then takes the item from the adapter. It does nothing more without
     * an adapter, an item or a service. It hands the list to the service and sends its play action
     * with the track index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent intentStart = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intentStart.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
                startService(intentStart);
                // Clearing the cached view makes the next updateSeekBar call, which sets the title
                // only when this is null, reload the title from the service.
                trackTitleView = null;
                // If the service is not yet bound, the same start intent also binds it, and
                // onServiceConnected refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intentStart, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen, permission is checked again. If granted and a request
     * is pending, the storage permission step runs. If refused, the request is dropped. super runs
     * in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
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

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int viewId = v.getId();
            // Play hands the list to the service and starts from the list's current index, or 0
            // with no list, with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list, previous and next go to the service. Otherwise
                // only the activity's own cursor moves and the rows redraw, and nothing plays.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the list's mode, so it follows
                // whatever was last saved.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Each press moves one step through the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF,
                // with a toast for the new mode.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu group ids. onContextItemSelected switches on the group id alone, so these must
     * stay distinct from 1 to 3 and from TRACK_INFO_GROUP_ID (6). SHARE_GROUP_ID is 4, the literal
     * that onCreateTrackContextMenu uses for share.
     */
    private static final int SHARE_GROUP_ID = 4;
    /**
     * Each group id is matched by a case in onContextItemSelected.
     */
    private static final int DOWNLOAD_GROUP_ID = 11;
    private static final int DOWNLOAD_ONLY_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;

    private static final int PLAY_GROUP_ID = 14;
    private static final int RESUME_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int GO_TO_START_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem trackItem;
            switch (item.getGroupId()) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(SET_RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(SET_NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(SET_ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selectedAudio = playlist.getItem(index);
                            if (selectedAudio != null) {
                                String nowPlayingText = getNowPlayingText(selectedAudio);
                                // A track with neither title nor url yields "", so the
                                // listening_to text is built from the app label instead.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppLabel.get(this, fallbackTextResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            // Storing the item before showDialog matters: onPrepareDialog for the
                            // progress dialog reads it to choose and start the lookup.
                            pendingTrackInfoItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        // Only downloadable, non-live items are fetched. The bound cache service
                        // passes true as its last argument here and false in DOWNLOAD_ONLY,
                        // matching the AUTOPLAY extra in the intent fallback.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(trackItem.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case DOWNLOAD_ONLY_GROUP_ID:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(trackItem.uri, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP_ID:
                    // Cancelling needs the bound cache service. There is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // PLAY and RESUME both restart through playTrack.
                case PLAY_GROUP_ID:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case RESUME_GROUP_ID:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP_ID:
                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current track.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_GROUP_ID:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GO_TO_START_GROUP_ID:
                    boolean listChanged = false;
                    // The service is seeked to 0 only when it holds this list. If the cache is
                    // bound, the value stored under playlist.getUri(index) is reset to 0 in
                    // either case, and the rows are redrawn.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }
                            listChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(index), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_GROUP_ID:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // With the cache service bound, deletion happens directly. Otherwise a
                            // DELETE intent carries the uri to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(trackItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233818_activity_title);

        // The stub is replaced by the music controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id it has in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View viewAfterInflate = stub.inflate();
            if (viewAfterInflate == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Listen for playButton clicks
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Listen for pauseButton clicks
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Listen for prev clicks
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Listen for next clicks
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Listen for shuffle indicator clicks
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Listen for repeat indicator clicks
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler. The later code uses recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isNewTrackInfo = false;
        // The dialog and menu state is restored before the playlist is requested. A restored
        // pending item marks an interrupted lookup that must run again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(ARG_SAVED_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(ARG_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                isNewTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL, 0);

            statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(ARG_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(ARG_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
        }
        pendingPlaybackSync = false;
        // When the manager is idle: an expandable list is loaded, allowing a 24 hour old file
        // normally and age 0 when a track info dialog was showing or pending. A plain list is
        // built at once from the four resource arrays with the stored modes, and the adapter is
        // set up right away.
        if (!Audio233818_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233818_track_types, R.array.Audio233818_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMilliseconds;
                if (!showingTrackInfo && !isNewTrackInfo) {
                    maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                }
                else {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233818/playlist_715704_674155_233818";
                expander = expander.withResources(this, R.array.Audio233818_track_files, R.array.Audio233818_track_titles, R.array.Audio233818_track_descriptions, R.array.Audio233818_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupTrackList();
            }
        }
        else {
            // The manager is busy, so its broadcast will deliver the list. A fresh start still
            // computes the flags, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this, R.array.Audio233818_track_types, R.array.Audio233818_track_files);
                playlistExpandable = needRefresh;
            }

            if (Audio233818_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Enable hardware volume (volume up and down keys) buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 paints the controls from the theme now. onToolbarSwatchReady repaints them once a
        // swatch exists.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                /**
                 * Track Info popup dialog
                 */
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // it after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later save will not mark the
                        // dialog as showing.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                /**
                 * "Getting track info" progress popup dialog.
                 */
                ProgressDialog ringProgressDialog = new ProgressDialog(this);
                ringProgressDialog.setMessage(getString(R.string.getting_track_info));
                ringProgressDialog.setIndeterminate(true);
                ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog so it is rebuilt next
                        // time. When the lookup has already finished and the task is null, nothing
                        // else happens.
                        if (trackInfoLoaderTask != null) {
                            trackInfoLoaderTask.cancel(true);
                            trackInfoLoaderTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = ringProgressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the bar or removed. Refresh stays only when needRefresh is
        // set, and a spinner requested before the menu existed is started now.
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The lookup is cancelled, the service reference dropped and the blink stopped, so no
        // callback works on a destroyed activity.
        if (trackInfoLoaderTask != null) {
            trackInfoLoaderTask.cancel(true);
            trackInfoLoaderTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.share:
                // With a service track, the share text is the service's now-playing text in
                // listening_to form, unless it is the no_track string, followed by the url when
                // the item shows one. Otherwise the list's current item is used, and the app label
                // is the final fallback.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabel.get(this, fallbackTextResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh replaces the list and
                // setupTrackList scrolls back.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            // The shuffle entries leave result false, so super also handles them after the mode
            // changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        // Any item not handled here, or handled with result false, goes to super.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause stores the list position and player state in the activity's own preferences.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills in the track info dialog, or starts loading the track info for
     * the "getting track info" dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Fills the five sections only while showingTrackInfo is set and the view exists.
                // An empty title falls back to the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog's views have
                            // been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // Non-live items are looked up by a task chosen by source. Assets use MetadataTask
                // on a file descriptor opened in the assets. Everything else uses StreamInfoTask,
                // whose listener passes its result to showTrackInfo.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream is fetched with MetadataFetchTask only when hasNewLastBadHtml allows
                    // it. Otherwise the info dialog opens at once with an empty result.
                    if (item.source.isLive()) {
                        if (hasNewLastBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask loader = new MetadataFetchTask(new Audio233818TrackLoaderCallback(this, item));
                            trackInfoLoaderTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            MetadataTask loader = new MetadataTask(new Audio233818TrackInfoCallback(this, item));
                            trackInfoLoaderTask = loader;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fullPath;
                                // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                // A null or empty folder leaves "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fullPath = folder + "/" + path;
                                } else {
                                    fullPath = path;
                                }
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup is dropped and a
                                // runnable for the item is posted instead.
                                e.printStackTrace();
                                trackInfoLoaderTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask loader = new StreamInfoTask(listener);
                            trackInfoLoaderTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, the progress dialog is removed on a later pass of the
                    // main loop rather than during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int modeId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem radioButton = submenu.findItem(modeId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int modeId;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    // Any other repeat mode checks the off item.
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem radioButton = submenu.findItem(modeId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The manager's static slot gets a list built with the storage key and the stored modes but
     * without resource arrays. The intent then passes the four resource ids, the file name and a
     * save-after flag. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233818_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233818/playlist_715704_674155_233818";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio233818_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233818_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233818_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233818_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233818_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233818_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed. A manager status of EXPANDED expands again, SAVED
        // reloads with a 24 hour age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio233818_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds;
                maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is in progress. onCreate treats its
        // presence as a lookup to restart.
        AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            outState.putParcelable(ARG_GETTING_TRACK_INFO, item);
        }

        outState.putString(ARG_SAVED_BAD_HTML, lastBadHtml);

        outState.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live dialog view, so the restored dialog reopens at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(ARG_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }

        outState.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(ARG_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(ARG_NEED_REFRESH, needRefresh);

        outState.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(ARG_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read here but not passed on: both intents below send player type 0.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless already bound or binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intentStart = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null,
                this, AudioService.class);
            intentStart.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intentStart, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, audioService may be null, and updateSeekBar then just
        // disables the bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The list is saved only when expandable and when the manager is not already saving or
            // expanding, so two writes do not overlap.
            if (!Audio233818_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding when bound or still binding keeps bind and unbind paired. serviceBinding is
        // reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are set to null so the lazy lookups find fresh views after the activity starts
        // again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup, so the saved state and the Stopped comparison see the
        // text even without a view.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Creates the adapter once and afterwards swaps the list into it. It scrolls to the
     * "listIndex" saved by savePlaybackState, defaulting to 0. A pending sync starts track 0 when
     * the service is stopped, or paused on a different list.
     */
    private void setupTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233818));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaybackSync && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * The stored name comes from the shared "AudioActivity" preferences, with OFF when nothing is
     * stored. The playlist, service and OFF fallbacks run only when the preferences object is
     * null, since valueOf never returns null. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as loadRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (-1 when none, saved as 0) as "listIndex", plus the
     * list's playback state name and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (offset == -1) {
                offset = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", offset);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value, such as 99,
     * throws IllegalArgumentException with "Invalid type: 99".
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * True only when both exist and isSamePlaylist matches the service's list. It says nothing
     * about whether audio is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Hands target to the service while keeping the service's place in it. When the service
     * already holds a list that is not even the same list as target, the method returns early and
     * the service keeps its own list. Otherwise the service always ends up holding target, with
     * trackIndex 0.
     */
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service's list is the same list but not a match for the activity's, the
                // service's current track is found in target. The service's own index is kept
                // while it still points at the service's current item. Otherwise the item is
                // looked up in target by identity, then by uri. For example, service index 3 whose
                // track now sits at 5 in target gives index 5. No match leaves target's index
                // unchanged.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(target)) {
                        return;
                    }
                    int currentTrackIndex = serviceList.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = target.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = target.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (target.isValidIndex(currentTrackIndex)) {
                        target.setCurrentIndex(currentTrackIndex);
                    }
                }

                // target also takes the service's playback state, so rows and saved state show
                // what the service is doing.
                target.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Below API 23 no special access is needed, so the result is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * PHONE_TYPE_NONE, such as on a device without telephony, gives false. Ringtone entries and
     * ringtone setting both depend on this result.
     */
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }
        else {
            // Can't tell. Optimistically assume we are OK.
            result = true;
        }
        return result;
    }

    /**
     * Collapses the refresh action view when the item exists, and always clears any queued spinner
     * request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet, the request is queued in startProgressWhenReady for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void updateSeekBar() {
        // The bar is enabled only when the service holds this list. Its maximum is the duration,
        // and its progress and the time labels come from the service, with -1 shown as 0:00. The
        // progress updater is posted when the service is playing. The change listener is set again
        // on each call and seeks the service only for user drags while the service holds this
        // list, but the time label follows every drag.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int offset = audioService.getPosition();
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.format(offset));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    offset = audioService.getDuration();
                    if (offset != -1) {
                        setTotalTime(TimeFormatter.format(offset));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager takes the list through its static slot before the SAVE request, so the service
     * writes the current list to "Audio233818_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233818.PlaylistManager.action.SAVE", null, this, Audio233818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233818_playlist.json");
        Audio233818_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Brings the cache states of the playlist's items in line with the player.
    final class CacheStateTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * doInBackground dereferences this without a check, so it must be set before execute.
         */
        Audio233818 activity;

        /**
         * Walks the playlist and, for each item: clears the cached flag unless cache-on-start is
         * on and the file exists; downloads QUEUED items when cache-on-queue is on; marks PLAYING
         * or STREAMING entries of other tracks as STOPPED; and marks the service's current track
         * as STREAMING, PLAYING or PAUSED. Without a service, only the cached flags are fixed. It
         * returns whether anything changed, and the loop stops early when cancelled.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheOnStart = CacheSettings.isCacheEnabled();
                boolean cacheOnQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands in for its
                    // current item, so no row counts as the service's current track.
                    AudioItem currentService = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem current = activity.playlist.getItem(i);
                        if (current != null) {
                            String key = current.uri;
                            boolean sameItem = current.isSameTrack(currentService);

                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // For example, with cached true and cache-on-start off, the flag
                                // is cleared. With cache-on-start on but the file missing, it is
                                // cleared too. Only when cache-on-start is on and the file exists
                                // does the flag stay.
                                if (cacheItem.cached && !(cacheOnStart && activity.isCachedFileAvailable(key))) {
                                    activity.audioCacheService.putBoolean(key, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheOnQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (current.isDownloadable() && !current.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(current.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                                    activity.audioCacheService.putItem(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the cache held the key, so the service's
                            // current track always gets an entry for its playing, streaming or
                            // paused state.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putItem(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem current = activity.playlist.getItem(i);
                        if (current != null) {
                            String key = current.uri;
                            if (activity.audioCacheService.contains(key)
                                    && activity.audioCacheService.getItem(key).cached
                                    && !(cacheOnStart && activity.isCachedFileAvailable(key))) {
                                activity.audioCacheService.putBoolean(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only for an uncancelled pass that changed something, and only while
            // the recycler exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each save and its
     * restore must use the same key.
     */
    static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String ARG_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    static final String ARG_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String ARG_SAVED_BAD_HTML = "LastBad7Html";
    static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String ARG_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String ARG_NEED_REFRESH = "NeedRefreshAction";
    static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String ARG_STATUS_TEXT = "StatusText";

    /**
     * Keys in the shared "com.mivorio.dev674155.app715704.AudioActivity" preferences. The values
     * are enum constant names, parsed with valueOf when read.
     */
    final static String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    final static String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The group id of the track info menu entry. It must stay apart from 1 to 4 and 11 to 19,
     * since onContextItemSelected dispatches on group id alone.
     */
    static final int TRACK_INFO_GROUP_ID = 6;
}
