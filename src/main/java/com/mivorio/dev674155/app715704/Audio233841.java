/*
 * An Android screen that lists audio tracks, drives a bound AudioService through start intents,
 * and keeps its controls in step with the service's broadcasts. The track list comes from one of
 * two places. If Playlist.isExpandable reports false for the resource arrays, onCreate builds the
 * list directly from them. Otherwise it is requested from Audio233841_PlaylistManager, and the
 * loaded or expanded list arrives in PlaylistManagerReceiver, which hands it to the service
 * through attachPlaylist. Shuffle and repeat modes are stored in shared preferences and read back
 * by loadShuffleMode and loadRepeatMode, so the menus, indicators, playlist and service agree. The
 * service binding and the three receivers are set up in onStart and released in onStop. Per-track
 * context menu actions cover ringtones (after permission checks), sharing, cache downloads,
 * playback and a track info dialog filled by background fetch tasks.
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * The activity is its own button click listener and also the row click and row context menu
 * listener, which is why refreshList passes it three times to the PlaylistAdapter constructor.
 */
public class Audio233841 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Set up once in onCreate. Later code such as playTrackAt and the broadcast receivers calls
     * recyclerView.getAdapter() without a null check, so it relies on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * refreshList scrolls this manager to the row saved by savePosition, and savePosition reads
     * the first fully visible row back from it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set only in playbackConnection.onServiceConnected and cleared in onDestroy. Until the
     * service connects, the many null checks make play, pause, seek and mode changes on the
     * service do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's copy of the track list. It is replaced by the manager's list on load and
     * expand broadcasts, and by the service's own instance in onServiceConnected when
     * isSamePlaylist reports they are the same list. After that swap, changes to one are seen by
     * the other.
     */
    private Playlist playlist;
    /**
     * Mirrors the last text passed to setTitleText, even while the title view is missing. It is
     * saved in the instance state, and the Stopped and NOW_PLAYING_TEXT handlers compare it with
     * the no_track string.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so expandPlaylist can only be
     * started from the menu when this is true.
     */
    private boolean needRefresh;
    /**
     * True when the list is loaded and saved through the playlist manager rather than built from
     * resources alone. onRestart and onStop do their manager work only in that case.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found, and it is kept across recreation in
     * START_PROGRESS_STATE.
     */
    private boolean startProgressWhenReady;
    int shareLabelId = -1;
    private boolean instanceRetained;
    private static boolean firstRun = true;
    /**
     * serviceBound becomes true only when the connection callback runs. bindRequested becomes true
     * as soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still pending at stop time is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The title, seek bar, time and button views are looked up lazily by their setters. titleView
     * and seekBar are cleared in onStop, and titleView also in playTrackAt, which forces a fresh
     * lookup. When titleView is null, updateSeekBar also reloads the title from the service.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * applyThemeColors recomputes both colors. accentColor paints the controls and the active
     * shuffle or repeat indicator; tintColor paints an inactive indicator.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = accentColor;
    /**
     * The ringtone type code (1, 2 or 3) and list position kept across permission dialogs and
     * screens, with -1 meaning nothing is pending. The type also serves as the permission request
     * code, matching cases 1 to 3 in onRequestPermissionsResult.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    /**
     * These flags decide both whether onCreateTrackContextMenu adds the ringtone, notification and
     * alarm entries and whether onContextItemSelected acts on them. With the initial false values,
     * those entries are neither shown nor handled.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false,
            alarmAllowed = false;
    /**
     * shareAllowed governs the per-track Share context entry; shareVisible governs the Share item
     * in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * A single Toast is reused by showToast, so a new shuffle or repeat message replaces the text
     * of the one on screen instead of queuing another.
     */
    private Toast toast = null;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * The phase of the paused-time blink. Each tick of blinker applies the current phase and then
     * flips it, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private View infoView;
    /**
     * True while the track info dialog is on screen. It is saved in the instance state so the
     * dialog's content can be rebuilt, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Created with the no-argument constructor, so it posts to the thread that constructed the
     * activity. Fetch callbacks use it to move dialog and field work onto that thread.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is assigned only by setCurrentTimeText, so ticks before that first
            // call do nothing.
            if(currentTimeView != null) {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then
     * reused through setText.
     */
    private void showToast(String message) {
        boolean showToast = message != null && message.length() > 0;
        if(showToast) {
            if(toast == null)
                toast = Toast.makeText(Audio233841.this, "",
                    Toast.LENGTH_SHORT);

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and isSamePlaylist reports
     * that the service's list is this one. Seeking, prev and next routing, button state and every
     * AudioServiceReceiver branch depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Despite its name, showPlay being true hides the play button and shows pause. For example, if
     * the service is playing another screen's list, showPlay is false, so play stays visible and
     * pause is hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = isPlaying && isPlayingThisPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even if the
     * title view is not found.
     */
    private void setTitleText(String text) {
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
     * forces the time text visible, so stopping between ticks cannot leave it hidden.
     */
    private void stopBlink() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Returns both the bar and the elapsed time text to zero. It is used when the service reports
     * Stopped.
     */
    private void resetSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the cache service for the file path stored under the URI and returns true only if that
     * file exists. Any null or empty URI, or an unbound cache service, gives false before the File
     * is built.
     */
    private boolean isCacheFileValid(String audioUri) {
        return cacheService != null &&
                audioUri != null &&
                audioUri.length() > 0 &&
                new File(cacheService.getValue(audioUri)).exists();
    }

    /**
     * Always looks the bar up again, because onStop clears seekBar. The bar is disabled unless
     * this screen's playlist is the one in the service. A position or duration of -1 from the
     * service is shown as 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrackAt or onStop, so this reloads the title
                    // from the service's now-playing text.
                    if(titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second polling loop in progressUpdater, which reposts itself
                    // only while the service is playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each update. Only user drags are handled, and they
                // seek the service only while this playlist is still loaded there, although the
                // elapsed time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                    int progress, boolean fromUser) {
                                if(fromUser && audioService != null) {
                                    if(isPlayingThisPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTimeText(TimeFormatter
                                            .format(progress));
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their localized labels for the failure toasts in
     * setRingtoneFromItem. Any other value throws IllegalArgumentException, so callers must pass
     * one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "
                    + ringtoneType);
        }
        return result;
    }

    /**
     * Marks the row as current, then proceeds only if the adapter returns an item and the service
     * is bound. It gives the service this playlist with autoplay off and sends the play action
     * with the row in the TRACK_INDEX extra. Finally it either binds with that same intent or, if
     * already bound, refreshes the seek bar.
     */
    private void playTrackAt(int position) {
        if(playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null, Audio233841.this,
                    audioService.getClass());
            serviceIntent.putExtra(
                    "com.mivorio.dev674155.app715704.extra.TRACK_INDEX",
                    position);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBar call reload the title
            // text from the service.
            titleView = null;
            if(!serviceBound) {
                bindRequested = true;
                // bindRequested is set before binding so onStart does not start a second bind
                // while this one is pending.
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if(position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id, and
     * onContextItemSelected reads both back. Invalid positions get an empty menu. The Track info
     * entry appears only when the item exists, and the ringtone entry also needs a device with a
     * phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(
            ContextMenu menu,
            int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(0x06, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && hasTelephony())
                menu.add(0x01, position, 0,
                        R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(0x02, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(0x03, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(0x04, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the mode name stored under PLAYLIST_MODE_KEY, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences pref = getSharedPreferences(
                PREFERENCE_KEY, MODE_PRIVATE);
        if(pref != null)
            result = Playlist.ShuffleMode.valueOf(pref.getString(
                    PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        // getString returns the default when the key is absent, so this fallback runs only when
        // getSharedPreferences returned null. The order of preference is then the activity's
        // playlist, then the service, then SEQUENTIAL.
        if(result == null) {
            if(playlist != null)
                result = playlist.shuffleMode;
            else if(audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Mirrors loadShuffleMode for repeat, with OFF as both the stored default and the last
     * fallback. The same valueOf rule applies to unknown names.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences pref = getSharedPreferences(
                PREFERENCE_KEY, MODE_PRIVATE);
        if(pref != null)
            result = Playlist.RepeatMode.valueOf(pref.getString(
                    REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        if(result == null) {
            if(playlist != null)
                result = playlist.repeatMode;
            else if(audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * SHUFFLE keeps the current drawable and paints it with accentColor. SEQUENTIAL and any other
     * mode reset the plain shuffle icon and paint it with the dimmer tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS are painted with
     * accentColor, while OFF and any other mode use tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                        ThemeUtils.resolveColor(
                        Audio233841.this,
                        R.attr.colorPrimary));
                // setColorFilter replaces any earlier filter, so this SRC_IN call fixes the final
                // color of the ALL_TRACKS indicator.
                indicator.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Asks the playlist manager service to LOAD the list from its JSON file, passing maxAge
     * through as the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED
     * broadcast, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.action.LOAD",
                null,
                Audio233841.this,
                Audio233841_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233841_playlist.json");
        playlistIntent.putExtra(
                "com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(playlistIntent);
    }

    /**
     * Stores the pending request, then checks the storage write permission. If it is missing, the
     * code either shows a rationale dialog before asking or asks directly, using ringtoneType as
     * the request code so onRequestPermissionsResult can resume. If the permission is already
     * granted, codes 1, 2 and 3 map to ringtone, notification and alarm, and the pending fields
     * are cleared at once.
     */
    private void ensureStorageAndSetRingtone(
            final int ringtoneType, final int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionCode = index;
        if(ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType is read when OK is tapped, so it must
                                    // still hold the type stored above.
                                    ActivityCompat.requestPermissions(
                                            Audio233841.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionCode = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Audio233841.this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            switch(ringtoneType) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Creates the adapter on first use; otherwise it only swaps the playlist into the existing
     * adapter. It then restores the scroll position saved by savePosition, which defaults to row
     * 0.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null)
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        Audio233841.this,
                        Audio233841.this,
                        Audio233841.this,
                        playlist,
                        R.layout.audio_list_row_audio233841));
            else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listPosition = prefs.getInt(
                        LIST_INDEX_PREFERENCE, 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listPosition);
            }

            // pendingRefresh is reset here, so a pending request restarts playback at row 0 at
            // most once. That happens when the service is stopped, or is paused on a different
            // list.
            if(pendingRefresh && playlist != null && audioService != null) {
                boolean soundsSame = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !soundsSame)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * When the menu item is not yet created, the request is remembered and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a later onCreateOptionsMenu will not restart an animation
     * that has already finished.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist built here carries the storage key, modes and owner name. It is handed over
     * with setCurrentPlaylist before the EXPAND request is sent, and the expanded result comes
     * back through getCurrentPlaylist in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        Intent playlistIntent = new Intent(
                "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio233841_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = STORAGE_KEY;
        playlistExpander.expandMode =
                Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // This must happen before startService below, so the freshly built list is in place when
        // the EXPAND request is handled.
        Audio233841_PlaylistManager.setCurrentPlaylist(
                playlistExpander.build());

        // The same four resource arrays that onCreate passes to withResources when the list is
        // built without the manager.
        playlistIntent.putExtra(
                "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233841_track_files);
        playlistIntent.putExtra(
                "com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233841_track_titles);
        playlistIntent.putExtra(
                "com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233841_track_descriptions);
        playlistIntent.putExtra(
                "com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233841_track_types);
        playlistIntent.putExtra(
                "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233841_playlist.json");

        playlistIntent.putExtra(
                "com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);
        // The animation stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED, gets an ERROR
        // with status ERROR_EXPANDING, or when onStop runs.
        startRefreshAnimation();
    }

    /**
     * Publishes the activity's current list through the static setter before sending SAVE with the
     * same JSON file name that loadPlaylist reads. The PLAYLIST_SAVED broadcast that follows
     * matches no receiver branch.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.action.SAVE",
                null,
                Audio233841.this,
                Audio233841_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233841_playlist.json");

        Audio233841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) stored as
     * 0. It writes to the activity-private getPreferences file, which refreshList reads back. It
     * also stores the playlist's playback state name and current index, and commit writes
     * synchronously before onPause returns.
     */
    private void savePosition() {
        if(layoutManager != null) {
            int position = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE,
                            position);
                    if(playlist != null) {
                        editor.putString(
                            PLAYER_STATE_PREFERENCE,
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void attachPlaylist(Playlist newList) {
        // Nothing changes unless the service is bound and newList exists. When the service holds
        // no list, newList is handed over as it is, without an index or state copy.
        if(audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                if(!current.matches((Object)playlist)) {
                    // Returning here leaves the service's list, its index and its playback state
                    // untouched. This happens when the service list neither matches this screen's
                    // playlist nor is the same list as newList.
                    if(!current.isSamePlaylist(newList))
                        return;
                    // The service's own index is trusted only while the new list's item at that
                    // index is the item the service is actually playing. Otherwise the playing
                    // item is looked up in the new list, first as an object and then by URL.
                    // setCurrentIndex below runs only when isValidIndex accepts the result, so a
                    // miss leaves the new list's own index in place.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(
                            newList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newList.indexOf(item);
                            if(index == -1)
                                index = newList.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if(newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The playback state is copied from the service whether or not an index was
                // carried over. The list handed over then always reports what the service is
                // doing, and trackIndex restarts at 0.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.trackIndex = 0;
        }
    }

    /**
     * An incoming Color.WHITE makes the accent the toolbar theme's text color; any other value
     * becomes the accent directly. onCreate passes -1, which as an int equals Color.WHITE
     * (0xFFFFFFFF), so it takes the theme branch. tintColor is then the theme's secondary text
     * color derived with the accent, or the accent itself when the theme attribute does not
     * resolve.
     */
    private void applyThemeColors(final int toolbarColor) {
        if(toolbarColor == Color.WHITE) {
            int textThemeRef = ThemeUtils.resolveResourceId(
                    this,
                    R.attr.toolbar_theme);
            if(textThemeRef != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        Audio233841.this, textThemeRef));
            }
        } else {
            accentColor = toolbarColor;
        }

        tintColor = accentColor;
        int textThemeRef = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if(textThemeRef != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
                    textThemeRef), accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(accentColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat =
                (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * A non-white toolbar color also becomes the background of the music controls bar, while
     * textColor drives the accent and tint through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if(toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout mediaControls = (LinearLayout)
                findViewById(R.id.music_controls);
            if(mediaControls != null)
                mediaControls.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the result is true. From API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(Audio233841.this);
        return result;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, and onActivityResult resumes the request. Cancel, Back or tapping
     * outside clears the pending fields.
     */
    private void requestWriteSettingsPermission(
            final int ringtoneType,
            final int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionCode = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionsIntent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionsIntent.setData(Uri.parse(
                                    "package:com.mivorio.dev674155.app715704"));
                            startActivityForResult(permissionsIntent,
                                    REQUEST_CODE_SYSTEM_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionCode = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Treats the device as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE. A null manager therefore counts as telephony present.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null &&
                tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the source is not live, and, for TYPE_RINGTONE, that the device has a phone radio. Each
     * failed check gives its own long toast. When all pass, SetRingtoneService is started with the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;
                if(item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                            "com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM",
                            item);
                        ringtoneIntent.putExtra(
                            "com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        ringtoneIntent.putExtra(
                            "com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button. Back or an outside
     * tap is reported only to cancelListener.
     */
    private void showConfirmDialog(
            String prompt,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The settings screen's resultCode is not used. canWriteSettings is checked again instead, and
     * the ringtone request resumes only when both pending fields are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if(requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingPermissionType != -1 && pendingPermissionCode != -1)
                    ensureStorageAndSetRingtone(pendingPermissionType,
                            pendingPermissionCode);
            } else {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types that ensureStorageAndSetRingtone used. An empty
     * grantResults array, as for an interrupted request, counts as denied. The pending fields are
     * cleared whatever the outcome, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingPermissionCode,
                        RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingPermissionCode,
                        RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingPermissionCode,
                        RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Lower-cases "Audio" + "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        String category = "Audio";
        String name = category + "_event";
        String result = name.toLowerCase();
        return result;
    }

    /**
     * Text for the track info dialog, filled by showTrackInfo or a fetch callback. It is saved and
     * restored across recreation so the dialog can be rebuilt by onPrepareDialog.
     */
    int infoScrollY;
    String infoTitle, infoAlbum, infoArtist, infoYear,
            infoShoutcast, infoDescription;
    /**
     * pendingItem is the item whose info is being fetched, and trackInfoTask is the running fetch.
     * Both are cleared when a result arrives, the progress dialog is cancelled, or the activity is
     * destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * The URL that isNewBadHtml compares against. Its value survives recreation through
     * LAST_BAD7_HTML_STATE. It is volatile because it can be touched off the main thread.
     */
    volatile String lastBadHtml;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233841_activity_title);
        // Inflates the controls layout into the stub. With setInflatedId(NO_ID), the inflated view
        // gets no id, and the stub's own view is hidden if inflation returns nothing.
        ViewStub musicControls = (ViewStub)
                findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(
                R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if(inflated == null)
                musicControls.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Becomes true when a track info dialog was showing or a fetch was pending before
        // recreation. That makes the later loadPlaylist call pass a max age of 0.
        boolean wasShowingTrackInfo = false;

        recyclerView =
                (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(
                    SHOWING_TRACK_INFO_STATE);
            showingTrackInfo = wasShowingTrackInfo;
            // Restored fields feed onPrepareDialog, which rebuilds the info dialog, and the
            // restored pendingItem restarts the fetch when the progress dialog is prepared again.
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_STATE);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            if(pendingItem != null)
                wasShowingTrackInfo = true;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESC_STATE);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_STATE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            if(statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(
                    START_PROGRESS_STATE);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_STATE);
            playlistExpandable = savedInstanceState.getBoolean(
                    PLAYLIST_EXPANDABLE_STATE);
        }

        pendingRefresh = false;
        // A load or expand already running, for example across a rotation, is not started again.
        // The flags are recomputed only on a fresh start, because restored values are already in
        // place, and the refresh animation resumes if the manager is expanding.
        if(Audio233841_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null)
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(
                            Audio233841.this,
                            R.array.Audio233841_track_types,
                            R.array.Audio233841_track_files);
            if(Audio233841_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(
                Audio233841.this,
                R.array.Audio233841_track_types,
                R.array.Audio233841_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // The max age is 0 when track info was showing or being fetched; otherwise it is
                // 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylist(wasShowingTrackInfo || pendingItem != null
                        ? 0
                        : 24 * 60 * 60 * 1000);
            } else {
                // A list that is not expandable is built synchronously from the resource arrays
                // and shown at once, without involving the playlist manager.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = STORAGE_KEY;
                Playlist.PlaylistExpander resourceExpander =
                        playlistExpander.withResources(
                                this,
                                R.array.Audio233841_track_files,
                                R.array.Audio233841_track_titles,
                                R.array.Audio233841_track_descriptions,
                                R.array.Audio233841_track_types);
                resourceExpander.expandMode =
                        Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 equals Color.WHITE, so the accent starts from the toolbar theme's text color until
        // onToolbarSwatchReady supplies real colors.
        applyThemeColors(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result;
        // The item id is the track position set by onCreateTrackContextMenu, and the group id
        // selects the action. An id of -1 and unknown groups are passed to super.
        int position = menuItem.getItemId();
        if (position != -1) {
            result = true;
            AudioItem item;
            Intent intent;
            switch(menuItem.getGroupId()) {
            // For the ringtone, notification and alarm entries, the write-settings grant is
            // checked first and storage permission second. Either step may leave the request
            // pending until its result callback resumes it.
            case 0x01: // Set ringtone
                if(ringtoneAllowed) {
                    if(canWriteSettings()) {
                        ensureStorageAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 0x02: // Set notification
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        ensureStorageAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 0x03: // Set alarm
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        ensureStorageAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // The shared text comes from buildTrackLabel. If that is empty, it falls back to
            // listening_to with the app label. Missing playlists or items give a toast instead of
            // a share sheet.
            case 0x04: // Share
                if(shareAllowed) {
                    intent = null;
                    if(playlist != null) {
                        item = playlist.getItem(position);
                        if(item != null) {
                            String msg = buildTrackLabel(item);
                            if(msg.length() == 0) {
                                String stationName = AppLabel
                                        .get(Audio233841.this,
                                                shareLabelId);
                                msg = getString(
                                        R.string.listening_to,
                                        stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(Audio233841.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio233841.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            // Only records the item and shows the progress dialog. onPrepareDialog for
            // DIALOG_GET_TRACK_INFO starts the actual fetch based on pendingItem.
            case 0x06: // Track info
                if(playlist != null) {
                    item = playlist.getItem(position);
                    if(item != null) {
                        item.source.isLive();
                        pendingItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Only downloadable, non-live items are fetched. A bound cache service is called
            // directly with autoplay on; otherwise a DOWNLOAD intent with the URI and AUTOPLAY
            // true is sent to AudioCacheService.
            case 0x0b: // Download (and play)
                if(playlist != null) {
                    item = playlist.getItem(position);
                    if(item != null) {
                        if(item.isDownloadable() && !item.source.isLive()) {
                            if(cacheService != null) {
                                boolean autoPlay = true;
                                cacheService.downloadAudio(item.uri, false,
                                        autoPlay);
                            } else {
                                // Go direct to cache service
                                intent = new Intent(
                                        "com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev674155.app715704.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra(
                                        "com.mivorio.dev674155.app715704.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Same path as the download-and-play entry, but with autoplay false in both the direct
            // call and the intent.
            case 0x0c: // Download (only)
                if(playlist != null) {
                    item = playlist.getItem(position);
                    if(item != null) {
                        if(item.isDownloadable() && !item.source.isLive()) {
                            if(cacheService != null) {
                                boolean autoPlay = false;
                                cacheService.downloadAudio(item.uri, false,
                                        autoPlay);
                            } else {
                                // Go direct to cache service
                                intent = new Intent(
                                        "com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev674155.app715704.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra(
                                        "com.mivorio.dev674155.app715704.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 0x0d: // Cancel download
                if(playlist != null && cacheService != null) {
                    item = playlist.getItem(position);
                    if(item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            case 0x0e: // Play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 0x0f: // Play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and Stop act only when this screen's list is in the service and the row is its
            // current track, so other rows' menus do nothing.
            case 0x10: // Pause
                if(audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if(isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, Audio233841.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 0x11: // Stop
                if(audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if(isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getStopAction(), null,
                                Audio233841.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the playing track, the service seeks to 0 and the cached value for that URI is
            // reset to 0. For any other row, only the cached value is reset, and that needs a
            // bound cache service. The rows are redrawn only when something changed.
            case 0x12: // Rewind
                if(audioService != null && playlist != null) {
                    boolean soundsSame = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    boolean refresh = false;
                    if(soundsSame && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.putInt(
                                    playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if(cacheService != null) {
                        cacheService.putInt(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if(refresh) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // A bound cache service deletes directly; otherwise a DELETE intent with the URI goes
            // to AudioCacheService.
            case 0x13: // Delete download
                if(playlist != null) {
                    item = playlist.getItem(position);
                    if(item != null) {
                        if(cacheService != null) {
                            cacheService.deleteAudio(item.uri);
                        } else {
                            // Go direct to cache service
                            intent = new Intent(
                                    "com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev674155.app715704.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(menuItem);
                break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareVisible is true, Share is forced into the action bar with its icon; otherwise
        // it is removed from the menu.
        if(shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is possible, and a deferred animation
        // request is replayed now that the item exists. Clearing refreshMenuItem otherwise makes
        // later start and stop calls only touch the flag.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch with interruption, so its callback is not needed, and stops the
     * blink timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if(blinker != null)
            blinker.stop();
    }

    /**
     * Runs each time the menu opens. It checks the radio item that matches the stored modes, so
     * the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleMenu =
                    shuffleModeItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem miShuffle;
                boolean shuffle = loadShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                if(!shuffle)
                    miShuffle = shuffleMenu.findItem(R.id.shuffle_mode_off);
                else
                    miShuffle = shuffleMenu.findItem(R.id.shuffle_mode_on);
                if(miShuffle != null)
                    miShuffle.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatMenu =
                    repeatModeItem.getSubMenu();
            if(repeatMenu != null) {
                MenuItem miRepeat;
                switch(loadRepeatMode()) {
                case OFF:
                    miRepeat = repeatMenu
                            .findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    miRepeat = repeatMenu
                            .findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    miRepeat = repeatMenu
                            .findItem(R.id.repeat_mode_all);
                    break;
                default:
                    miRepeat = repeatMenu
                            .findItem(R.id.repeat_mode_off);
                    break;
                }
                if(miRepeat != null)
                    miRepeat.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        case R.id.share:
            String msg = "";
            // With a track in the service, the text is listening_to filled with the now-playing
            // text (unless that text is empty or equals no_track), followed by a space and the URI
            // when the item shows its URL. Otherwise the playlist's current item is labeled
            // through buildTrackLabel.
            if(audioService != null && audioService.hasTrack()) {
                String trackInfo = audioService.getNowPlayingText();
                if(trackInfo != null && trackInfo.length() > 0 &&
                        !trackInfo.equals(getString(R.string.no_track)))
                    msg = getString(R.string.listening_to, trackInfo);

                AudioItem ai = audioService.getCurrentItem();
                if(ai != null && ai.showsUrl()) {
                    if(msg.length() > 0)
                        msg += ' ';
                    msg += ai.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem ai = playlist.getCurrentItem();
                msg = buildTrackLabel(ai);
            }
            if(msg.length() == 0) {
                String stationName = AppLabel
                        .get(Audio233841.this, shareLabelId);
                msg = getString(R.string.listening_to, stationName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        Audio233841.this, audioService.getClass()));
            handled = true;
            break;
        // The shuffle items leave handled false, so super.onOptionsItemSelected also receives them
        // after the mode change.
        case R.id.shuffle_mode_on:
            setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // The scroll position is saved before the list is replaced by the expanded one.
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(Audio233841.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        boolean result;
        if(handled)
            result = true;
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Sets the mode on this screen's list and reshuffles it when turning shuffle on. The same is
     * then done to the service's list, the indicator is updated, and the mode is stored. A
     * non-empty user message is also shown as a toast.
     */
    private void setPlaylistMode(
            Playlist.ShuffleMode newMode, String user) {
        if(playlist != null) {
            playlist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist pl = null;
        if(audioService != null)
            pl = audioService.getPlaylist();
        if(pl != null) {
            pl.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports that its order
                // differs from the activity's freshly shuffled list. A list already in that order
                // is left as it is.
                boolean shuffle = true;
                if(playlist != null)
                    if(!pl.hasSameOrder(playlist))
                        shuffle = true;
                    else
                        shuffle = false;
                if(shuffle)
                    pl.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCE_KEY, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(
                        PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if(user != null && user.length() > 0)
            showToast(user);
    }

    /**
     * Sets the mode on the service and this screen's list, updates the indicator and stores the
     * name under REPEAT_MODE_KEY. A non-empty user message is shown as a toast.
     */
    private void setRepeatMode(
            Playlist.RepeatMode newMode, String user) {
        if(audioService != null)
            audioService.setRepeatMode(newMode);
        if(playlist != null)
            playlist.repeatMode = newMode;
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCE_KEY, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(
                        REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if(user != null && user.length() > 0)
            showToast(user);
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
            // Hands this screen's list to the service and plays its current index, or index 0 when
            // there is no list, with PLAYER_TYPE 0.
            case R.id.play:
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null, Audio233841.this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                        "com.mivorio.dev674155.app715704.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                        "com.mivorio.dev674155.app715704.extra.PLAYER_TYPE",
                        0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio233841.this, audioService.getClass()));
                break;
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio233841.this, audioService.getClass()));
                break;
            // While this list is loaded in the service, Previous and Next are sent to the service.
            // Otherwise they only move the local current index and redraw the rows, without
            // starting playback.
            case R.id.prev:
                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio233841.this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio233841.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio233841.this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio233841.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode rather than the
            // indicator's look.
            case R.id.indicator_shuffle:
                boolean shuffleIsOff = loadShuffleMode() ==
                            Playlist.ShuffleMode.SEQUENTIAL;
                if(shuffleIsOff)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode =
                            loadRepeatMode();
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
                // For example, two taps starting from OFF leave ALL_TRACKS stored and announced.
                switch(repeatMode) {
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
                }
                break;
            }
        }
    }

    /**
     * A fetch listener for streams that shows only the song title. It blanks every other info
     * field and resets the scroll before opening the dialog.
     */
    class StreamInfoCallback implements TrackInfoTask.Listener {
        Audio233841 activity;
        AudioItem item;

        StreamInfoCallback(Audio233841 owner, AudioItem src) {
            activity = owner;
            item = src;
        }

        @Override
        public void onTrackInfo(final TrackResult meta) {
            // This is called by the fetch task, possibly off the main thread, so all dialog and
            // field work is posted to handler. != compares references, so only the very object
            // returned by TrackResult.empty() counts as no data.
            if(meta != null && meta != TrackResult.empty()) {
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoTask = null;
                            pendingItem = null;
                            infoTitle = meta.getSongTitle();
                            infoArtist = "";
                            infoAlbum = "";
                            infoYear = "";
                            infoDescription = "";
                            infoShoutcast = "";
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            } else {
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoTask = null;
                            pendingItem = null;
                            Toast.makeText(activity, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Routes the fetched metadata for remote files to showTrackInfo, which does its UI work
     * through handler.
     */
    class MetadataCallback implements TrackInfoTask.Listener {
        Audio233841 activity;
        AudioItem item;

        MetadataCallback(Audio233841 owner, AudioItem src) {
            activity = owner;
            item = src;
        }

        @Override
        public void onTrackInfo(final TrackResult meta) {
            activity.showTrackInfo(item, meta);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pendingItem. It closes that dialog and
     * shows a toast.
     */
    static class NoItemRunnable implements Runnable {
        Audio233841 activity;

        NoItemRunnable(Audio233841 owner) { activity = owner; }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when an asset cannot be opened for metadata. It removes the progress dialog and shows
     * a toast.
     */
    static class TrackInfoErrorRunnable implements Runnable {
        Audio233841 activity;
        AudioItem item;

        TrackInfoErrorRunnable(Audio233841 owner, AudioItem src) {
            activity = owner;
            item = src;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        AlertDialog.Builder builder;

        switch(id) {
        // The inflated view is kept in infoView so onPrepareDialog can fill it. Dismissing with OK
        // or cancelling clears showingTrackInfo, so the dialog is not rebuilt after recreation.
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            infoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(infoView)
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
                });
            result = builder.create();
            break;
        // An indeterminate progress dialog. Cancelling it stops a running fetch with interruption
        // and removes the dialog, so the next showDialog creates a fresh one.
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            result = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream, description) is shown only when its
        // text is non-empty; otherwise its heading, divider and text are set to GONE. An empty
        // title falls back to track_has_no_title.
        if(id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText =
                    (TextView)infoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(infoTitle != null && infoTitle.length() > 0)
                        titleText.setText(infoTitle);
                    else
                        titleText.setText(
                                getString(R.string.track_has_no_title));
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)infoView.findViewById(R.id.artist_text);
                if(infoArtist != null && infoArtist.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView)infoView.findViewById(R.id.album_text);
                if(infoAlbum != null && infoAlbum.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView)infoView.findViewById(R.id.year_text);
                if(infoYear != null && infoYear.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView)infoView.findViewById(R.id.shoutcast_text);

                if(infoShoutcast != null && infoShoutcast.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                TextView descText =
                    (TextView)infoView.findViewById(R.id.description_text);
                if(infoDescription != null && infoDescription.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(descText != null) {
                        descText.setText(infoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after layout. Restoring infoScrollY
                            // directly here would act on a view that has not been measured yet.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(descText != null)
                        descText.setVisibility(View.GONE);
                }
            }
        } else if(id == DIALOG_GET_TRACK_INFO) {
            // Each time the progress dialog is shown, a new fetch starts here. A live stream is
            // fetched only when isNewBadHtml accepts its URL; otherwise the empty result is shown
            // at once.
            AudioItem item = pendingItem;
            if(item != null) {
                boolean isStream = item.source.isLive();
                if(isStream) {
                    if(isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        Audio233841TrackLoadCallback callback = new Audio233841TrackLoadCallback(
                                Audio233841.this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    MetadataCallback callback =
                            new MetadataCallback(Audio233841.this,
                            item);
                    // Assets are opened from the APK, prefixed with the playlist folder when one
                    // is set. For example, folder "a" and URI "b.mp3" open "a/b.mp3", and an empty
                    // or null folder opens "b.mp3".
                    if(item.isAsset()) {
                        MetadataTask task = new MetadataTask(new Audio233841TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        try {
                            String sourceUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String url;
                            if(folder == null || "".equals(folder))
                                url = sourceUrl;
                            else
                                url = folder + "/" + sourceUrl;
                            AssetFileDescriptor source =
                                    getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[] { source });
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null)
                                handler.post(new TrackInfoErrorRunnable(
                                        Audio233841.this, item));
                        }
                    } else {
                        // Items that are neither live nor assets are fetched with StreamInfoTask,
                        // which reports through MetadataCallback and so reaches showTrackInfo.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                if(handler != null)
                    handler.post(new NoItemRunnable(Audio233841.this));
            }
        }
    }

    // Steps of the track info helpers (TrackInfoCallback, ShowTrackInfoRunnable): the fetch has ended, and the dialog opens at the
    // top.
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        infoScrollY = 0;
    }

    /**
     * The task fields are cleared at once, on whatever thread delivers the result, and the dialog
     * work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item,
            final TrackResult meta) {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null) {
            // A failed fetch (null) only removes dialog 3 and shows a toast.
            handler.post(meta == null ? new Audio233841TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // TrackResult.empty() is compared by reference, so only that object means no
                    // data. The title then stays the item title alone and the stream section stays
                    // empty.
                    if(meta != null && meta != TrackResult.empty()) {
                        String newLine = System
                                .getProperty("line.separator");
                        if(meta.getSongTitle().length() > 0) {
                            // For example, item title "T" and song title "S" give "T", a blank
                            // line, then "S".
                            infoTitle = item.title +
                                    newLine + newLine +
                                    meta.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        String status;
                        // A non-zero online value selects the online status line. The listener
                        // counts and bitrate follow, one per line.
                        if(meta.online != 0)
                            status = getString(
                                    R.string.metadata_status_online);
                        else
                            status = getString(
                                    R.string.metadata_status_offline);
                        // A remote file has no stream section.
                        infoShoutcast = !item.source.isLive() ? "" : status + newLine +
                                getString(
                                        R.string.metadata_current_listeners,
                                        meta.currentListeners,
                                        meta.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        meta.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        meta.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        meta.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // A remote file's tags; a stream has none.
                    infoArtist = meta.artist;
                    infoAlbum = meta.album;
                    infoYear = meta.year;
                    // The description always comes from the playlist item, not from the fetched
                    // metadata.
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the title followed by a bracketed list of the artist, album and year that are
     * present, then a space and the URI when the item shows its URL. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". Without a title, the label is
     * the URI alone. A null item or empty label gives "", and callers then use their own fallback.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                result = title;
                String other = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear) {
                    other += " (";
                    if(hasArtist) {
                        other += artist;
                        if(hasAlbum) {
                            other += ", " + album;
                        }
                        if(hasYear) {
                            other += ", " + year;
                        }
                    } else if(hasAlbum) {
                        other += album;
                        if(hasYear) {
                            other += ", " + year;
                        }
                    } else if(hasYear) {
                        other += year;
                    }
                    other += ")";
                }
                result += other;
                if(item.showsUrl()) {
                    String url = item.uri;
                    if(result.length() > 0)
                        result += ' ';
                    result += url;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0)
                    result = item.uri;
            }
        }
        // The label is wrapped in the listening_to string only when it is not empty.
        if(result.length() > 0)
            result = getString(R.string.listening_to, result);
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so a preference change is picked up when
        // the screen returns.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and PLAYER_TYPE 0. The connection callback then sets
        // audioService and reconciles the playlists.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev674155.app715704.audio.action.START",
                    null, Audio233841.this,
                    AudioService.class);
            serviceIntent.putExtra(
                "com.mivorio.dev674155.app715704.extra.PLAYER_TYPE",
                0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters it and clears
        // the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.mivorio.dev674155.app715704.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar stays disabled until this screen's list is known to be loaded in a bound
        // service.
        updateSeekBar();
    }

    /**
     * Polls the service once a second while it plays. It stops rescheduling when playback stops,
     * and also once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int current = audioService.getPosition();
                    if(current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        // Saves the scroll position and playback fields whenever the screen leaves the foreground.
        super.onPause();
        savePosition();
        instanceRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is reloaded. After an EXPANDED status, the list is expanded
        // again; after SAVED, it is loaded with a one-day max age. Other statuses leave the list
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio233841_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        instanceRetained = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless this screen's list is the one loaded in the
            // service.
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingThisPlaylist();

            if(isCurrentPlaylist) {
                if("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                            intent.getStringExtra(
                                    "com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra(
                            "com.mivorio.dev674155.app715704.extra.PLAYER_TYPE",
                            0);
                    // valueOf throws IllegalArgumentException for a state name that is not a
                    // PlaybackState constant, or a NullPointerException if the STATE extra is
                    // missing.
                    AudioService.PlaybackState newState =
                            AudioService.PlaybackState.valueOf(state);
                    switch(newState) {
                    case Preparing:
                        if(audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked on stop unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    // updateSeekBar restarts the one-second polling, and stopBlink leaves the time
                    // visible.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else if("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int newPos = intent.getIntExtra(
                                "com.mivorio.dev674155.app715704.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    }
                } else if("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String now = intent.getStringExtra(
                        "com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A text arriving while the service is stopped
                    // becomes "" unless the title already shows no_track. For example, with the
                    // service Stopped and the title showing a track name, any incoming text clears
                    // the title.
                    if(now == null || now.length() == 0)
                        now = getString(R.string.no_track);
                    else if(audioService != null &&
                        audioService
                        .getPlaybackState()
                        == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText
                        .equals(getString(
                            R.string.no_track)))
                        now = "";
                    setTitleText(now);
                } else if(!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                        setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // current is computed before playlist is replaced. It is true when the service has no
            // list or holds the same list as the old one, and it decides whether the service also
            // receives the new list below.
            if("com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean current = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                    loadShuffleMode();
                Playlist newList = Audio233841_PlaylistManager
                        .getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;
                    // The stored repeat and shuffle modes override whatever the loaded file held,
                    // so the preferences stay authoritative.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The merged list is written straight back through savePlaylist.
                    savePlaylist();
                    if(current) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service resumes the blink once the seek bar has been refreshed for
                    // the new list.
                    if(audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if("com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if("com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as PLAYLIST_LOADED, minus the save and the blink check. Whether or
                // not a new list arrived, the refresh animation is stopped.
                boolean current = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio233841_PlaylistManager
                        .getCurrentPlaylist();

                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if(current) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if(!"com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app715704.Audio233841.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING acts, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus
                        .valueOf(statusString);
                    switch(status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * A background pass that reconciles the cache records with the playlist and the service's
     * playback state. It returns whether any record changed, so onPostExecute knows whether to
     * redraw the rows.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Object> {
        Audio233841 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean dirty = false;
            if(activity.playlist != null && activity.cacheService != null) {
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean current = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // For a different list in the service, the current item is AudioItem.empty(),
                    // so isSameTrack below compares every row against that empty item.
                    AudioItem currentItem = current
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for(int i = 0; i < count; ++i) {
                        if(isCancelled())
                            break;

                        int trackIndex = i;

                        AudioItem item = activity.playlist
                                .getItem(trackIndex);
                        if(item != null) {
                            String audioUri = item.uri;
                            boolean isCurrent = item.isSameTrack(
                                    currentItem);
                            if(activity.cacheService.contains(audioUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(audioUri);
                                // The cached flag is cleared unless auto-delete is on and the file
                                // exists. For example, with isCacheEnabled false, every entry
                                // marked cached is reset to false.
                                if(cacheItem.cached &&
                                        !(autoDelete &&
                                        activity.isCacheFileValid(audioUri))) {
                                    activity.cacheService.putBoolean(
                                            audioUri, false);
                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded without autoplay only when
                                // auto-download is on. Rows still marked PLAYING or STREAMING that
                                // are not the service's current track are set to STOPPED.
                                if(autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() &&
                                            !item.source.isLive()) {
                                        boolean isAutoPlay = false;

                                        activity.cacheService.downloadAudio(
                                                item.uri, false, isAutoPlay);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if(!current || !isCurrent) {
                                        activity.cacheService.putItem(
                                                audioUri,
                                                CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // to match the service. Other states of the service leave the record
                            // as set above.
                            if(current && isCurrent) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.putItem(
                                                audioUri,
                                                CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.cacheService.putItem(
                                                audioUri,
                                                CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.putItem(audioUri,
                                            CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the cached-flag check runs, using the same
                    // rule as above.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; ++i) {
                        if(isCancelled())
                            break;

                        int trackIndex = i;

                        AudioItem item = activity.playlist
                                .getItem(trackIndex);
                        if(item != null) {
                            String audioUri = item.uri;
                            if(activity.cacheService.contains(audioUri) &&
                                    activity.cacheService.getItem(audioUri).cached &&
                                    !(autoDelete &&
                                    activity.isCacheFileValid(audioUri))) {
                                activity.cacheService.putBoolean(
                                        audioUri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean dirty = ((Boolean)result).booleanValue();
            // A cancelled task or an unchanged cache leaves the rows as they are.
            if(!isCancelled() &&
                    dirty &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is stored only when a fetch is pending, and its presence makes onCreate
        // treat the info dialog as active.
        if(pendingItem != null)
            outState.putParcelable(
                GETTING_TRACK_INFO_STATE, pendingItem);
        outState.putString(LAST_BAD7_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE,
                showingTrackInfo);
        // The scroll offset is stored only while the dialog and its view exist. Otherwise onCreate
        // restores the default of 0.
        if (showingTrackInfo) {
            if(infoView != null) {
                View scroll = infoView.findViewById(R.id.scrollview);
                if(scroll != null) {
                    infoScrollY = scroll.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_STATE, infoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE,
                infoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE,
                infoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE,
                infoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE,
                infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE,
                infoShoutcast);
        outState.putString(TRACK_INFO_DESC_STATE,
                infoDescription);
        outState.putBoolean(START_PROGRESS_STATE,
                startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_STATE,
                needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_STATE,
                playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, which avoids
        // a second write on top of a running one.
        if(playlistExpandable) {
            if(!Audio233841_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens even when the bind is still pending, and both flags are reset so
        // onStart binds again.
        if(serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are dropped so the next updateSeekBar and setTitleText look them up
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * True for any non-null URL other than lastBadHtml, and false for null. For example, with
     * lastBadHtml "u1", "u2" gives true and "u1" gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = url != null;
        if(result) {
            result = !url.equals(lastBadHtml);
        }
        return result;
    }

    private int lastRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The names are read from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] result = resources.getStringArray(
                R.array.activity_000_classes);
        return result;
    }

    /**
     * One static helper is shared by every instance and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper =
            new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String category = getString(R.string.Audio233841_activity_title);
        return category;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The string "material" is passed to the helper as it stands.
        boolean result = activityHelper.isReachable(this, "material");
        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection playbackConnection =
            new ServiceConnection() {
        // Takes the service from the binder's reference, marks the binding as done and refreshes
        // the seek bar. A service that is already paused starts the blink.
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if(audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if(playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                // If the service holds a non-empty list that isSamePlaylist matches, this screen
                // adopts the service's instance and the adapter shows it. If the service's list is
                // null or empty, it receives this screen's list instead. A different non-empty
                // list is left playing.
                if(oldList != null && oldList.size() != 0) {
                    if(playlist.isSamePlaylist(oldList)) {
                        playlist = oldList;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts row 0 once the service is connected, and is then
                // cleared.
                if(pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private CacheStore pendingLoader;

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            // Takes the cache service from the binder, marks it bound and asks it for the cache
            // stored in Audio233841_cache.dat.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

            cacheBound = true;

            cacheService.requestCache("Audio233841_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cacheService reference is kept. Only the bound flag and pendingLoader are
            // cleared.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Ids for showDialog, removeDialog and the onCreateDialog and onPrepareDialog switches.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    /**
     * Name of the shared preferences file that holds the shuffle and repeat mode names. The list
     * position and playback state go to the activity's getPreferences file instead.
     */
    private static final String PREFERENCE_KEY =
            "com.mivorio.dev674155.app715704.AudioActivity";
    private static final String LIST_INDEX_PREFERENCE = "listIndex";
    private static final String PLAYER_STATE_PREFERENCE = "playerState";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Passed as storageKey to both PlaylistExpander builds, in onCreate and in expandPlaylist.
     */
    private static final String STORAGE_KEY =
        "Audio233841/playlist_715704_674155_233841";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_STATE =
        "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_STATE = "LastBad7Html";
    private static final String START_PROGRESS_STATE =
        "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_STATE =
            "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_STATE =
            "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO_STATE =
            "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE="TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE="TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE="TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE="TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE="TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_STATE =
            "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_STATE =
        "TrackInfoScrollY";
    private static final String STATUS_TEXT_STATE = "StatusText";
}
