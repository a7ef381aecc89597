/*
 * Shows one playlist of audio items in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives a bound AudioService by sending it action intents through
 * startService. The playlist is either built at once from resource arrays or loaded and expanded
 * by Audio233827_PlaylistManager, which hands the result over through a static holder and
 * announces it with broadcasts; PlaylistManagerReceiver then installs it and syncs it into the
 * service. onStart binds the service and registers three broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so each visible period owns one binding. Shuffle and
 * repeat modes live in a named SharedPreferences file and are pushed to both the local and the
 * service playlist. A row's context menu opens a track-info flow (wait dialog, background metadata
 * task, info dialog), sharing, cache actions, and setting a track as a system sound through a
 * write-settings step followed by a storage-permission step.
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

/**
 * The activity is the click listener for every control button and both PlaylistAdapter callbacks;
 * refreshPlaylistView passes this instance to the adapter for both roles, so a row tap arrives in
 * onTrackClick and a long press builds its menu in onCreateTrackContextMenu.
 */
public class Audio233827 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Context menu group ids; onContextItemSelected dispatches on the group id, while each item's
     * own id carries the playlist row index. onCreateTrackContextMenu adds only the ringtone,
     * notification, alarm, share and track-info groups; the other groups are handled whenever an
     * item with that group id is selected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_ITEM = 11;
    private static final int MENU_GROUP_CACHE_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_GO_TO_TRACK = 14;
    private static final int MENU_GROUP_GO_TO_THIS_AND_PLAY = 15;
    private static final int MENU_GROUP_GO_TO_THIS_AND_PAUSE = 16;
    private static final int MENU_GROUP_GO_TO_THIS_AND_STOP = 17;
    private static final int MENU_GROUP_GO_TO_THIS_AND_REWIND = 18;
    private static final int MENU_GROUP_DELETE_ITEM = 19;

    /**
     * Ids for the managed dialogs: showDialog, onCreateDialog and onPrepareDialog all switch on
     * these values, and removeDialog with the same id discards a built dialog.
     */
    private static final int DIALOG_ABOUT_TRACK = 2;
    private static final int DIALOG_TASK_WAIT = 3;

    /**
     * Each type doubles as the requestCode passed to ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult can map it back to the matching RingtoneManager sound type.
     */
    private static final int PERMISSION_WRITE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult ignores the result code
     * and asks canWriteSettings again instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Keys written by onSaveInstanceState and read back in onCreate so the info dialog, its text
     * and scroll offset, the title text and the refresh state survive recreation.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Named preferences file holding shuffle and repeat modes as enum names; getSharedPreferences
     * with a fixed name gives every instance the same file, unlike getPreferences used for the
     * LAST_* keys.
     */
    private static final String PREF_FILENAME = "com.mivorio.dev674155.app715704.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT = "REPEAT_MODE";

    /**
     * Keys in the activity's own getPreferences file, written by savePlaylistPosition;
     * refreshPlaylistView reads LAST_INDEX back to restore the scroll position.
     */
    private static final String LAST_INDEX = "listIndex";
    private static final String LAST_PLAYER_STATE = "playerState";
    private static final String LAST_CURRENT_TRACK = "currentTrack";

    private static boolean sFirstLaunch = true;

    /**
     * Static, so the reachability checker is shared by every instance of this activity;
     * isParentReachable consults it.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private CacheStore cacheSession;

    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    private AudioService audioService;

    /**
     * Set by cacheServiceConnection. Most cache actions check it and, when it is null, fall back
     * to sending an intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so its background loop stops checking items once the
     * activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text given to setTitleText; saved in the bundle and put back into the title in
     * onCreate, and compared with R.string.no_track when playback stops.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; the playlist then arrives asynchronously through PlaylistManagerReceiver instead of
     * being built in onCreate. Saved in the bundle.
     */
    private boolean playlistExpandable;
    private Playlist playlist;

    private int toolbarSwatchColor;
    /**
     * Placeholder colours that applyThemeColors replaces at the end of onCreate and again whenever
     * onToolbarSwatchReady delivers a background colour.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBinding is set just before bindService and serviceBound in onServiceConnected; onStop
     * unbinds when either is set and clears both, which lets the next onStart bind exactly once
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Gates for the context menu entries and the matching actions: ringtone, notification and
     * alarm start false, so those entries stay out of the menu unless these flags are changed;
     * sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Resource reference handed to AppLabel.get to build the fallback "listening to" text when a
     * share would otherwise be empty.
     */
    int shareFallbackLabel = -1;

    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
     * that the spinner was asked for before the menu existed, so onCreateOptionsMenu starts it
     * once the item is available.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainedInstance;

    /**
     * The refresh menu item whose action view is expanded as a spinner; null before the menu is
     * built or when the refresh item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Next visibility the blink tick will apply; toggled on each tick.
     */
    private boolean blinkOn = false;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the pending state and flips it, so successive ticks alternate
            // visible and invisible. Paused state starts the timer; Preparing, Playing and Stopped
            // stop it and force the time text visible so it is not left hidden mid-blink.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created when the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself after 1000 ms
     * only while the service is playing, so the loop ends on pause or stop and updateSeekBar
     * starts it again. It stops working once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 is treated as no position: the elapsed text shows 0:00
                    // instead of a formatted time.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling it, and
     * saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Metadata task currently running for the wait dialog; cancelled when that dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Item whose info is being fetched. It must be set before showDialog(DIALOG_TASK_WAIT), since
     * onPrepareDialog reads it to choose and start the task; it is parcelled into the bundle so a
     * recreated activity can pick up the request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Description scroll offset: captured when state is saved, reapplied when the info dialog is
     * prepared, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the info dialog, filled by setTrackInfo and saved in the bundle; a null or
     * empty value hides that section, except the title, which falls back to a fixed string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * isNewHtml compares a live item's URL with this value; when they are equal no fetch is
     * started and an empty result is shown. Being volatile, a write from another thread becomes
     * visible to the main thread.
     */
    volatile String lastFetchedHtml;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public final void onTrackClick(int listIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored so a tap on a row
        // being removed cannot start playback.
        if (listIndex >= 0) {
            playTrackAt(listIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    private static String getEventKey() {
        // Evaluates to "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
        return  "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int menuInfo) {
        // The row index arrives as menuInfo and becomes every added item's id, which is how
        // onContextItemSelected learns the row. An invalid index or missing playlist leaves the
        // menu empty, and a null item still gets the sound and share entries but no track-info
        // entry.
        if (playlist != null) {
            if (playlist.isValidIndex(menuInfo)) {
                AudioItem track = playlist.getItem(menuInfo);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(MENU_GROUP_TRACK_INFO, menuInfo, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone is only offered on a device with a phone radio, the same test
                // setAsSound repeats before changing the ringtone.
                if (ringtoneAllowed && hasCellularRadio()) {
                    menu.add(MENU_GROUP_RINGTONE, menuInfo, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, menuInfo, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_GROUP_ALARM_SOUND, menuInfo, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_SHARE, menuInfo, Menu.NONE, R.string.audio_context_menu_share);
                }

            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233827_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private boolean hasCellularRadio() {
        // A phone type of PHONE_TYPE_NONE means the device has no cellular radio. When no
        // TelephonyManager is available the method answers true, which keeps the ringtone entry in
        // the menu.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the system write-settings screen: if the permission is now granted and a
        // row is pending, the flow moves on to the storage-permission step with the saved type and
        // row; otherwise the pending request is dropped. Every request code still reaches super.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestSavePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play gives the service this playlist and asks it to start the playlist's current
            // row, or row 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play intent carries the playlist's current index, or 0 without a
                    // playlist, and trackIndex 0 starts from the beginning.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX",
                                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to the service.
                // Otherwise only the local current index moves and the list is redrawn to mark the
                // new row, without starting playback; with no playlist a toast reports it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else  if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist's field, so it flips
                // whatever was last saved: SEQUENTIAL becomes SHUFFLE, any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step persists the
                // new mode and toasts it.
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index; an id of -1 goes straight to super. Every listed group
        // reports the item handled even when its gating flag blocks the action, and unlisted
        // groups return super's answer.
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        // canWriteSettings is true before API 23; otherwise the user is first sent
                        // to the system settings screen. Either way the type and row are kept in
                        // the pending fields so the permission round trips can finish the job.
                        if (canWriteSettings()) {
                            requestSavePermission(PERMISSION_WRITE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(PERMISSION_WRITE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(PERMISSION_WRITE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (shareAllowed) {
                        // shareText stays null when the playlist or item is missing, which
                        // suppresses the send intent after the toast. An item that yields empty
                        // text gets the app-label fallback instead.
                        String shareText = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppLabel.get(this, shareFallbackLabel));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        Intent intent = null;
                        if (shareText != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Recorded before showDialog because onPrepareDialog of the wait
                            // dialog reads this field to decide which metadata task to start.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TASK_WAIT);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_GO_TO_TRACK: {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case MENU_GROUP_GO_TO_THIS_AND_PLAY: {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case MENU_GROUP_GO_TO_THIS_AND_PAUSE: {
                    if (audioService != null) {
                        // Pause only acts when the chosen row is the current row of the playlist
                        // the service is playing; any other row is reported handled without
                        // effect.
                        boolean isPlayingThisPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_GO_TO_THIS_AND_STOP: {
                    if (audioService != null) {
                        // Same guard as pause: only the current row of the playlist being played
                        // is stopped.
                        boolean isPlayingThisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_GO_TO_THIS_AND_REWIND: {
                    // For the row that is playing, the service seeks to 0 and the value stored
                    // under the row's URI in the cache service is reset to 0; for any other row
                    // only that stored value is reset, which needs a bound cache service. The list
                    // is redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean rewound = false;
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                                rewound = true;
                            }
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_CACHE_ITEM: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are cached. A bound cache service
                            // is called directly; otherwise a DOWNLOAD intent starts the service
                            // with AUTOPLAY true, and both paths pass true in the last position.
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.uri, false, true);
                                } else {
                                    Intent queueIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                    queueIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                    startService(queueIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                case MENU_GROUP_CACHE_ONLY: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Same as the entry above but with false in the last position and
                            // AUTOPLAY false in the intent fallback.
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.uri, false, false);
                                } else {
                                    Intent queueIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                    queueIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                    startService(queueIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_CANCEL_CACHE: {
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_DELETE_ITEM: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting uses the bound cache service when available, otherwise a
                            // DELETE intent carrying the item URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super runs first so the content view exists for the findViewById calls that follow; the
        // order afterwards is controls, list, restored state, then choosing where the playlist
        // comes from.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233827_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) leaves the inflated root with whatever id its own layout
            // gives it, instead of the stub's inflated id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set, so they are only looked up when null; all six
        // controls route their clicks to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // True when the bundle holds an item still waiting for info or an open info dialog; it
        // selects a maximum age of 0 instead of one day for the playlist load.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastFetchedHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            restoredTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        refreshPending = false;

        // When the manager is idle, an expandable playlist is requested from the saved JSON with a
        // maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when track info is shown or
        // being restored, and the refresh action is enabled; the result arrives as a broadcast.
        if (!Audio233827_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233827_track_types,
                    R.array.Audio233827_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (!showingTrackInfo && !restoredTrackInfo) {
                    maxAge = 24L * 60L * 60L * 1000L; // 1 day
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the stored shuffle and repeat modes and shown right away.
                Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
                config.storageKey = "Audio233827/playlist_715704_674155_233827";
                Playlist.PlaylistExpander resourceConfig = config.withResources(this,
                                R.array.Audio233827_track_files,
                                R.array.Audio233827_track_titles,
                                R.array.Audio233827_track_descriptions,
                                R.array.Audio233827_track_types);
                resourceConfig.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceConfig.shuffleMode = loadShuffleMode();
                resourceConfig.repeatMode = loadRepeatMode();
                resourceConfig.ownerClassName = getClass().getName();

                playlist = resourceConfig.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, as after a rotation during a load: the
            // activity waits for its broadcast, recomputes the flags only on a fresh launch, and
            // asks for the spinner while expanding, deferred until the menu exists if needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233827_track_types,
                        R.array.Audio233827_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio233827_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colour from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ABOUT_TRACK: {

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_TASK_WAIT:
                ProgressDialog bps = new ProgressDialog(this);
                dialog = bps;
                bps.setMessage(getString(R.string.getting_track_info));
                bps.setIndeterminate(true);
                bps.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a task runs: the task is cancelled with
                        // interruption, the pending item dropped, and removeDialog discards the
                        // dialog so the next showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TASK_WAIT);
                        }
                    }
                });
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

        // The share item is either pinned to the toolbar with its icon or removed from the menu
        // altogether.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh makes sense; keeping it in refreshItem lets
        // showRefreshSpinner expand it, and a spinner requested before the menu existed is started
        // now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled and the pending item dropped so no callback touches
        // the destroyed activity's dialogs; the blink timer is stopped and the service reference
        // released, while unbinding already happened in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text priority: the service's now-playing text, unless empty or the
                // no_track string, plus the item URI when it shows its URL; else the playlist's
                // current item via buildNowPlayingText; else the app-label fallback. Example: now
                // playing "Tune" with a shown URI u gives listening_to("Tune") followed by a space
                // and u.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0  &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.get(this, shareFallbackLabel));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position and playback state are saved first, then the manager is
                // asked to expand the playlist again; the result comes back as PLAYLIST_EXPANDED.
                savePlaylistPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // These two leave handled false, so super.onOptionsItemSelected also receives the
                // item after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes are only made and reported handled when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the last visible row, so refreshPlaylistView can scroll back
        // to it.
        savePlaylistPosition();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TASK_WAIT:
                if (pendingTrackInfoItem != null) {
                    AudioItem audioItem = pendingTrackInfoItem;
                    if (audioItem.source.isLive()) {
                        boolean newHtml = isNewHtml(audioItem.uri);
                        if (newHtml) {
                            pendingTrackInfoItem = audioItem;
                            Audio233827TrackLoadCallback listener = new Audio233827TrackLoadCallback(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            String[] params = new String[1];
                            params[0] = audioItem.uri;
                            task.execute(params);
                        } else {
                            // A live item whose URL equals lastFetchedHtml gets an empty result
                            // straight away, which shows just its title.
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        Audio233827TrackInfoCallback listener = new Audio233827TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.uri;
                                // If this playlist is stored in a sub-folder, prepend it
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Assets of a playlist kept in a sub-folder are opened by relative
                                // path; for example folder "music" and uri "a.mp3" give
                                // "music/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task state is cleared and a
                                // runnable posted with the item instead of a fetched result.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio233827ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // The lambda hands the fetched info to showTrackInfo, which turns a
                            // null result into the error runnable.
                            StreamInfoTask task = new StreamInfoTask(info -> showTrackInfo(audioItem, info));
                            trackInfoTask = task;
                            String[] params = new String[1];
                            params[0] = audioItem.uri;
                            task.execute(params);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio233827TrackInfoErrorRunnable(this));
                    }
                }
                break;
            case DIALOG_ABOUT_TRACK:
                // Fills the info dialog from the trackInfo fields. The title falls back to
                // track_has_no_title; each of artist, album, year, stream status and description
                // shows its heading, divider and text when non-empty and sets all three to GONE
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null  && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoArtist);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                    }
                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoAlbum);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                    }
                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoYear);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                    }

                    View scTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scTitle != null) {
                            scTitle.setVisibility(View.VISIBLE);
                        }
                        if (scDivider != null) {
                            scDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoShoutcast);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scTitle != null) {
                            scTitle.setVisibility(View.GONE);
                        }
                        if (scDivider != null) {
                            scDivider.setVisibility(View.GONE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                    }
                    View descTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descDivider = trackInfoView.findViewById(R.id.description_line);
                    trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descTitle != null) {
                            descTitle.setVisibility(View.VISIBLE);
                        }
                        if (descDivider != null) {
                            descDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setText(trackInfoDescription);
                            trackInfo.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the freshly set
                                // description is laid out; before layout the content has no height
                                // and the offset would be lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descTitle != null) {
                            descTitle.setVisibility(View.GONE);
                        }
                        if (descDivider != null) {
                            descDivider.setVisibility(View.GONE);
                        }
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle submenu entry that matches the stored mode: SEQUENTIAL checks
        // shuffle_mode_off and any other mode shuffle_mode_on.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeSubmenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF is also the entry used if the stored mode matches none of the switch cases.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem menuItem = repeatModeSubmenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the PERMISSION_* type passed when asking; on a grant the sound is set for
        // the remembered row. The pending fields are cleared afterwards for every request code,
        // including those handed to super.
        switch (requestCode) {
            case PERMISSION_WRITE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_WRITE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_WRITE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED manager status triggers
        // a new expansion, a SAVED one a reload accepting data up to one day old (86,400,000 ms);
        // other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio233827_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (24L * 60L * 60L * 1000L);    // 1 day
                loadPlaylist(maxAge);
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

        // Marks that the instance is going through a configuration change; onPause clears the
        // mark.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is only written when set, so after restoring, a missing key reads back
        // as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastFetchedHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog is showing;
        // otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a changed preference takes effect the next time the activity
        // becomes visible.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind twice; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intentService = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            intentService.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start cycle; onStop unregisters them and nulls the
        // fields, which makes the next onStart register fresh ones.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes controls immediately if the service is still connected; otherwise
        // onServiceConnected does it on connection.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, so a
        // save does not overlap its own work.
        if (playlistExpandable && !Audio233827_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds any bind that was started, then lets onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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
        // Nulling the cached title and seek bar makes setTitleText and updateSeekBar look them up
        // again, and makes any pending progressUpdater tick do nothing.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bgColor) {
        // A swatch of -1 leaves the controls background alone; bgColor always goes to
        // applyThemeColors, where -1 means use the theme colour.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(bgColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service. If the service
            // already has a non-empty playlist, the activity adopts that object only when it is
            // the same playlist, and otherwise leaves the service's list in place; an empty or
            // missing service playlist is replaced with this one.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A service already paused starts the blink so the elapsed time flashes as it does
            // after a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                boolean addPlaylist = true;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    addPlaylist = false;
                }
                if (addPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that finished before the service connected starts track 0 now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the cache service is asked to use this activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio233827_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private void applyThemeColors(int newThemeColor) {
        // themeColor comes from the toolbar theme's text colour when -1 is passed, otherwise from
        // the argument. accentColor is the theme's secondary text colour derived from it, or
        // themeColor itself when the theme attribute is missing. Transport buttons and time texts
        // take themeColor, the shuffle and repeat indicators accentColor.
        if (newThemeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            themeColor = newThemeColor;
        }

        accentColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }

    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // The stored name defaults to SEQUENTIAL. valueOf never returns null and throws
        // IllegalArgumentException for a name matching no constant, so the playlist, service and
        // SEQUENTIAL fallbacks below run only when no preferences object is obtained.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The mode is set on the local playlist and on the service's playlist object, which may be
        // the same object after onServiceConnected adopted it; the result is persisted with
        // commit, which writes synchronously, and toasted when text is given.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                // The service copy is shuffled on its own only when hasSameOrder reports false.
                // Otherwise only the shuffle of playlist above is applied.
                if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                    shouldShuffle = false;
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the shuffle icon in the accent colour; SHUFFLE keeps the current
        // drawable and only tints it with the theme colour.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Same lookup as loadShuffleMode with OFF as the default stored name.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString(PLAYLIST_REPEAT, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ALL_TRACKS and ONE_TRACK use the theme colour with the repeat and repeat-one icons; OFF
        // and anything else use the plain repeat icon in the accent colour. In the ALL_TRACKS case
        // the second setColorFilter call replaces the first filter.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the mode through its setter while the local playlist gets the field
        // directly; both are updated so the next track choice follows the new mode whichever
        // object decides it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_REPEAT, repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False without a service or a playlist; otherwise isSamePlaylist decides. It governs
        // whether controls drive the service, whether service broadcasts are processed and whether
        // the seek bar is enabled.
        boolean is = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return is;
    }

    /**
     * The index moves even without a service. trackIndex 0 plays from the start, and
     * startService keeps the service running after an unbind.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item comes from the adapter at the same index; with no adapter or no item
            // nothing is sent to the service, though the local current index has already moved.
            audioItem = (AudioItem) adapter.getItem(listIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio233827.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", listIndex);
                startService(serviceIntent);
                // Clearing titleView makes the following updateSeekBar take the title from the
                // service again.
                titleView = null;
                // When not bound yet, the same intent is used to bind, and the connection callback
                // then refreshes the controls; when bound, they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void showRefreshSpinner() {
        // With the refresh item available its action view is expanded now; otherwise the request
        // is remembered and onCreateOptionsMenu starts the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred request is always cleared so a later menu build does not restart a spinner
        // that was already hidden.
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233827_PlaylistManager.class);
        // A fresh expander with the storage key and stored modes is handed to the manager through
        // its static holder before the intent is sent; the intent carries the four resource array
        // ids, the JSON file name and a request to save once expanding is done.
        Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
        config.storageKey = "Audio233827/playlist_715704_674155_233827";
        config.expandMode = Playlist.ExpandMode.AUTOMATIC;
        config.shuffleMode = loadShuffleMode();
        config.repeatMode = loadRepeatMode();
        config.ownerClassName = getClass().getName();
        Audio233827_PlaylistManager.setLoadedPlaylist(config.build());
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233827_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233827_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233827_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233827_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233827_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void savePlaylist() {
        // The current playlist travels through the manager's static holder, so it must be set
        // before startService; the manager answers with PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.action.SAVE", null, this, Audio233827_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233827_playlist.json");
        Audio233827_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is, for example in an empty
            // list; the playback state name and current index are added only when a playlist
            // exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt(LAST_INDEX, listIndex);
                    if (playlist != null) {
                        ed.putString(LAST_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(LAST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeInMilliseconds) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
        // receiver start an expansion instead.
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.action.LOAD", null, this, Audio233827_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233827_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar runs from 0 to the duration in the units of getPosition, so a
                    // dragged value goes straight to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView acts as the cue to refresh: only after onStop or
                    // playTrackAt cleared it does this take the title from the service.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    {
                        int currentTime = audioService.getPosition();
                        if (currentTime != -1) {
                            seekBar.setProgress(currentTime);
                            setCurrentTimeText(TimeFormatter.format(currentTime));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    {
                        int duration = audioService.getDuration();
                        // A duration of -1 shows 0:00 as the total.
                        if (duration != -1) {
                            setTotalTimeText(TimeFormatter.format(duration));
                        } else {
                            setTotalTimeText("0:00");
                        }
                    }
                    // Starts the once-a-second progress loop while the service is playing.
                    if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener acts only on user drags: the service seeks only while it still
                // plays this playlist, but the elapsed text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        if (b && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing and it is this playlist; playing another
        // playlist keeps the play button visible and pause hidden.
        final boolean doesPlay = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doesPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doesPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cached track title view; onStop and playTrackAt null it so it is looked up again and the
     * title is refreshed.
     */
    private TextView titleView;

    private void setTitleText(String title) {
        // The text is kept in statusText even when no view is found, so it can still be saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void showToast(String toastText) {
        // Empty or null text shows nothing; the single Toast is created once and reused.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23; older versions need no runtime grant, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or for the URL last fetched; for example with "u1" stored, "u2"
        // gives true and "u1" gives false.
        return url != null && !url.equals(lastFetchedHtml);
    }

    private boolean isCachedFilePresent(String uri) {
        // The cache service maps a URI to a stored path, and the file at that path must exist;
        // without the service or with an empty URI the answer is false.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getValue(uri)).exists();
    }

    /**
     * The task fields are cleared at once. The dialog swap is posted to handler, which was created
     * with the activity on the main thread. A failed fetch (null info) only removes the wait dialog
     * and toasts.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(info == null ? new Audio233827TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TASK_WAIT);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ABOUT_TRACK);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Example: item title "Radio" with song "Tune" gives "Radio", two line separators, then
     * "Tune". Artist, album and year are a remote file's tags (a stream has none, which hides those
     * sections), and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackResult info) {
        // The TrackResult.empty() case yields just the item title and no stream block.
        if (info != null && info != TrackResult.empty()) {
            // A song title is appended after a blank line; the stream block for live items holds
            // the online or offline status, then current and unique listeners, peak listeners,
            // maximum listeners and bitrate, one per line. info.online of 0 means offline.
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = !audioItem.source.isLive() ? "" : new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // A null result leaves artist, album and year empty, which hides those sections.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = audioItem.description;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // The type and row are kept because the flow leaves the activity: OK opens the system
        // write-settings page for this package, and onActivityResult resumes from the pending
        // fields, while Cancel or dismissing clears them.
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack  = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack  = -1;
                    }
                }
        );
    }

    private void requestSavePermission(int type, int position) {
        // Stored first so both the rationale dialog and onRequestPermissionsResult can find the
        // type and row.
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog's OK asks for the permission with the pending type as
                // request code; Cancel or dismissing drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio233827.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack  = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack  = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the sound is set immediately for the three known types, an
            // unknown type does nothing, and the pending request is cleared in every case.
            switch (type) {
                case PERMISSION_WRITE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack  = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; the which argument tells OK from Cancel.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                                            .setMessage(message)
                                            .setPositiveButton(android.R.string.ok, listener)
                                            .setNegativeButton(android.R.string.cancel, listener)
                                            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void setAsSound(int position, int soundType) {
        // Setting a sound needs mounted external storage, a playlist and a valid row. Live streams
        // are refused, as is a ringtone on a device without a phone radio; otherwise the item, its
        // folder and the sound type go to SetRingtoneService, which reports through RINGTONE_SET
        // or ERROR broadcasts.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", soundType);

                        // Send Intent to start service and set ringtone to be selected
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String soundTypeName = null;
        // Only the three RingtoneManager types used in this class have names; any other value
        // throws IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    // Points the service at the freshly loaded playlist, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service playlist matches ours, only the playback state is copied before
                // handing over. When it belongs to another playlist, nothing changes.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing another playlist; leave it alone.
                        return;
                    }
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // The service index is kept when it still points at the playing item;
                    // otherwise the playing item is searched in the new playlist, first with
                    // indexOf and then by URI. Example: the playing item moved from row 3 to row 5
                    // in the reloaded list, so indexOf gives 5 and row 5 becomes current.
                    if ((servicePosition == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem playingAudioItem = audioService.getCurrentItem();
                        if (playingAudioItem != null) {
                            servicePosition = newPlaylist.indexOf(playingAudioItem);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfUri(playingAudioItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service has no playlist or the playlists match or are the same
            // list, so the service ends up holding the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so its state never
            // drives these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; valueOf throws for a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink, and
                    // resets progress to 0:00 before the position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the whole seek bar, which also restarts the progress
                        // loop and updates the total time.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets progress and time, shows play, stops the blink, and blanks
                    // the title unless it already shows the no-track text.
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    }
                }
                // The list is redrawn after every state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int newPosition = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped and the
                // title shows something other than no-track, the new text is replaced by "" so a
                // stopped player keeps a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                // The error message replaces the title text.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Installs a loaded playlist. isPlayingThisPlaylist is computed before the field is
            // replaced, so it compares with the old playlist; a service without a playlist also
            // counts. The new list gets the stored modes, is synced with and handed to the
            // service, shown, saved again, and the controls and blink state are refreshed.
            if ("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null) &&
                                                ((audioService.getPlaylist() == null) ||
                                                  audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio233827_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else
            if ("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as a load, without saving again (the expansion request already
                // asked the manager to save) and without refreshing the seek bar; the spinner is
                // hidden even when no playlist was delivered.
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio233827_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674155.app715704.Audio233827.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field, so the title status is untouched; only
                // ERROR_EXPANDING hides the spinner, and valueOf throws for an unknown status
                // name.
                String statusText = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (recycler != null) {
            // The first call creates the adapter with this activity as click and menu listener;
            // later calls swap the playlist into the existing adapter.
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233827);

                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                // Scrolls to the row saved by savePlaylistPosition, or row 0 when none was saved.
                int listIndex = sp.getInt(LAST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // playlist; a service that is playing is left alone. The flag is cleared only here,
            // once a playlist and service exist.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlayNow = false;
                if (audioService.isStopped()) {
                    shouldPlayNow = true;
                } else if (audioService.isPaused()) {
                    if (!isPlayingThisPlaylist) {
                        shouldPlayNow = true;
                    }
                }
                if (shouldPlayNow) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Example: title "Song", album "LP", no artist, year "1999" gives "Song (LP, 1999)". A remote
     * item appends a space and its URI. Without a title the URI alone is used. A non-empty result
     * is wrapped in R.string.listening_to; a null item, or one with neither, gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = trackTitle;
                // The details follow in the order album, artist, year, separated by commas; for
                // example artist "Ann" and year "2001" with no album give "Song (Ann, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (audioItem.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string only when there is text, so callers
        // test for "" to choose a fallback.
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return nowPlayingText;
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread. The activity field must
     * be set before execute, since doInBackground dereferences it. The result tells onPostExecute
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio233827 activity;

        @Override
        protected final Boolean doInBackground(Void... paramsArray) {
            boolean anythingChanged;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean doResumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item so isSameTrack has something to compare with.
                    AudioItem currentAudioItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int audioListCount = activity.playlist.size();
                    anythingChanged = false;
                    for (int i = 0; i < audioListCount; i++) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean isPlayingThisItem = audioItem.isSameTrack(currentAudioItem);
                            if (activity.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                // Drop the cached flag when caching is off or the file is gone.
                                if (cacheItem.cached && !(cacheEnabled && activity.isCachedFilePresent(uriString))) {
                                    activity.audioCacheService.putBoolean(uriString, false);
                                    anythingChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items resume downloading when auto-download is enabled. A
                                // queued item with auto-download off falls to the else-if, which
                                // requires PLAYING or STREAMING, so it is left as is; PLAYING or
                                // STREAMING records for anything other than the current item
                                // become STOPPED.
                                if (doResumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isPlayingThisItem)) {
                                    activity.audioCacheService.putItem(uriString, CacheItem.CacheState.STOPPED);
                                    anythingChanged = true;
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; other states leave its record as it was.
                            if (isPlayingThisPlaylist && isPlayingThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(uriString, CacheItem.CacheState.STREAMING);
                                        anythingChanged = true;
                                    } else {
                                        activity.audioCacheService.putItem(uriString, CacheItem.CacheState.PLAYING);
                                        anythingChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(uriString, CacheItem.CacheState.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag check runs; states are left as they
                    // are.
                    final int audioListCount = activity.playlist.size();
                    anythingChanged = false;
                    for (int i = 0; i < audioListCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.contains(uriString)
                                    && activity.audioCacheService.getItem(uriString).cached
                                    && !(cacheEnabled && activity.isCachedFilePresent(uriString))) {
                                activity.audioCacheService.putBoolean(uriString, false);
                                anythingChanged = true;
                            }
                        }
                    }
                }
            } else {
                anythingChanged = false;
            }
            return new Boolean(anythingChanged);
        }

        @Override
        protected final void onPostExecute(Boolean anythingChanged) {
            // A cancelled task does not touch the list; otherwise the adapter is redrawn on the
            // main thread only when some record changed.
            if (!isCancelled()) {
                if (anythingChanged) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }
}
