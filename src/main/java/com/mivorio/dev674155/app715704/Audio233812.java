/*
 * Runs the audio player screen. It shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the seek bar, title, play and pause buttons and the shuffle and
 * repeat indicators in step with broadcasts from that service. The playlist is built straight from
 * resource arrays, or, when it can expand, comes from Audio233812_PlaylistManager, which answers
 * LOAD and EXPAND requests with broadcasts that swap in a new playlist and push it into the
 * service. Binding and receiver registration happen in onStart and are undone in onStop, so any
 * code that uses the service must cope with a null audioService. Long-press actions set a track as
 * a ringtone, notification or alarm sound after a write-settings and storage-permission chain;
 * they also share text, manage cached downloads, and fetch track metadata through two managed
 * dialogs.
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's listener for both
 * track taps and long-press menus. The PlaylistAdapter built in refreshList receives this activity
 * for each of those roles.
 */
public class Audio233812 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Named preferences file that holds the shuffle and repeat modes. savePosition and refreshList
     * use getPreferences instead, which is a separate per-activity file, so the list position and
     * the modes are stored in different files.
     */
    private static final String PREFS_NAME = "com.mivorio.dev674155.app715704.AudioActivity";

    /**
     * Keys that savePosition writes into the activity's own preferences. Of these, refreshList
     * reads back only PREF_LIST_INDEX, to restore the scroll position.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * These keys in PREFS_NAME store enum constant names. getShuffleMode and getRepeatMode parse
     * them with valueOf, so a stored string that is not a constant name throws
     * IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean sFirstLaunch = true;
    /**
     * A single checker shared by all instances of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and also painted onto
     * the music controls.
     */
    private int toolbarColor;

    // True when the playlist can be expanded
    private boolean playlistExpandable;

    // During refresh, initiate playback of the first track
    private boolean refreshPending;

    // Set while the activity is being recreated
    private boolean retainingInstance;

    // Activity-related attributes.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefreshAction is set. It stays null until
     * onCreateOptionsMenu runs, and is set back to null when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that was made before the menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and the flag survives rotation
     * through the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set in onCreate when the
     * playlist can expand and is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;

    // Current playlist
    private Playlist playlist;

    // Used to attach to an instance of AudioService
    private AudioService audioService;
    /**
     * Bound in onStart, and again from playTrack when no binding exists yet. Until
     * onServiceConnected runs, audioService is null and every caller in this class checks for
     * that.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service
            audioService =
                    (AudioService)((ServiceBinder)service).serviceReference.get();

            // Mark as bound
            serviceBound = true;

            // Update the display with any new playlist state
            updateSeekBar();
            // A service found already paused starts the blink timer right away, so a screen that
            // reconnects to a paused service shows the blinking time without waiting for a state
            // broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If our playlist matches the one in the AudioService,
            // use the service's copy instead.
            if (playlist != null && audioService != null) {
                // There are three cases. If the service holds a non-empty copy of the same
                // playlist, that copy replaces ours so both sides share one object. If the service
                // holds no playlist or an empty one, it is given ours. If it holds a different
                // non-empty playlist, it is left alone.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        // Whenever this class hands the service a playlist, it also resets
                        // trackIndex to 0 and clears auto-play, as it does here.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            // The adapter is switched to the service's copy, so the list rows and
                            // the service read the same Playlist object.
                            playlistAdapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh plays track 0 as soon as the service exists, then clears the
                // flag so it fires only once. refreshList applies the same flag when it runs after
                // binding.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Make sure we reflect the requested modes that
            // were read from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared here; audioService keeps its last reference. onStart
        // binds again only after onStop has reset both serviceBound and serviceStarting.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Mark that we need to bind again
            serviceBound = false;
        }
    };

    // Used to attach to an instance of AudioCacheService
    private AudioCacheService audioCacheService;
    private CacheConnectionHandle cacheConnectionHandle;
    private boolean cacheBound;
    /**
     * On connect, this connection asks the cache service to load this activity's own cache file.
     * CacheSyncTask and the download, cancel and delete menu actions then work through
     * audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

            // Mark as bound
            cacheBound = true;

            // Load the cache for this activity
            audioCacheService.requestCache("Audio233812_cache.dat");
        }

        // Disconnect clears the bound flag and the connection handle. The audioCacheService
        // reference itself is not reset here.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Mark that we need to bind again
            cacheBound = false;
            cacheConnectionHandle = null;
        }
    };

    // True while bound to the audio service
    private boolean serviceBound = false;

    // Set to true when the service is about to
    // bind, but may not be bound yet
    private boolean serviceStarting = false;

    // Configuration settings that control the context menu
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the Share item both when the context menu is built and when that item is
     * chosen.
     */
    private boolean shareEnabled = true;

    /**
     * Controls the toolbar Share action in onCreateOptionsMenu. When it is true the action is
     * pinned as always shown with a share icon; when it is false the action is removed from the
     * menu.
     */
    private boolean showShareAction = true;

    // Track information task that is currently running
    TrackInfoTask pendingTask;
    /**
     * pendingTask and pendingItem describe an in-flight metadata fetch. Both are set in
     * onPrepareDialog and cleared by showTrackInfo, by cancelling dialog 3, or in onDestroy.
     * pendingItem is also saved across rotation, so onPrepareDialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * URL of a live stream whose page should not be fetched again; isNewHtml compares against it.
     * The field is volatile, so a write from any thread is visible to the main thread that reads
     * it.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is showing. It is saved across recreation and read by onCreate when
     * choosing the load age, and by onPrepareDialog before it fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Root of the inflated track-info layout. onCreateDialog(2) creates it once, and
     * onPrepareDialog and onSaveInstanceState read its child views.
     */
    private View trackInfoView;
    /**
     * Text shown in dialog 2. showTrackInfo fills these fields, and they are saved and restored
     * with the instance state so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog, and reset to 0 by showTrackInfo for each new
     * result.
     */
    int trackInfoScrollY;

    /**
     * A value of -1 in either field means no permission request is in progress. pendingRequestCode
     * is 1, 2 or 3 for ringtone, notification or alarm, and pendingPermissionType holds the track
     * index passed in from the context menu.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Views are looked up on first use and cached. trackTitleText and seekBar are dropped in
     * onStop, so the next lookup finds the views of the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleText;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, and it is
     * saved across recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Cancelled and dropped in onStop, so a running sync stops walking the playlist while the
     * screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Returns true when no TelephonyManager is available or when its phone type is not
     * PHONE_TYPE_NONE. Only a device that reports no phone radio gets false, which hides the
     * ringtone menu item and makes setAudioAs refuse TYPE_RINGTONE.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 (Marshmallow) onward, the write-settings grant is checked with
     * Settings.System.canWrite. Older releases have no such runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio233812.this);
        }
        else {
            return true;
        }
    }

    /**
     * Looks the view up only on first use and caches it. A layout without time_current simply
     * ignores the call.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * The requested state is ANDed with isPlayingCurrentPlaylist, so while the service plays a
     * different playlist this screen shows the play button. Exactly one of the two buttons is
     * visible: for example, playing=true with a matching playlist hides play and shows pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starting colors, used until applyThemeColors runs. The accent keeps this value if the
     * toolbar theme attribute does not resolve and no explicit color is given.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Label resource passed to AppLabel.get to build the fallback share text when no track text is
     * available. It starts at -1.
     */
    int shareLabelId = -1;
    /**
     * Paints the transport controls and time labels with accentColor, and the shuffle and repeat
     * indicators with secondaryColor, a second color derived from the same toolbar theme. A color
     * of -1 means the accent is read from the toolbar theme; onCreate makes that call first.
     * onToolbarSwatchReady later repaints with the swatch's foreground color.
     */
    private void applyThemeColors(int color) {
        // Without a given color, take it from the toolbar theme
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            accentColor = color;
        }

        // Compute a secondary accent color using
        // the toolbar theme
        secondaryColor = accentColor;
        // secondaryColor starts out equal to the accent, so it stays the accent when the theme
        // attribute is missing.
        int secondaryToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryToolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, secondaryToolbarTheme), accentColor);
        }

        // Each view is looked up fresh and null-checked, so this works whether or not the music
        // controls stub has been inflated.
        ImageView imageView = (ImageView)findViewById(R.id.play);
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
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Toggled by the blink runnable. It starts false, so the first tick hides the time and the
     * next one shows it again; this alternation continues while the timer runs.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler used to post track-info results and dialog removals from task callbacks
     * back onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Drives the blinking of the current time while playback is paused. It is started when the
     * service reports Paused, and stopped with the time forced visible on Preparing, Playing and
     * Stopped, and again in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeText != null) {
                        if (blinkOn) {
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeText.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Polls the service and reposts itself every 1000 ms for as long as isPlaying stays true; once
     * playback stops, the chain ends by itself. updateSeekBar starts the chain, and a position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores the text in statusText before touching the view, so the title is kept even when the
     * view is absent and can be written out in onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(statusText);
        }
    }

    /**
     * SHUFFLE only switches the tint to the accent color and keeps whatever drawable is already
     * set. Every other mode restores the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, repaints the
     * indicator, saves the mode and optionally shows a toast. A shuffle happens once per call, at
     * the moment the mode is switched on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the playlist held by the service, unless
        // it already has the same order as our own playlist.
        final Playlist sList =
                audioService != null ? audioService.getPlaylist() : null;
        // When the service list already has the same order as ours it is not shuffled again, so
        // both lists keep one order. When our playlist is null, the service list is shuffled on
        // its own.
        if (sList != null) {
            sList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !sList.hasSameOrder(playlist)) {
                    sList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save to preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously. getShuffleMode reads this value back on every call, so the
        // stored preference decides the mode everywhere in this class.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a toast with the given message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. OFF and the default case show the plain icon in the
     * secondary color, while ALL_TRACKS shows the plain icon in the accent color, so only the tint
     * tells OFF from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike setShuffleMode, this passes the mode to the service through setRepeatMode rather than
     * by writing a field on the service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save to preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast with the given message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Refreshes the seek bar from the service. The view is looked up again on every call because
     * onStop drops it. The bar is enabled only while the service is playing this activity's
     * playlist. The max is the track duration, in the same units as getPosition and
     * TimeFormatter.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service plays some other playlist the bar is disabled, so a drag here
            // cannot seek a track this screen does not show.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only when no title view is cached.
                    // That happens after onStop drops the view or after playTrack clears it.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts progressUpdater, which keeps rescheduling itself while isPlaying
                    // stays true.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh. Only changes made by
                // the user are handled: they seek when this playlist is the one playing, and the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons are refreshed here too, since updatePlayPauseButtons applies the
                // same playlist match.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs these checks in order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not live and, for TYPE_RINGTONE only, the device has a phone. The first
     * failed check shows a long toast and stops. On success SetRingtoneService receives the item,
     * the playlist folder and the type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        // First of all, make sure external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We must have a valid playlist
            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    // Live items are refused with a toast that names the requested sound type
                    // through getRingtoneTypeName.
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        setRingtone.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when both objects exist and the service holds the same playlist as this screen.
     * Seeking, button state, previous and next routing, and the service receiver are all gated on
     * it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resolves the URI through the cache service's stored value and tests whether that file exists
     * on disk. CacheSyncTask uses it to clear stale cached flags.
     */
    private boolean isCacheFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getValue(uri)).exists();
    }

    /**
     * Stores the request so later callbacks can resume it, then takes one of three paths. If the
     * permission is already granted, the sound is set at once. If the user denied it before, a
     * rationale dialog appears whose OK asks again. Otherwise the system prompt is shown and
     * onRequestPermissionsResult finishes the job. The second argument carries the track index
     * chosen in the context menu.
     */
    private void ensureStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = ringtoneType;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining why we need the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so which tells OK from
                                // Cancel. Only OK keeps the pending request alive for
                                // onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio233812.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have the needed permission, so go ahead and set the ringtone now
            switch (requestCode) {
                // requestCode selects the sound type: 1 for ringtone, 2 for notification, 3 for
                // alarm, matching the context-menu groups. The ringtoneType argument is passed on
                // as the track index.
                case 1: {
                    setAudioAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAudioAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAudioAs(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Clear so we don't pick up the request again
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. OK opens the system page that manages this package's
     * write-settings grant, and onActivityResult picks up the stored request under
     * REQUEST_SYSTEM_SETTINGS. Cancel, the back key or an outside tap drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Send the user to the settings page to let the user set the policy
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                                startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Clear the pending request, since the user does
                                // not want to enable the permission
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                            default: {
                                // Clear the pending request, since the user does
                                // not want to enable the permission
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending request, since the user does
                        // not want to enable the permission
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Maps the three supported RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so callers may pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Player type read from PodcastPreferences; it is refreshed on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's state and current index. It is called from onPause and before a
     * manual refresh, so the list reopens at the same place.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * One Toast is reused for every showToast call, so rapid shuffle or repeat toggles update a
     * single toast's text instead of creating a new toast each time.
     */
    private Toast toast = null;
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener, so it has to switch on which. cancelClickListener covers
     * the back key and outside taps, which fire no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelClickListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelClickListener)
                .create()
                .show();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; a null URL counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            // Play the selected item.
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the track current in the playlist, then reads the item from the adapter at the same
     * position, so the playlist and the adapter must hold the same order. The service then
     * receives this playlist and a play intent carrying the index. If the service is not bound yet
     * it is bound with that intent; otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int which) {
        // Inform the playlist that we selected a
        // specific item.
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        // Get the selected item so the service
        // can play it.
        PlaylistAdapter listAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at this position or the service is not
        // connected, although the playlist's current index has already moved.
        final AudioItem currentItem = listAdapter != null ? (AudioItem)listAdapter.getItem(which) : null;
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                // Communicate with the service in order
                // to start playing the correct track.
                final Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", which);
                startService(intent);

                // Cleared so that the next updateSeekBar loads the new track's now-playing text
                // instead of keeping the old title.
                trackTitleText = null;

                // If we are not bound, bind now. Otherwise, just
                // update the seek bar.
                if (!serviceBound) {
                    // serviceStarting stops onStart from binding a second time before
                    // onServiceConnected arrives.
                    serviceStarting = true;
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Group IDs are offsets from Menu.FIRST, which is 1: track info is group 6, ringtone 1,
     * notification 2, alarm 3 and share 4, matching the cases in onContextItemSelected. The item
     * ID is the row position, which that method reads back as the track index.
     */
    private void setupContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. An invalid index adds no items
                // at all, not even a header.
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        setupContextMenu(menu, position);
    }

    /**
     * The item ID carries the track index that setupContextMenu stored, and the group ID selects
     * the action. An item ID of -1 and any unknown group go to the superclass. Every handled group
     * returns true, even when its own checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Each sound type first needs the write-settings grant and then the storage
                // permission. When the first is missing, requestWriteSettingsPermission and
                // onActivityResult chain into ensureStoragePermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // An item with neither title nor URI yields an empty string, which
                            // falls back to the listening_to text built with the app label.
                            String content = buildNowPlayingText(selectedItem);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to,
                                        AppLabel.get(this, shareLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        // pendingItem feeds onPrepareDialog(3), which starts the metadata fetch
                        // when showDialog(3) opens the progress dialog.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads a downloadable, non-live item, through the bound cache service when there
            // is one and otherwise by starting AudioCacheService with a DOWNLOAD intent. Group 11
            // passes true as the third downloadAudio argument and as AUTOPLAY; group 12 below
            // passes false for both.
            case 11: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(selectedItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(selectedItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it, this group does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both simply play the chosen track.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so a long press on another row cannot pause or stop what
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Rewinds a track to 0. For the row now playing, the service seeks to 0; in every
                // case where the cache service is bound, 0 is stored under the track's URI. The
                // list redraws only when one of these happened.
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.putInt(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file through the bound service or, without one, by starting
                // AudioCacheService with a DELETE intent.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Expanding the refresh item's action view shows the refresh progress. If onCreateOptionsMenu
     * has not found the item yet, the request is parked in startProgressWhenReady and replayed
     * there.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any parked request, so a later menu build does not show progress for work that
     * has already ended.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds the current playlist to the list. The adapter is created on the first call and reused
     * afterwards, and the row saved by savePosition is restored each time. Callers must assign
     * playlist before calling this.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio233812));
            } else {
                PlaylistAdapter listAdapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // Reads from the activity's own preferences, the file savePosition writes; the default
            // of 0 scrolls to the top.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int savedPosition = settings.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedPosition);
                }
            }

            // Start playing the first track in the newly loaded list.
            if (refreshPending && playlist != null && audioService != null) {
                // Playback starts only when the service is stopped, or paused on a different
                // playlist; a paused matching playlist is left for the user to resume. The flag is
                // cleared whenever this check runs.
                boolean playlistsMatch =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The saved preference decides the mode. The stored string defaults to SEQUENTIAL when no mode
     * has been saved, and valueOf turns it back into a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Read the saved mode from preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If no mode was saved in preferences, then we will
        // get it from one of the objects.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, for the repeat key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Read the saved mode from preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // If no mode was saved in preferences, then we will
        // get it from one of the objects.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Play hands the playlist to the service again and starts the current index, or 0 without a
     * playlist. Previous and next go to the service when it plays this playlist; otherwise they
     * only move this playlist's cursor and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist being true guarantees that audioService is non-null in
                // this branch.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, reading the current one from preferences so the
                // saved state drives the choice.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233812_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an expandable playlist descriptor carrying the current modes and the storage key,
     * hands it to the playlist manager through its static slot, and asks the manager to expand
     * from the track resource arrays and save the result. The outcome arrives at
     * PlaylistManagerReceiver as a PLAYLIST_EXPANDED or ERROR broadcast, which hides the progress
     * that this method shows.
     */
    private void expandPlaylist() {
        // Create an Intent and send it to the playlist service
        // so that it expands the playlist.
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233812_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233812/playlist_715704_674155_233812";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The descriptor is set before the intent is sent, so the manager can find it when it
        // handles EXPAND.
        Audio233812_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233812_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233812_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233812_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233812_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233812_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh button since we are expanding the playlist now.
        showRefreshButton();
    }

    /**
     * maxAge is in milliseconds and is passed through to the manager, which answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second answer triggers expandPlaylist.
     */
    private void loadPlaylistService(long maxAge) {
        // Send an Intent to the playlist service to load a saved playlist
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.action.LOAD",
                null, this, Audio233812_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233812_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks the manager to
     * write the JSON file. It is called from onStop and after each successful load.
     */
    private void savePlaylist() {
        // Send an Intent to the playlist service to save the playlist
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.action.SAVE",
                null, this, Audio233812_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233812_playlist.json");
        Audio233812_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the controls and the list, restores dialog and refresh state, then obtains the
     * playlist. A playlist that cannot expand is built directly from resources; one that can is
     * requested from the playlist manager. When the manager is already busy, only the refresh
     * flags are set and the playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Update the title
        setToolbarTitle(R.string.Audio233812_activity_title);

        // Inflate the music controls
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the ID from its own layout instead of taking a
            // new one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up click event handlers
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore any saved state
        boolean pendingTrack = false;
        // These restored values let a rotated screen reopen the track-info dialog or its fetch;
        // pendingTrack records that one of them was in progress. The keys must match those written
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrack = pendingItem != null || showingTrackInfo;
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

        // If we are loading or expanding, don't do anything here
        // since our receiver will eventually get a broadcast.
        refreshPending = false;
        // When the manager is idle, the expandable check decides between asking the manager to
        // load the playlist and building a fixed one here.
        if (!Audio233812_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether the playlist can expand
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233812_track_types, R.array.Audio233812_track_files);
            // The age limit is 1000L * 60 * 60 * 24 = 86,400,000 ms, one day, for a normal start,
            // and 0 while a track-info dialog or its fetch is being restored.
            if (playlistExpandable) {
                    // Show the refresh button
                    needRefreshAction = true;

                    // Load the playlist service. Force a reload unless
                    // track info is being shown.
                    loadPlaylistService(!showingTrackInfo && !pendingTrack
                            ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                // A fixed playlist is built straight from the four resource arrays with the saved
                // modes, and shown at once without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233812/playlist_715704_674155_233812";
                expander = expander.withResources(this, R.array.Audio233812_track_files,
                        R.array.Audio233812_track_titles, R.array.Audio233812_track_descriptions,
                        R.array.Audio233812_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Fill the list view
                refreshList();
            }
        }
        else {
            // Flag that we need the refresh action
            if (savedInstanceState == null) {
                // This runs only on a fresh start; after recreation these flags were already
                // restored from the saved state.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233812_track_types, R.array.Audio233812_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is already running keeps its progress visible in the new instance.
            if (Audio233812_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Let the device's volume buttons adjust the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize our ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);

        // Remember the display rotation
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme colors to the music controls
        applyThemeColors(-1);
    }

    /**
     * Codes 1 to 3 match the requests made in ensureStoragePermission, and an empty grant array
     * means the prompt was dismissed. On a grant, the stored track index is used with the matching
     * sound type. The pending pair is cleared whatever the outcome, including for codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Set the ringtone.
                    setAudioAs(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Set the notification sound.
                    setAudioAs(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted. Set the alarm sound.
                    setAudioAs(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear so we don't pick up the request again
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * On return from the write-settings screen, the grant is checked again and the result code is
     * ignored. With the grant, a stored request continues into the storage-permission step;
     * without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingPermissionType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingPermissionType);
                }
            }
            else {
                // Clear the pending request, since the user does
                // not want to enable the permission
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * needRefreshAction decides whether the refresh item stays. When it does, a progress request
     * parked by showRefreshButton is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // The refresh progress may have been
            // requested before the menu was ready.
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem menuItem =
                        shuffleSubMenu.findItem(getShuffleMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemToCheck = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;

                    default:
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem menuItem =
                        repeatSubMenu.findItem(itemToCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set consumed return true at once. Everything else, including the two shuffle
     * choices and the repeat choices when there is no playlist, also reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.share: {
                String content = "";
                // Share text prefers the service's now-playing text, plus the item's URI when it
                // shows URLs. Without a current service track, it uses the playlist's current
                // item. The no_track placeholder is never shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        content = buildNowPlayingText(currentItem);
                    }
                }
                // The text goes into EXTRA_TEXT of a plain ACTION_SEND. When it is empty, the
                // listening_to string built with the app label is sent instead.
                String chooserTitle = content;
                if (chooserTitle.length() == 0) {
                    chooserTitle = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                }
                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setType("text/plain");
                intent1.putExtra(Intent.EXTRA_TEXT, chooserTitle);
                startActivity(intent1);
                consumed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }

            case R.id.refresh: {
                // The position is saved first, so the list returns to the same row when the
                // expanded playlist arrives and refreshList scrolls to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This item always reports that there is no current track.
                Toast t = Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG);
                t.show();
                consumed = true;
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the dialog state, refresh flags and status text that onCreate reads back. The scroll
     * offset is written only while the track-info dialog shows, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If a track info request is pending, save its item
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save bad HTML so we don't try again if we don't
        // visit a new page.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Only for expandable playlists: when the screen comes back after being stopped, a last status
     * of EXPANDED expands again, and SAVED reloads the file with a limit of
     * DateUtils.DAY_IN_MILLIS, 86,400,000 ms. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // Continue with whatever the playlist manager last did.
            PlaylistStatus playlistStatus =
                    Audio233812_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load it again and let the service decide
                // from its age whether it needs to expand.
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Display rotation captured in onCreate; it is -1 until then.
     */
    private int rotation = -1;
    /**
     * Binds the playback service, registers the three receivers and refreshes the seek bar; onStop
     * undoes each of these steps. The null checks keep a receiver from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get playback mode from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio playback service
        if (!serviceBound && !serviceStarting) {
            // BIND_AUTO_CREATE creates the service if needed; the START action and the PLAYER_TYPE
            // extra travel with the bind intent.
            serviceStarting = true;
            final Intent intent = new Intent(
                    "com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Show the current state of the service
        updateSeekBar();
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds, unregisters the receivers, drops cached views and hides the refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            if (!Audio233812_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // No need to update UI while we are hidden
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release the audio service
        if (serviceBound || serviceStarting) {
            // Unbinding also covers a bind that is still in progress, which is why serviceStarting
            // is checked too.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister receivers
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

        // Don't keep references so they can be
        // garbage collected
        trackTitleText = null;
        // Dropped so that updateSeekBar and setTrackTitle look the views up again after a restart.
        seekBar = null;

        // Hide the refresh progress
        hideRefreshButton();
    }

    /**
     * Cancels an unfinished metadata fetch and stops the blink timer. The service was unbound in
     * onStop, and its reference is only dropped here.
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background. The
     * foreground color is passed on, and -1 there makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Reconciles the cache service's per-track records with the playlist and the service state,
     * and returns whether anything changed so onPostExecute can redraw the list. The activity
     * field must be assigned before execute, because every step dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233812 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheDirty = false;

            // Set when the cache was changed, so that we can inform the UI
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Both cache settings are read once per run.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean queuePendingDownloads = CacheSettings.isAutoDownloadEnabled();
                // If we are still bound to the audio service, we can
                // get the currently-playing item.
                if (activity.audioService != null) {
                    boolean playlistMatches =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, each row is compared against the empty
                    // item instead, so no row counts as current.
                    AudioItem currentItem = playlistMatches ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each row, so cancel(true) from onStop
                    // ends it early with a partial update.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String name = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(name)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(name);
                                if (cacheItem.cached) {
                                    // Clear the flag when the cached file is not available.
                                    boolean available = storageAvailable && activity
                                            .isCacheFilePresent(name);

                                    // A cached flag is cleared both when storage is
                                    // unavailable and when the file is absent. isCacheFilePresent
                                    // also returns false for a null or empty URI, or when no cache
                                    // service is bound.
                                    if (!available) {
                                        activity.audioCacheService.putBoolean(name, false);
                                        cacheDirty = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live start downloading here. A record marked playing or
                                // streaming that is not the service's current track is reset to
                                // STOPPED.
                                if (queuePendingDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService
                                                .downloadAudio(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Stop tracks that are no longer the current one
                                    if (!playlistMatches || !isCurrent) {
                                        activity.audioCacheService.putItem(name,
                                                CacheItem.CacheState.STOPPED);
                                        cacheDirty = true;
                                    }
                                }
                            }

                            // Update the current track to get the
                            // proper Playing or Paused state.
                            if (playlistMatches && isCurrent) {
                                // The current track's record is overwritten from the live service
                                // state on every run, so cacheDirty is set even when the state did
                                // not change. While the player is playing or paused, the list
                                // redraws after each sync.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(name,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.putItem(name,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheDirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(name,
                                            CacheItem.CacheState.PAUSED);
                                    cacheDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service is not bound, so only check
                    // that the cached files are still available.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String name = item.uri;

                            // Without the playback service, only the cached flag is checked.
                            // Playing and queued states are left untouched.
                            if (activity.audioCacheService.contains(name)
                                    && activity.audioCacheService.getItem(name).cached
                                    && !(storageAvailable && activity.isCacheFilePresent(name))) {
                                activity.audioCacheService.putBoolean(name, false);
                                cacheDirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService =
                        activity.audioCacheService;
            }

            // Indicate whether cache was affected if
            // UI needs an update.
            return new Boolean(cacheDirty);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache skips the redraw; the result is the Boolean built
         * in doInBackground.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text. Title, album, artist and value of year join as "Intro (Live Set,
     * Band)" for title Intro, album Live Set and artist Band. A remote item adds " " plus its URI.
     * Without a title, only the URI is used. A non-empty result is wrapped in the listening_to
     * string; a null item, or one with neither title nor URI, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String content = "";
        if (item == null || item.title == null || item.title.length() <= 0) {
            if (item != null) {
                if (item.uri != null && item.uri.length() > 0) {
                    content = item.uri;
                }
            }
        }
        else {
            content = item.title;
            // Show metadata if available
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            boolean albumPresent = album != null && album.length() > 0;
            boolean artistPresent = artist != null && artist.length() > 0;
            boolean yearPresent = year != null && year.length() > 0;
            // The parentheses list album, artist and year in that order, skipping empty ones. For
            // example, year alone gives "Intro (1999)", and artist with year gives "Intro (Band,
            // 1999)".
            if (albumPresent || artistPresent || yearPresent) {
                content += " (";
                if (albumPresent) {
                    content += album;
                    if (artistPresent) {
                        content += ", " + artist;
                    }
                    if (yearPresent) {
                        content += ", " + year;
                    }
                } else if (artistPresent) {
                    content += artist;
                    if (yearPresent) {
                        content += ", " + year;
                    }
                } else if (yearPresent) {
                    content += year;
                }
                content += ")";
            }
            // showsUrl decides whether the URI is appended, and it is checked only when a title
            // exists.
            if (item.showsUrl()) {
                if (content.length() > 0) {
                    content += " ";
                }
                content += item.uri;
            }
        }
        return content.length() > 0 ? getString(R.string.listening_to, content) : "";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving the scroll row here covers every way of leaving the screen. retainingInstance is
     * reset because onRetainCustomNonConfigurationInstance, which sets it, runs after onPause
     * during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track details, and dialog 3 is the indeterminate progress shown while they
     * are fetched. Both are managed dialogs, created once and refilled in onPrepareDialog; any
     * other ID goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal = null;
        switch (id) {
            case 2: {
                final LayoutInflater inflater =
                        LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read its child
                // views later.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                retVal = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                retVal = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one. With no task running, cancelling
                // only dismisses it.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancel our pending task if one is running
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }
            default: {
                retVal = super.onCreateDialog(id);
                break;
            }
        }
        return retVal;
    }

    /**
     * Runs on every showDialog call. For dialog 2 it copies the trackInfo fields into the view;
     * for dialog 3 it starts the fetch for pendingItem, which is also how a rotated screen resumes
     * a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section has a heading, a divider line and a text view, shown
                // together when its value is non-empty and hidden together otherwise. The title
                // row is always shown, with a placeholder when the title is empty.
                final View headingSpacer =
                        trackInfoView.findViewById(R.id.artist_heading);
                final View lineSpacer =
                        trackInfoView.findViewById(R.id.artist_line);
                final TextView headingTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingSpacer != null) {
                        headingSpacer.setVisibility(View.VISIBLE);
                    }
                    if (lineSpacer != null) {
                        lineSpacer.setVisibility(View.VISIBLE);
                    }
                    if (headingTextView != null) {
                        headingTextView.setText(trackInfoArtist);
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingSpacer != null) {
                        headingSpacer.setVisibility(View.GONE);
                    }
                    if (lineSpacer != null) {
                        lineSpacer.setVisibility(View.GONE);
                    }
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                }
                final View albumSpacer =
                        trackInfoView.findViewById(R.id.album_heading);
                final View albumLineSpacer =
                        trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumSpacer != null) {
                        albumSpacer.setVisibility(View.VISIBLE);
                    }
                    if (albumLineSpacer != null) {
                        albumLineSpacer.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumSpacer != null) {
                        albumSpacer.setVisibility(View.GONE);
                    }
                    if (albumLineSpacer != null) {
                        albumLineSpacer.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                final View yearSpacer =
                        trackInfoView.findViewById(R.id.year_heading);
                final View yearLineSpacer =
                        trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearSpacer != null) {
                        yearSpacer.setVisibility(View.VISIBLE);
                    }
                    if (yearLineSpacer != null) {
                        yearLineSpacer.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearSpacer != null) {
                        yearSpacer.setVisibility(View.GONE);
                    }
                    if (yearLineSpacer != null) {
                        yearLineSpacer.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastSpacer =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineSpacer =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastSpacer != null) {
                        shoutcastSpacer.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineSpacer != null) {
                        shoutcastLineSpacer.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastSpacer != null) {
                        shoutcastSpacer.setVisibility(View.GONE);
                    }
                    if (shoutcastLineSpacer != null) {
                        shoutcastLineSpacer.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                final View descriptionSpacer =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineSpacer =
                        trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionSpacer != null) {
                        descriptionSpacer.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineSpacer != null) {
                        descriptionLineSpacer.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the saved offset is applied after the description has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionSpacer != null) {
                        descriptionSpacer.setVisibility(View.GONE);
                    }
                    if (descriptionLineSpacer != null) {
                        descriptionLineSpacer.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // For live items, the stream's metadata page is fetched unless its URL equals
            // lastBadHtml, in which case an empty result is shown. Other items read tags from a
            // bundled asset, or through a StreamInfoTask on their URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask metadataFetchTask =
                                new MetadataFetchTask(new Audio233812TrackLoadCallback(this, item));
                        pendingTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        // Can't get a new HTML page with the same URL,
                        // so we will just show what we have.
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        MetadataTask metadataTask =
                                new MetadataTask(new Audio233812TrackInfoCallback(this, item));
                        pendingTask = metadataTask;
                        try {
                            // An asset path is prefixed with the playlist folder: folder "audio"
                            // and URI "intro.mp3" open "audio/intro.mp3". A null or empty folder
                            // uses the URI as it is.
                            String pathname = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null &&
                                    !"".equals(folder)) {
                                pathname = folder + "/" + pathname;
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio233812ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch. The removal is posted, so it runs
                // after the current showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from the metadata tasks' listener. The pending task is cleared at once, and all
     * dialog and field updates are posted to the handler. A failed fetch (null result) only
     * removes dialog 3 and shows a toast.
     */
    void showTrackInfo(final AudioItem item, final TrackResult finalTrackResult) {
        // Clear the pending item since our task finished already.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(finalTrackResult == null ? new Audio233812TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackResult.empty() is compared by reference, so only that shared empty
                    // result skips the song title and the stream statistics.
                    if (finalTrackResult != null && finalTrackResult != TrackResult.empty()) {
                        final String CRLF = System.getProperty("line.separator");
                        // For example, item title "Station" and song "Tune" give "Station", two
                        // line separators, then "Tune".
                        if (finalTrackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + CRLF + CRLF + finalTrackResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online. The listener counts and bitrate are
                        // formatted into the string resources, one per line, for a live stream.
                        trackInfoShoutcast = !item.source.isLive() ? "" :
                                (finalTrackResult.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + CRLF +
                                        getString(R.string.metadata_current_listeners,
                                                finalTrackResult.currentListeners,
                                                finalTrackResult.uniqueListeners) + CRLF +
                                        getString(R.string.metadata_peak_listeners,
                                                finalTrackResult.peakListeners) + CRLF +
                                        getString(R.string.metadata_max_listeners,
                                                finalTrackResult.maxListeners) + CRLF +
                                        getString(R.string.metadata_bitrate, finalTrackResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are a remote file's tags; a stream has none, so
                    // their rows are hidden in the dialog.
                    trackInfoArtist = finalTrackResult != null ? finalTrackResult.artist : "";
                    trackInfoAlbum = finalTrackResult != null ? finalTrackResult.album : "";
                    trackInfoYear = finalTrackResult != null ? finalTrackResult.year : "";
                    trackInfoDescription = item.description;
                    // Each fresh result opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set the flag indicating that this is the
                    // dialog we were showing, so that it can be
                    // restored when we rotate the device.
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // dialog view.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded playlist to the service. If the service holds a list that neither
     * matches the current playlist nor is the same playlist as the new one, the method returns
     * without touching the service. Otherwise it points the new list at the service's current
     * track, copies the playback state, and installs the list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList =
                    audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Point the playlist at the track the service
                    // is playing, searching by item and then by URI.
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept only if its item still equals the service's
                    // current item. Otherwise that item is looked up in the new list, first by
                    // item and then by URI; for example, a match found at row 4 makes 4 the index.
                    // An index that stays -1 leaves the new list's cursor as it was.
                    if (index == -1 ||
                            !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the lists matched, so the new list reports the same Playing,
                // Paused or Stopped state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Refresh the playlist in the audio service.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both swap in the manager's published
     * playlist, reapply the saved modes, sync the service and redraw the list; LOADED also saves
     * the playlist straight back and refreshes the player. NOT_LOADED starts an expansion, and an
     * ERROR carrying ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service had no
                // playlist or held the old one; such a service is then given the new one.
                boolean isMatchingService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                // If the playlist manager loaded a saved playlist, it will be returned here.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio233812_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    // The modes come from preferences, not from the loaded file, so the user's
                    // latest choice wins.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Apply the saved modes to the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist right away
                    savePlaylist();

                    if (isMatchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Update the player in case we are currently playing
                    // and everything matches up.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Start the service to expand this playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as for LOADED, also made before the expanded list replaces the
                // current one.
                boolean isMatchingService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio233812_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    // Go ahead and use the expanded playlist
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Apply the saved modes to the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isMatchingService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Expansion is done, so we can hide the refresh progress
                hideRefreshButton();
            } else if ("com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev674155.app715704.Audio233812.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a status string that
                // is not a constant name.
                String status =
                        intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            // Stop the refresh progress
                            hideRefreshButton();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * All service broadcasts are ignored unless the service is playing this screen's playlist, so
     * playback of some other playlist never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs the STATE extra to hold a PlaybackState name; a missing extra
                // makes it throw NullPointerException.
                String state = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);

                // Update our seek bar for the playing track
                switch (playbackState) {
                    // Preparing shows the pause button and a zeroed time before the duration is
                    // known. Playing calls updateSeekBar, which sets the maximum and restarts
                    // progressUpdater.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // On stop the title is cleared, unless it already shows the no_track text,
                    // which is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Redraw the list items
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast, or 0 if absent. This branch does not look
                // the seek bar up, so it needs the bar already cached.
                if (seekBar != null) {
                    int seekPos =
                            intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");

                // Update the track name
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Empty text becomes the no_track string. While the service is stopped, any
                    // other text is replaced by an empty title, unless the current title is null
                    // or already reads no_track.
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                // An error message replaces the title; when no message is sent, the title stays as
                // it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
