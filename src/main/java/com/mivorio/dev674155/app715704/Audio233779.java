/*
 * Shows an audio playlist in a list and controls playback through a bound AudioService, sending it
 * intents with play, pause, stop, next and previous actions. A playlist that is not expandable is
 * built at once from resource arrays. An expandable one is loaded from a saved file or expanded by
 * Audio233779_PlaylistManager, and that manager's broadcasts install the result and merge it into
 * the service's copy. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local and the service playlists. onStart binds the service and registers the receivers and
 * onStop undoes both, so service-driven updates such as seek bar progress and now-playing text
 * arrive only while the screen is started. Per-track context menus start ringtone, share, info,
 * download and playback actions; a permission request parks its action in pendingRequestCode and
 * pendingItemIndex until the result comes back.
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

public class Audio233779 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Context menu action ids. onCreateTrackContextMenu uses them as menu group ids, and the three
     * sound-setting ids are also passed as permission request codes, which
     * onRequestPermissionsResult matches again. Any new id must stay distinct from these and from
     * request codes the superclass handles, because unmatched codes fall through to the
     * superclass.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_LOCAL = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Storage key given to every PlaylistExpander this screen builds, both in onCreate and in
     * expandPlaylist, so both paths write under the same key.
     */
    private static final String PLAYLIST_KEY = "Audio233779/playlist_715704_674155_233779";
    /**
     * Request code for the system write-settings screen. onActivityResult reacts only to this code
     * and then resumes the parked sound-setting action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Preferences file that holds the shuffle and repeat mode names. It is separate from the
     * activity's own preferences that savePlaylistState writes.
     */
    private static final String PREFS_NAME = "com.mivorio.dev674155.app715704.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the lookup;
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Delay in milliseconds between progressUpdater runs while the service is playing, so the seek
     * bar and elapsed time advance once a second.
     */
    private static final int TIMEUPDATE_INTERVAL = 1000;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. They keep the track
     * info dialog's contents, its scroll offset, the refresh spinner flags and the title text
     * across recreation.
     */
    private static final String SAVED_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's own preferences, written by savePlaylistState. refreshPlaylistView
     * reads LIST_INDEX_KEY to restore the list's scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * File name passed to the playlist manager for LOAD, SAVE and EXPAND, so a playlist saved
     * after expansion is the one loaded later.
     */
    private static final String PLAYLIST_FILENAME = "Audio233779_playlist.json";
    /**
     * Maximum age sent with a LOAD request: 1000 × 60 × 60 × 24 = 86,400,000 ms. onCreate sends 0
     * instead when the track info dialog was showing or a lookup was under way.
     */
    private static final long STALE_PLAYLIST_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours

    /**
     * Shared by every instance of this screen; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstLaunch = true;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Last text put in the track title view. setTitleText records it and onSaveInstanceState saves
     * it, and the service receiver compares it with the no_track string before blanking the title.
     */
    private String statusText;
    private MenuItem refreshItem;
    private boolean retainedInstance;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set when showRefreshAction runs before the menu has created refreshItem; onCreateOptionsMenu
     * checks it and starts the spinner then.
     */
    private boolean startProgressPending;
    /**
     * When true, the next service connection or playlist refresh starts track 0. onCreate resets
     * it to false.
     */
    private boolean refreshPending;

    /**
     * The activity's copy of the playlist. onServiceConnected may swap it for the service's
     * instance, and the playlist manager receiver replaces it after a load or an expansion.
     */
    private Playlist playlist;
    private CacheStore cacheStatus;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView estimatedTimeView;
    private TextView elapsedTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most paths null-check it before building
     * an intent from its action getters.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference, so this connection works only with a service that returns that
            // binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service keeps the elapsed time from blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            // Make sure service has valid playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty playlist that isSamePlaylist
                    // accepts, the activity adopts the service's instance, so both sides and the
                    // adapter share one object. An empty or missing service playlist is replaced
                    // by the local one. A non-empty service playlist that does not match is left
                    // as it is.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Starts track 0 only when a refresh asked for it. refreshPlaylistView clears the
                // same flag, so only one of the two paths acts on it.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators read the modes from preferences, so they show the stored choice
            // whichever playlist won above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Connection to AudioCacheService. On connect it asks the service to use its cache file; on
     * disconnect it drops the bound flag and cacheStatus. Paths that use audioCacheService check
     * it for null and otherwise send intents instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio233779_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStatus = null;
        }
    };
    /**
     * True while the track info dialog should be on screen. showTrackInfo sets it, the dialog's OK
     * and cancel handlers clear it, and onCreate uses it to pick a zero load tolerance.
     */
    boolean showingTrackInfo;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private View trackInfoView;
    /**
     * Lookup started by onPrepareDialog. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live item's uri against this value; it is kept across recreation in the
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. A non-null value at recreation marks a lookup in progress
     * and makes onCreate ask for a zero load tolerance.
     */
    AudioItem gettingTrackInfoItem;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Sound-setting action and playlist position parked while a permission request is in flight;
     * -1 in both means nothing is parked. Every result path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated mode taps replace its text instead of queueing
     * new toasts.
     */
    private Toast statusToast = null;
    /**
     * ARGB tints for the control icons. applyThemeColors replaces both: iconColor with the toolbar
     * text color and activeIconColor with a secondary text color.
     */
    private int iconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Passed to AppLabel.get when a share has no track text and falls back to the app label.
     */
    int appNameIndex = -1;
    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Example: title "Song", artist "Ann" and year "2001" give "Song (Ann, 2001)". Adding album
     * "Live" gives "Song (Ann, Live, 2001)". With no title, the uri is used alone and the metadata
     * is skipped. showsUrl appends the uri only when a title exists. A non-empty result is wrapped
     * in the listening_to string; a null item, or one with neither title nor uri, gives "".
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
                else {
                    trackTitle = "";
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistReady = (artist != null && artist.length() > 0);
                boolean albumReady = (album != null && album.length() > 0);
                boolean yearReady = (year != null && year.length() > 0);
                // Artist, album and year are joined with ", " in that order and only non-empty
                // parts are added. Example: title "Song" with album "Live" and year "2001" but no
                // artist gives "Song (Live, 2001)"; with none of the three no parentheses are
                // added.
                if (artistReady || albumReady || yearReady) {
                    trackTitle += " (";
                    if (artistReady) {
                        trackTitle += artist;
                        if (albumReady) {
                            trackTitle += ", " + album;
                        }
                        if (yearReady) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (albumReady) {
                        trackTitle += album;
                        if (yearReady) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (yearReady) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.showsUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Gate for the sound-setting actions. Below API 23 it is always true. From API 23 it asks
     * Settings.System.canWrite whether the user has allowed this app to modify system settings.
     */
    private boolean canWriteSettings() {
        boolean can = false;

        int minOSLevel = Build.VERSION_CODES.M;
        if (Build.VERSION.SDK_INT >= minOSLevel) {
            can = Settings.System.canWrite(this);
        }
        else {
            can = true; // Not required before Marshmallow (API level 23)
        }

        return can;
    }

    /**
     * Parks the action and position first, so that onActivityResult can resume them after the
     * settings screen closes. OK opens the write-settings screen; Cancel, any other button or
     * dismissing the dialog clears the parked action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int action) {
                        switch (action) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names the app's package so the settings screen
                                // opens for this app. The literal does not follow a change of
                                // application id.
                                intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Three paths. Permission missing with a rationale due: a confirm dialog leads to the system
     * request. Permission missing otherwise: the system request is made at once. Permission held:
     * the action runs now and the parked values are cleared. Example: ringtone with permission
     * held calls setRingtone(itemIndex, TYPE_RINGTONE) straight away; the other two paths finish
     * in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int action) {
                                switch (action) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio233779.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Only the three sound ids start an action; any other code falls through, and the
            // parked values are cleared in every case.
            switch (pendingRequestCode) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Do nothing
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones only, a device with a phone radio. Each failure shows its own
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type, and it
     * reports back through the RINGTONE_SET or ERROR broadcasts registered in onStart.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException; setRingtone only passes the three handled types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    // True when there is no telephony manager or the device has a phone radio
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE counts, so a CDMA device also returns true; a
        // null manager also returns true.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The request codes are the context menu ids passed by requestStoragePermission, and the item
     * comes from pendingItemIndex because the result carries no position. An empty grantResults
     * array is treated as a denial. The parked values are cleared after every result, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the grant now holds and an action is parked, the
        // flow moves on to the storage permission step, which may run the action at once; without
        // the grant the parked action is dropped. The superclass always sees the result as well.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME if it is no older than
     * toleranceMillisecs. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistFromFile(long toleranceMillisecs) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.action.LOAD",
                null,
                this,
                Audio233779_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", toleranceMillisecs);
        startService(intent);
    }

    /**
     * Marks index as current, hands the local playlist to the service and sends a play intent with
     * TRACK_INDEX. The item is read through the adapter, so index is an adapter position; with no
     * adapter or no service nothing is started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar write the service's
            // now-playing text.
            titleView = null;

            // When not yet bound, the service is bound with the same intent and onServiceConnected
            // later refreshes the seek bar; when bound, it is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play gives the service the local playlist and starts from its current index, or from
            // 0 when there is no playlist. The intent passes player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous is sent to the service.
                // Otherwise only the local cursor moves and the list is redrawn, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local cursor advances with reason MANUAL and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The button toggles between the two shuffle modes and shows a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
                // for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
            }
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service
     * copy gets the same mode, and is reshuffled only when hasSameOrder reports a different order
     * or there is no local list; when both sides share one instance it was already shuffled above.
     * The mode name is then stored with a synchronous commit. Menu callers pass a null message and
     * so get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            boolean tracksChanged = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
            if (mode == Playlist.ShuffleMode.SHUFFLE && tracksChanged) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL, and any other value, set the shuffle drawable with the secondary tint
     * activeIconColor. SHUFFLE only switches the tint to iconColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service, then to the local playlist, then redraws the indicator and
     * stores the mode name in PREFS_NAME, so getRepeatMode returns it on the next read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain repeat icon, and both end tinted with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int selectedColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(selectedColor);
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or an outside touch calls cancelListener instead,
     * so callers reset their state in both listeners.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener actionListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playlist built here is handed over through the manager's static setPlaylist and not
     * through the intent. The intent carries the resource array ids, the file name and a request
     * to save after expanding. The spinner started at the end is stopped by the PLAYLIST_EXPANDED
     * or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio233779_PlaylistManager.class);

        // Create prefetch playlist builder
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Hand off the builder to the service
        Audio233779_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233779_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233779_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233779_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233779_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show pending progress circle when expansion starts
        showRefreshAction();
    }

    /**
     * The current playlist is handed over through the static setter before the SAVE intent, so the
     * manager saves this object. The PLAYLIST_SAVED reply changes nothing on this screen.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.action.SAVE",
                null,
                this,
                Audio233779_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio233779_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service exists and isSamePlaylist accepts its playlist; it does not look
     * at playback state. updateControlButtons combines it with isPlaying.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, using 0 when there is none (NO_POSITION, -1, for example
     * on an empty list), plus the playlist's playback state name and current index. It runs on
     * pause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompleteIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteIndex == RecyclerView.NO_POSITION) {
                firstCompleteIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstCompleteIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name is parsed with valueOf, which throws IllegalArgumentException for a name
     * that is not a ShuffleMode constant, so renaming a constant breaks stored values. With no
     * stored value the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode: the stored name goes through valueOf, and an absent value
     * gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * On the first call the adapter is created with this activity as context and as both track
     * listeners; later calls only swap its playlist. The scroll position saved under
     * LIST_INDEX_KEY is then restored, 0 by default.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // First time the list is shown
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio233779));
            }
            else {
                // Playlist is refreshed
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore last scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist; a service playing or paused on this playlist is left alone. The
            // flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Updates the service's copy of the playlist, keeping the current track when possible
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field to newPlaylist before calling, so the matches test
        // compares the service copy with the list just delivered. When the service has no
        // playlist, newPlaylist is installed without any index recovery. When the service copy
        // differs and does not match the new list, the method returns early and leaves the service
        // playlist untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // This recovers the playing track's position in the new list. Example: the
                    // service plays track X at index 3 of its old list; if X now sits at index 5,
                    // newPlaylist's current index becomes 5. The stored index is trusted only
                    // while the new list holds the service's current item there. Otherwise the item
                    // is searched for, first as an item and then by its uri.
                    int startIndex = servicePlaylist.getCurrentIndex();
                    if (startIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(startIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            startIndex = newPlaylist.indexOf(item);
                            if (startIndex == -1) {
                                startIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            startIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(startIndex)) {
                        newPlaylist.setCurrentIndex(startIndex);
                    }
                }
                // The service's copy should match the rest of the ui
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Every path that gets here installs newPlaylist in the service and resets trackIndex
            // to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233779_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233779_activity_title);

        // Inflates the music controls into the stub. NO_ID leaves the inflated root with whatever
        // id its own layout gives it, and a null inflation hides the stub.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View inflated = audioControlsStub.inflate();
            if (inflated == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updateControlButtons toggles them;
        // the other controls only need this click listener.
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

        ImageButton toggleButton = (ImageButton) findViewById(R.id.prev);
        if (toggleButton != null) {
            toggleButton.setOnClickListener(this);
        }

        toggleButton = (ImageButton) findViewById(R.id.next);
        if (toggleButton != null) {
            toggleButton.setOnClickListener(this);
        }

        toggleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (toggleButton != null) {
            toggleButton.setOnClickListener(this);
        }

        toggleButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (toggleButton != null) {
            toggleButton.setOnClickListener(this);
        }

        // The result is not null-checked, so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean bundled = false;
        // Restores the track info dialog contents, the title and the spinner flags saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO_ITEM);
            // A saved lookup item means a track info fetch was in progress.
            if (gettingTrackInfoItem != null) {
                bundled = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }

        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from file. The max age is 24
        // hours normally and 0 when the track info dialog was showing or a lookup was saved. A
        // non-expandable playlist is built at once from the four resource arrays with the stored
        // modes and shown.
        if (!Audio233779_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233779_track_types,
                    R.array.Audio233779_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long toleranceMillisecs = 0;
                if (!showingTrackInfo && !bundled) {
                    toleranceMillisecs = STALE_PLAYLIST_MILLISECS; // 24 hours
                }
                loadPlaylistFromFile(toleranceMillisecs);
            }
            else {
                // Create prefetch playlist builder
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = PLAYLIST_KEY;
                Playlist.PlaylistExpander expander2 = expander.withResources(this,
                        R.array.Audio233779_track_files,
                        R.array.Audio233779_track_titles,
                        R.array.Audio233779_track_descriptions,
                        R.array.Audio233779_track_types);
                expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is already working, no new request is sent. A fresh launch
            // recomputes the expandable flags, a restored instance keeps the saved ones, and the
            // spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233779_track_types,
                        R.array.Audio233779_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio233779_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume controls should always change music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start the banner ad, if one is enabled
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar color has been found yet, so colors come from the toolbar theme
        // until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Records the text in statusText as well, so it survives recreation. The view is looked up
     * once and cached; onStop and playTrack drop the cache.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (elapsedTimeView == null) {
            elapsedTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedTimeView != null) {
            elapsedTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (estimatedTimeView == null) {
            estimatedTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (estimatedTimeView != null) {
            estimatedTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * plays this playlist, play in every other case.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs elapsedTimeView to be cached already, which setCurrentTimeText does. The view is
     * forced visible after the timer starts, so a tick that left it hidden is undone.
     */
    private void startBlinking() {
        if (blinkController != null && elapsedTimeView != null) {
            blinkController.start();
            elapsedTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the bar up if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // This flag is only used for the case where the expanding time
        // is very short before the activity starts and showRefreshAction()
        // is called (later) by the lifecycle before the menu item is set.
        startProgressPending = false;
    }

    /**
     * -1 means the swatch has no primary color, and the controls keep their background. The
     * secondary color becomes the icon color, or falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * iconColor is the given foreground color, or the toolbar theme's text color for -1; if the
     * theme resolves to 0 it keeps its previous value. activeIconColor starts equal to iconColor
     * and is replaced by the theme's secondary text color when the theme resolves. Play, pause,
     * prev, next and the texts get iconColor; shuffle and repeat get activeIconColor.
     */
    private void applyThemeColors(int foregroundColor) {
        // If the toolbar didn't load a special foreground color, determine it from the toolbar theme.
        if (foregroundColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            iconColor = foregroundColor;
        }
        activeIconColor = iconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Empty or null messages are ignored. The single Toast gets new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its own icon when visible, and removed
        // from the menu otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // With a refresh action the item is kept and any pending spinner start is replayed.
        // Without it the item is removed and refreshItem is nulled, so showRefreshAction only
        // records a pending start.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the radio items are checked to match the modes stored in
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text comes from the service's now-playing text when it has a track, skipping
            // the no_track placeholder, with the uri appended when the item shows it. Otherwise it
            // comes from the local current item through buildTrackTitle. Example: no service track
            // and no current index gives listening_to with the app label.
            case R.id.share: {
                String trackTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildTrackTitle(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppLabel.get(this, appNameIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);

                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            // The list position is saved before expanding, so the view can scroll back to it once
            // the expanded playlist arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind in the window between requesting and
        // connecting; onStop clears both flags after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations pair one to one across start and stop.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar up to date at once when the service is already bound; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio233779_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The unbind pairs with a bind made in onStart or playTrack, including one whose
        // connection has not arrived yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The cached title and seek bar views are dropped, so progressUpdater stops rescheduling
        // and later updates look the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        stopBlinking();
    }

    /**
     * For an expandable playlist: if the manager is in the EXPANDED state the expansion is
     * repeated, and if it is SAVED the file is reloaded with the 24-hour limit; any other status
     * changes nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio233779_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(STALE_PLAYLIST_MILLISECS); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only while a fetch is pending, so onCreate can tell a lookup in
        // progress from none.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO_ITEM, gettingTrackInfoItem);
        }
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_PENDING, startProgressPending);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. Both OK and cancel clear showingTrackInfo so the dialog is not
            // reopened after recreation.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            }
            break;

            // Indeterminate progress dialog shown while a lookup runs. Cancelling it stops a
            // running task and removes the dialog, so the next showDialog builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Runs on every showDialog. The title falls back to track_has_no_title, and each
                // of artist, album, year, stream status and description shows or hides its
                // heading, divider and text together.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView headerView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (headerView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            headerView.setText(trackInfoTitle);
                        }
                        else {
                            headerView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can apply; it only runs when a description is shown.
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
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Preparing the progress dialog starts the lookup. Live items use MetadataFetchTask
            // only when isNewHtml accepts the uri, and otherwise show an empty result. Assets are
            // read with MetadataTask through an asset file descriptor; other items use
            // StreamInfoTask on the uri.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Get stream info from ShoutCast metadata
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio233779TrackLoaderCallback(this, item));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(item.uri);
                        }
                        else {
                            // Page hasn't changed, don't try again
                            showTrackInfo(item, TrackResult.empty());
                        }
                    }
                    else {
                        // Get file metadata for asset or remote file
                        gettingTrackInfoItem = item;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackResult trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(new Audio233779TrackInfoCallback(this, item));
                            trackInfoTask = metadataTask;
                            try {
                                // Example: folder "audio" and uri "a.mp3" open the asset
                                // "audio/a.mp3"; a null or empty folder opens "a.mp3". If openFd
                                // throws, for example for a missing file, the lookup state is
                                // cleared and Audio233779ShowTrackInfoTask is posted.
                                String filename = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    filename = folderName + "/" + filename;
                                }
                                metadataTask.execute(getAssets().openFd(filename));
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio233779ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, removing the progress dialog is posted to the handler
                    // and not done inside this call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        });
                    }
                }
            }
            break;
        }
    }

    // Steps of the track info helpers: the fetch state is cleared before the fields are filled,
    // and the dialog opens scrolled to the top.
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * This can be called from a task callback. The task fields are cleared at once, and the dialog
     * work is posted to handler, which runs on the main thread. A failed fetch (null info) only
     * removes dialog 3 and shows a toast.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(info == null ? new Audio233779TrackInfoErrorTask(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackResult.empty() is compared by identity, so only that shared instance
                    // counts as no metadata. Example: item title "Radio" and song title "Tune"
                    // give "Radio", a blank line, then "Tune".
                    if (info != null && info != TrackResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online status, current and unique listeners, peak, maximum,
                        // and bitrate; a remote file has none.
                        trackInfoShoutcast = !item.source.isLive() ? "" :
                                (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A remote file's tags; a stream has none.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    // The description comes from the playlist item, never from the fetched result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // Detects a change if html differs from the last html received
        return (html != null && !html.equals(lastBadHtml));
    }

    // True if the cached copy of the given uri exists on disk
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getValue(uri)).exists();
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and playback cursor each time the screen leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The track menu stores the playlist position as the item id and the action constant as
        // the group id, so onCreateTrackContextMenu and this method must stay paired. An item id of -1
        // carries no position and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // The sound actions need the write-settings grant first and then the storage
                // permission. Example on API 23 or newer without the grant: confirm dialog,
                // settings screen, onActivityResult, requestStoragePermission, setRingtone. Each
                // step carries the parked position.
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Shares text built by buildTrackTitle for the chosen row, falling back to
                // listening_to with the app label when it is empty.
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String title = buildTrackTitle(audioItem);

                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppLabel.get(this, appNameIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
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

                // Parks the item and shows the progress dialog; onPrepareDialog starts the lookup.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.source.isLive();
                            gettingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only downloadable, non-live items are fetched. A bound cache service is called
                // directly; otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY true starts
                // AudioCacheService.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item2.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download and play, with AUTOPLAY false in the intent and false as the
                // last argument of the direct call.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item2.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Needs a bound cache service; without one nothing is cancelled.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                // Both the local-play and stream actions go through playTrack with the row
                // position.
                case CONTEXT_MENU_PLAY_LOCAL:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_STREAM:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PAUSE:
                    // Pause the current track if it's this one
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    // Stop the current track if it's this one
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the current track the service seeks to 0 and the stored position for
                        // its uri is reset to 0. For another track only the stored position is
                        // reset, which needs the cache service. The list is redrawn when anything
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // A bound cache service deletes directly; otherwise a DELETE intent with the uri
                // is sent to AudioCacheService.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(item2.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action id as the group id and the row position as the item id, the
        // pairing onContextItemSelected decodes. The ringtone entry also needs a phone radio; the
        // other sound entries need only their flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isGsmPhone()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Reconciles cache states with playback on a worker thread, reading the activity through its
     * activity field. For each playlist item it clears the cached flag when the local file is
     * missing or cleanup is off, queues prefetch downloads, marks non-current PLAYING or STREAMING
     * entries as STOPPED, and sets the current one to STREAMING, PLAYING or PAUSED. onPostExecute
     * redraws the list when anything changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233779 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean isCleanupEnabled = CacheSettings.isCacheEnabled();
                final boolean isPrefetchEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Audio service is bound
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, the current item is a placeholder from
                    // AudioItem.empty(), so isSameTrack is tested against that placeholder.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentSong = item.isSameTrack(currentItem);

                            // Clean up any state mismatches
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Clear pin if the local track no longer exists
                                if (cacheItem.cached && !(isCleanupEnabled && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (isPrefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Prefetch tracks should get cached
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentSong)) {
                                    activity.audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (samePlaylist && currentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Audio service is not bound. Check the cache only.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(isCleanupEnabled && activity.cacheFileExists(uri))) {
                                activity.audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean) param;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Looks the seek bar up again on every call and enables it only while the service plays this
     * playlist. With a track, max is the duration and position and duration of -1 show as 0:00.
     * progressUpdater is scheduled while playing. The change listener is replaced each time; a
     * user drag seeks only if the playlist is still current, but the time text follows the thumb
     * either way.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThis = false;

            if (audioService != null) {
                playingThis = isPlayingCurrentPlaylist();
            }

            if (playingThis) {
                seekBar.setEnabled(true);

                boolean prepared = audioService.hasTrack();
                if (prepared) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // Elapsed time
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, TIMEUPDATE_INTERVAL);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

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

                updateControlButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service plays this playlist. The state extra is
         * parsed with valueOf into AudioService.PlaybackState.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, starts blinking and
                        // zeroes the progress.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped zeroes the progress, shows play, and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                            resetProgress();
                            updateControlButtons(false);
                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;

                        // Playing reruns updateSeekBar, which sets max, position and times and
                        // starts progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updateControlButtons(true);
                            startBlinking();
                            break;

                        case Paused:
                            updateControlButtons(false);
                            stopBlinking();
                            break;

                        default:
                            // Do nothing
                    }

                    // The list is redrawn after every state change so rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text while the service is stopped is
                    // blanked unless the title already shows no_track. Example: stopped with title
                    // "Song" shows "".
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // If the player is stopped, the text is stale; hide it.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTitleText(nowPlayingText);

                }
                else if (!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTitleText(error);
                    }
                }
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // samePlaylist is worked out before the local playlist is replaced, so it compares the
            // service's list with the old one. It can only be true when audioService is non-null,
            // so the later setPlaylist call cannot hit a null service. The modes are read from
            // preferences beforehand and written back onto the loaded list.
            if ("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Stored playlist exists
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist playlist2 = Audio233779_PlaylistManager.getPlaylist();
                if (playlist2 != null) {
                    // The playlist manager doesn't keep the modes, so restore them here.
                    playlist = playlist2;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeServicePlaylist(playlist);

                    // Render new tracks in the list
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is saved again straight away.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist the manager is asked to expand one, which later answers
                // with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Prefetch playlist expanded
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist playlist2 = Audio233779_PlaylistManager.getPlaylist();
                if (playlist2 != null) {
                    // The playlist manager doesn't keep the modes, so restore them here.
                    playlist = playlist2;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeServicePlaylist(playlist);

                    // Render new tracks in the list
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if (!"com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app715704.Audio233779.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING
                // acts, stopping the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            // Do nothing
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


    /**
     * Reschedules itself every TIMEUPDATE_INTERVAL only while the service is playing. It dies out
     * once playback stops, the service is gone, or onStop drops the seek bar. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, TIMEUPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Each tick applies the current blinkVisible value and then flips it, so the elapsed time
     * alternates between visible and invisible while the timer runs.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (elapsedTimeView != null) {
                if (blinkVisible) {
                    elapsedTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    elapsedTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Built during construction, so it uses the looper of the thread that creates the activity,
     * the main thread. showTrackInfo posts task results through it, so the dialog work runs on
     * that thread.
     */
    private final Handler handler = new Handler();

}
