/*
 * Shows a list of audio tracks and plays them through a bound AudioService, with transport, seek,
 * shuffle and repeat controls. The playlist comes from resource arrays or, when expandable, from
 * Audio233843_PlaylistManager, whose load, expand and save results PlaylistManagerReceiver adopts,
 * syncs into the service and redraws. The connection callback and AudioServiceReceiver keep the
 * seek bar, times, title and buttons in step with the player. Context actions on a track share,
 * download or delete it, set it as a sound after permission steps, or fetch details for a dialog.
 * Bindings and receivers live from onStart to onStop.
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
 * Acts as the click listener for every control button and as PlaylistAdapter's track click and
 * context menu listener, so taps and long presses on rows come back into onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio233843 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean sShowHints = true;

    /**
     * Gives "audio_event": the type text lower-cased with "_event" appended.
     */
    private static String getEventName() {
        String type = "Audio".toLowerCase();
        return type + "_event";
    }

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static MivorioActivity.ParentChecker sMivorioHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio233843_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isParentReachable() { return sMivorioHelper.isReachable(this, "material"); }
    @Override protected boolean isToolbarEnabled() { return true; }

    /**
     * Id of the indeterminate progress dialog shown while metadata is fetched; it must differ from
     * DIALOG_TRACK_INFO (2) because showDialog, removeDialog and onCreateDialog key managed
     * dialogs by id.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog, so a rotated screen reopens the dialog at
     * the same spot.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content: applyTrackInfo fills them, onPrepareDialog
     * shows each non-empty one and hides the rest, and they round-trip through the saved state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog to start the fetch, cleared
     * when a result or failure arrives, and saved as "GettingTrackInfo" so onCreate can tell a
     * fetch was underway.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask currentTrackTask;
    /**
     * Compared with an item URL by hasNewErrorHtml and kept across recreation under
     * "LastBad7Html"; volatile makes a write from any thread visible to the main thread that reads
     * it.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track resources call for the playlist manager; it picks the loading path in
     * onCreate and gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView with a service present, or the next service
     * connection, starts track 0; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when a configuration-change instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true; from
     * API 23 Settings.System.canWrite decides, and a false result sends the sound flow through
     * requestWriteSettings first.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false. A
     * false result hides the ringtone menu entry and makes setAsSound refuse TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that menu drops
     * the item because needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved as "StartProgressWhenActionReady" across recreation.
     */
    private boolean startProgressPending;

    /**
     * Expanding the refresh item's action view shows the spinner. onCreate may call this while the
     * manager is expanding, before any menu exists; the flag is then set and onCreateOptionsMenu
     * calls back here once refreshMenuItem is known.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu, so a spinner requested earlier is not
     * started when the menu appears after the work has already ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for an expandable playlist
     * and saved as "NeedRefreshAction".
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog should be shown; the OK and cancel listeners clear it,
     * onPrepareDialog fills views only when it is set, and onCreate uses it to shorten the
     * playlist max age to 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on this screen. It may be a different object from the service's playlist;
     * onServiceConnected adopts the service's copy when isSamePlaylist reports a match, and the
     * controls compare the two through isPlaylistActive.
     */
    private Playlist playlist;

    /**
     * Asks Audio233843_PlaylistManager to read the saved JSON file, passing the age limit as an
     * extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver adopts a loaded list or answers the failure by calling
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.action.LOAD", null, this, Audio233843_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233843_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a fresh playlist with the stored shuffle and repeat modes, puts it in the manager's
     * static slot, then starts the EXPAND action with the resource ids of the four track arrays
     * and asks for the result to be saved. The spinner runs until PLAYLIST_EXPANDED or an ERROR
     * with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233843_PlaylistManager.class);

        // Uses the application context, unlike loadPlaylist and savePlaylist, which pass the
        // activity.
        Playlist.PlaylistExpander initialPlaylist = new Playlist.PlaylistExpander(this);
        initialPlaylist.storageKey = "Audio233843/playlist_715704_674155_233843";
        initialPlaylist.expandMode = Playlist.ExpandMode.AUTOMATIC;
        initialPlaylist.shuffleMode = readShuffleMode();
        initialPlaylist.repeatMode = readRepeatMode();
        initialPlaylist.ownerClassName = getClass().getName();
        // Set before startService; the receiver later takes the result from the same slot with
        // getCurrentPlaylist.
        Audio233843_PlaylistManager.setCurrentPlaylist(initialPlaylist.build());

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233843_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233843_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233843_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233843_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233843_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Publishes this screen's playlist through the manager's static slot, then starts SAVE for the
     * same file name that loadPlaylist reads. onStop skips it while the manager is saving or
     * expanding, and the PLAYLIST_LOADED handler calls it after adopting a list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.action.SAVE", null, this, Audio233843_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233843_playlist.json");
        Audio233843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private CacheStore cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id handed to AppLabel.get when no track text can be built for a share message; -1
     * is passed on as it is.
     */
    int shareLabelId = -1;

    /**
     * A non-empty result is wrapped in R.string.listening_to. For title "Intro", album "Live",
     * artist "Band" and no year, the text is "Intro (Live, Band)". The URL is appended after a
     * space when the item shows it. With no title, the URL alone is used and the album details are
     * skipped. A null item gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            itemText = item.title;
            if (itemText == null || itemText.length() <= 0) {
                itemText = item.uri;
                if (itemText == null || itemText.length() <= 0) {
                    itemText = "";
                } else {
                    itemText = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // A second trace: no album, artist "Band", year "1999" gives "Intro (Band, 1999)";
                // with none of the three set, no brackets are added at all.
                if (showAlbum || showArtist || showYear) {
                    itemText += " (";
                    if (showAlbum) {
                        itemText += album;
                        if (showArtist) {
                            itemText += ", ";
                            itemText += artist;
                        }
                        if (showYear) {
                            itemText += ", ";
                            itemText += year;
                        }
                    } else if (showArtist) {
                        itemText += artist;
                        if (showYear) {
                            itemText += ", ";
                            itemText += year;
                        }
                    } else if (showYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                if (item.showsUrl()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
        }
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the key that
     * startRingtoneAction and onRequestPermissionsResult map to a RingtoneManager type; 50 marks
     * the return from the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    /**
     * The two pending fields carry a sound request across the confirm dialog, the system
     * permission prompt and the settings screen; -1 in either means nothing is pending.
     * pendingRingtoneType holds the track index passed in, not a RingtoneManager type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * Records the request, then checks the storage permission. Without it, a rationale dialog or a
     * direct prompt follows and onRequestPermissionsResult finishes the job with the stored index.
     * With it, the request code picks the sound type and setAsSound runs at once; for example
     * request 2 with index 5 calls setAsSound(5, TYPE_NOTIFICATION). The pending fields are
     * cleared on the granted path, on decline and on cancel.
     */
    private void startRingtoneAction(int requestId, int index) {
        pendingPermissionRequest = requestId;
        pendingRingtoneType = index;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // decline for now, deny
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs after the dialog is answered, so it
                                        // reads the stored request code rather than the method
                                        // parameter.
                                        ActivityCompat.requestPermissions(
                                                Audio233843.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestId);
            }
        } else {
            // A request id outside 1 to 3 matches no case and only clears the pending fields.
            switch (requestId) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Fills the dialog fields from the item and a fetched result. A result that is the same object
     * as TrackResult.empty() counts as no data. Otherwise a non-empty song title goes below the
     * item title after two line separators, e.g. "Station", a blank line, then "Song". Its only
     * caller is the runnable in showTrackInfo, which is posted only for a non-null result.
     */
    private void applyTrackInfo(AudioItem trackItem, TrackResult metadata) {
        if (metadata != null && metadata != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            // Listener statistics are built only for a live source, one fact per line: online or
            // offline status, current and unique listeners, peak, maximum and bitrate. Any other
            // source gets an empty string, which onPrepareDialog treats as a hidden section.
            trackInfoShoutcast = !trackItem.source.isLive() ? "" : new StringBuilder()
                    .append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are a remote file's tags; a live stream has none, so those
        // sections stay hidden in the track-info dialog.
        trackInfoArtist = metadata.artist;
        trackInfoAlbum = metadata.album;
        trackInfoYear = metadata.year;
        // The description always comes from the playlist item, whatever the fetch returned.
        trackInfoDescription = trackItem.description;
    }

    /**
     * Entry point for fetch results. It clears the task and pending item first, so a later
     * onSaveInstanceState stores no "GettingTrackInfo" and recreation does not fetch again. The
     * rest is posted to the handler, which was created on the main thread with the activity, so
     * dialog calls run there even when a task reports from elsewhere.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackResult metadata) {
        currentTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // A failed fetch (null) only removes the progress dialog and toasts.
            handler.post(metadata == null ? new TrackInfoErrorToast(this) : new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next details
                    // request creates it anew through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(trackItem, metadata);
                    // A new result opens at the top; onPrepareDialog posts a scroll to this value
                    // once the layout exists.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewErrorHtml(trackItem.uri);
                }
            });
        }
    }

    // Steps of the track info helpers (TrackInfoCallback, ShowTrackInfoRunnable): the fetch has ended, and the dialog opens at the
    // top.
    void stopTrackInfoLookup() {
        currentTrackTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, the index valid, the item
     * not a live stream, and for TYPE_RINGTONE a device with telephony. Each failure shows a
     * toast, naming the sound type where the message needs it. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type; its outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem sound = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (sound == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (sound.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", sound);
                        serviceIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps exactly the three RingtoneManager types used in this class to labels; any other value
     * throws IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Creates the adapter on first use, with this activity as context, row click listener and
     * context menu listener, and later just swaps in the current playlist. It then scrolls to the
     * row saved under "listIndex" by savePlaylistPosition, default 0. With refreshPending set and
     * a service present, it may start track 0 and then clears the flag.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233843));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                Playlist selected = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(selected);
                // && binds tighter than ||: a stopped service always starts track 0, a paused one
                // only when it holds a different playlist, and a playing one is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping playback where it
     * is; nothing happens without a service or a new list. With no service list, the new one is
     * set as it is. Otherwise, if matches reports the service list equal to the activity's field,
     * the new list goes over with the service's playback state; if not, a list that isSamePlaylist
     * rejects ends the method, and an accepted one first gets the current index carried over.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null){
            if (newPlaylist != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    // If the service's playlist matches the saved playlist, use the loaded playlist as it is
                    if (!oldPlaylist.matches(playlist)) {
                        // otherwise, if the loaded playlist looks different, no need to use it
                        if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        // The old index is kept only while it points, in the new playlist, at the
                        // item the service is playing. Otherwise the playing item is searched in
                        // the new playlist, first as an item and then by URL. -1 means it was not
                        // found and leaves the new index untouched.
                        int playlistIndex = oldPlaylist.getCurrentIndex();
                        // Example: the service is on index 3 playing b.mp3, but the new list has
                        // b.mp3 at index 4; getItem(3) differs, indexOf finds 4, and the new
                        // list's current index becomes 4. The -1 test short-circuits before
                        // getItem would be called with -1.
                        if (playlistIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                            AudioItem currentSound = audioService.getCurrentItem();
                            if (currentSound != null) {
                                playlistIndex = newPlaylist.indexOf(currentSound);
                                if (playlistIndex == -1) {
                                    playlistIndex = newPlaylist.indexOfUri(currentSound.uri);
                                }
                            } else {
                                playlistIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(playlistIndex)) {
                            newPlaylist.setCurrentIndex(playlistIndex);
                        }
                    }
                    // The new list takes the service's playback state so rows and controls show
                    // what is really playing.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                // Every path that hands a playlist to the service resets trackIndex to 0.
                audioService.trackIndex = 0;
            }
        }
    }

    /**
     * Flips on each blink tick; starting false means the first tick hides the current time.
     */
    private boolean blinkVisible = false;

    /**
     * serviceBound is set when the connection arrives; bindRequested is set as soon as bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is true,
     * since a bindService call needs its unbind even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * On connection the controls are refreshed and a paused player starts the time blinking. If
     * the service holds a non-empty list that isSamePlaylist accepts, this screen adopts that
     * object; if it holds none or an empty one, it is given this screen's list. Autoplay is
     * switched off in both cases, a pending refresh starts track 0, and the shuffle and repeat
     * icons are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist selected = audioService.getPlaylist();
                if (selected != null && selected.size() != 0) {
                    if (playlist.isSamePlaylist(selected)) {
                        // From here the activity and service share one Playlist object, so an
                        // index or state change made by either shows in the list.
                        playlist = selected;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        // recyclerView is set in onCreate, before onStart makes the first bind.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * True only when a service reference exists and holds a playlist that isSamePlaylist accepts
     * as this screen's; seeking, previous, next, the pause button and AudioServiceReceiver all
     * gate on it so another screen's playback does not drive these controls.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks up the local path the cache service stores under the URI and tests that the file
     * exists. A missing cache service or a null or empty URI gives false. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean isCachedFile(String uri) {
        boolean fileExists = false;
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            String filepath = audioCacheService.getValue(uri);
            File file = new File(filepath);
            fileExists = file.exists();
        }
        return fileExists;
    }

    // toggles the current time display while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started on a Paused state from the service connection, the PLAYLIST_LOADED handler and
     * AudioServiceReceiver.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a blink halted on an invisible tick does not
     * leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again when needed because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(readShuffleMode());
        updateRepeatIndicator(readRepeatMode());
    }

    /**
     * Created during construction on the main thread, so it posts to the main looper;
     * showTrackInfo and onPrepareDialog rely on that for dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it is playing: it copies the position into the seek
     * bar and time label, then reposts itself on the seek bar. Once isPlaying is false it stops
     * rescheduling until updatePlaybackUi posts it again. A position of -1 means none, and the
     * label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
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
     * Stores the first fully visible row under "listIndex" in this activity's own preferences,
     * plus "playerState" and "currentTrack" when a playlist exists. commit writes synchronously,
     * so the value is in place for refreshPlaylistView after a refresh. Called from onPause and
     * before a manual refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                // unknown item, save top position
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" from the preference file that setRepeatMode writes, default OFF. valueOf
     * either returns a constant or throws for an unknown name, so the fallbacks to the playlist,
     * the service and OFF run only if getSharedPreferences gives null.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * OFF and unknown values show the plain repeat icon in the secondary colour; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour, so only the
     * tint tells OFF from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView mode = (ImageView)findViewById(R.id.indicator_repeat);
        if (mode != null) {
            switch (repeatMode) {
                case OFF:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mode.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    mode.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    mode.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mode.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the primary colour and keeps the drawable already set;
     * SEQUENTIAL and other values reset the icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton mode = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (mode != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    mode.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    mode.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    mode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    mode.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Brings the controls in line with the service. The seek bar is enabled only while the service
     * holds this screen's list; then its maximum is the track duration, the position and both time
     * labels are set (0:00 for -1), the once-a-second updater is posted while playing, and a
     * listener forwards user drags to seekTo. Otherwise the bar is disabled and the buttons keep
     * their state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when the cached view is null,
                    // which is the case after onStop or playTrackAt cleared it; otherwise
                    // broadcasts keep it current.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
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
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the updater and
                        // receiver, so only drags seek; a drag while another list plays moves the
                        // label but not the player.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when the service is playing this
     * screen's list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlaylistActive()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText mirrors the title so it survives in the saved bundle as "StatusText" and so
     * AudioServiceReceiver can check whether the no_track text is showing.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private String statusText;

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes the row current, then, if the adapter has an item there and a service exists, hands
     * the list to the service and sends its play action with the index as TRACK_INDEX. titleView
     * is cleared so the next updatePlaybackUi pulls the title from the service. The same intent
     * binds the service if no binding exists yet; otherwise the controls are refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Bound cache service; on connection it is asked to use the "Audio233843_cache.dat" cache, and
     * the context menu falls back to DOWNLOAD or DELETE intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio233843_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * -1 means no colour was given: the primary icon colour then comes from the text colour of the
     * toolbar theme, if that attribute resolves. The secondary colour is derived from the toolbar
     * theme's secondary text colour for that primary, or equals it. Primary tints play, pause,
     * previous, next, the title and both time labels; secondary tints the shuffle and repeat icons
     * until updateModeIndicators sets their mode colours.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryIconColor = primaryColor;
        }
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0){
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryIconColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryIconColor);
        }
    }

    /**
     * ARGB white with alpha 0xDF (223 of 255); both icon colours start here and are replaced in
     * applyThemeColors, which onCreate calls.
     */
    private int primaryIconColor = 0xDFFFFFFF;

    private int secondaryIconColor = 0xDFFFFFFF;

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers Back or a tap outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener l2) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(l2)
                .create().show();
    }

    /**
     * Stores the request, explains why, and on OK opens the system screen that lets this package
     * modify system settings, with request code 50. onActivityResult then replays
     * startRingtoneAction with the stored values if canWriteSettings is now true, or clears them.
     */
    private void requestWriteSettings(int requestId, int index) {
        pendingPermissionRequest = requestId;
        pendingRingtoneType = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                                startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private Toast toast = null;
    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the text on screen instead
     * of queuing messages; null or empty messages are ignored.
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
     * Applies the mode to the service and the playlist, redraws the icon and persists
     * "REPEAT_MODE" so readRepeatMode, the menu check marks and later launches agree. The menu
     * passes no message; the indicator button passes one to toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this screen's list, shuffling it when turned on, then on the service's
     * list, which is shuffled too unless there is an activity list and hasSameOrder reports the
     * service list already in its order. The choice is stored as "PLAYLIST_MODE" for
     * readShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist selected = null;
        if (audioService != null) {
            selected = audioService.getPlaylist();
        }
        if (selected != null) {
            selected.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !selected.hasSameOrder(playlist))) {
                selected.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads "PLAYLIST_MODE", default SEQUENTIAL; as in readRepeatMode, the fallbacks below run
     * only if getSharedPreferences gives null.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; most paths check for null
     * because taps and broadcasts can arrive before the connection.
     */
    private AudioService audioService;

    /**
     * Background pass that brings cache entries in line with the files on disk and the player. The
     * activity field has to be set before execute, as doInBackground dereferences it. It returns a
     * Boolean telling whether any entry changed, and onPostExecute then redraws the whole list.
     * Each loop checks isCancelled per item, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233843 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Local flag, separate from the activity's needRefresh field.
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSameAsPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of its current item, and the per-track player update further down is skipped
                    // because it also needs isSameAsPlaylist.
                    AudioItem currentItem = isSameAsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameTrack(currentItem);
                            // Only URIs the cache service already tracks have their entry checked;
                            // every row still reaches the player update below.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(uri);

                                // A cached flag is cleared when deletion is disabled or the cached
                                // file no longer exists.
                                if (cacheEntry.cached && (!deleteEnabled || !activity.isCachedFile(uri))) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    needRefresh = true;
                                }

                                // queue and download audio if download enabled
                                CacheItem.CacheState state = cacheEntry.state;
                                // Only QUEUED entries start downloading, and only for
                                // downloadable, non-live items, with the same flags as the plain
                                // download menu action.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current track in this list is reset to STOPPED,
                                    // e.g. after the player moved to the next row.
                                    if (!isSameAsPlaylist || !isSameTrack) {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // always update state of current player - if any
                            if (isSameAsPlaylist && isSameTrack) {
                                // Streaming and local playback get separate states and a paused
                                // player gets PAUSED; a stopped player writes nothing here.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags can be checked. No row can
                    // be current.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem entry = activity.audioCacheService.getItem(uri);

                                if (entry.cached && (!deleteEnabled || !activity.isCachedFile(uri))) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the redraw is skipped when the task was cancelled or
            // nothing changed.
            boolean needRefresh = (Boolean)result;
            if (!isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog to fill fields and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The info dialog's OK
     * button and its cancel both clear showingTrackInfo. The progress dialog's cancel listener
     * cancels a running fetch with interruption, clears the pending item and removes the dialog;
     * with no task it leaves that state as is.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs before each showing, including the automatic reshow after recreation. For the info
     * dialog each section's heading, line and text appear only when its string is non-empty, and
     * an empty title shows track_has_no_title. For the progress dialog it starts the fetch that
     * suits the pending item, and without one it removes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because the dialog's layout has not been measured while it is
                            // prepared, so an immediate scrollTo could be clamped to the top.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get a network metadata fetch only when hasNewErrorHtml accepts the
                // URL; otherwise the dialog opens at once with TrackResult.empty(), so no listener
                // section is shown.
                if (item.source.isLive()) {
                    if (hasNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoLoadCallback(this, item));
                        currentTrackTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    // Assets are read through a file descriptor from the asset manager; other
                    // non-live items go to StreamInfoTask, whose callback is showTrackInfo.
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(new Audio233843TrackInfoReadyListener(this, item));
                        currentTrackTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3";
                            // a null or empty folder leaves the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(info -> showTrackInfo(item, info));
                        currentTrackTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Removal is posted because Activity.showDialog calls onPrepareDialog before
                // showing; removing synchronously here would be followed by the dialog being shown
                // anyway.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastErrorHtml. Example: with lastErrorHtml
     * equal to a stream's URL, asking for that stream gives false and the live fetch is skipped;
     * any other URL gives true.
     */
    private boolean hasNewErrorHtml(String url) {
        String metadataUrl = url;
        if (metadataUrl != null && !metadataUrl.equals(lastErrorHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Only the write-settings return (code 50) is handled here; the result code is not read
     * because canWriteSettings is asked directly. A grant replays the stored request into the
     * storage-permission step, a refusal clears it, and every code still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    startRingtoneAction(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen in a fixed order: title, control bar from its stub, button listeners, list
     * and layout manager, restored state, playlist source, music volume stream, ad banner,
     * rotation and icon tints. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233843_activity_title);
        ViewStub stub_top = (ViewStub)findViewById(R.id.music_controls);
        if (stub_top != null) {
            stub_top.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's own root instead of giving it the
            // stub's id.
            stub_top.setInflatedId(View.NO_ID);
            View inflatedView = stub_top.inflate();
            if (inflatedView == null) {
                stub_top.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean playerActive = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending fetch counts as an active player for the max-age choice below.
            playerActive = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every creation, so no restored or earlier value starts track 0 by itself.
        refreshPending = false;
        // With the manager idle, an expandable list is loaded from the saved file and the refresh
        // action enabled, while a plain list is built straight from the four resource arrays and
        // shown at once.
        if (!Audio233843_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233843_track_types, R.array.Audio233843_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A fresh start accepts a saved file up to a day old; when a dialog or fetch is
                // being restored the age limit passed is 0.
                boolean mightBeNew = !showingTrackInfo && !playerActive;
                long maxAge = mightBeNew ? DateUtils.DAY_IN_MILLIS : 0L; // 24 hours
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio233843/playlist_715704_674155_233843";
                Playlist.PlaylistExpander initialPlaylist = playlistExpander.withResources(this, R.array.Audio233843_track_files, R.array.Audio233843_track_titles, R.array.Audio233843_track_descriptions, R.array.Audio233843_track_types);
                initialPlaylist.expandMode = Playlist.ExpandMode.AUTOMATIC;
                initialPlaylist.shuffleMode = readShuffleMode();
                initialPlaylist.repeatMode = readRepeatMode();
                initialPlaylist.ownerClassName = getClass().getName();
                playlist = initialPlaylist.build();

                refreshPlaylistView();
            }
        } else {
            // With the manager busy, the playlist field stays null until its broadcast reaches the
            // receiver registered in onStart; only a first creation recomputes the flags, and an
            // expansion in progress starts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233843_track_types, R.array.Audio233843_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio233843_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int deviceRotation = display.getRotation();
            lastRotation = deviceRotation;
        }

        applyThemeColors(-1);
    }

    /**
     * Share is shown as an always-visible action with its icon when showShareAction is set,
     * otherwise removed. The refresh item is kept only for needRefresh, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the framework teardown, cancels a running fetch with interruption and drops the
     * pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    private int lastRotation = -1;

    /**
     * Returns true for items handled here; shuffle items, and repeat items without a playlist,
     * report false so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text prefers the service's now-playing text, skipping the no_track
                // text, followed by the URL when the item shows it; without a service track it
                // falls back to the playlist's current item, and with nothing at all to the app
                // label.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // The row position is saved before expanding, so refreshPlaylistView scrolls back
                // to it when the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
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
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row index and the group id the action, as set when the menu is built;
     * unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int i = item.getItemId();
        if (i != -1) {
            // Context menu items carry the track index as their item id and the action as their
            // group id, both set in onCreateTrackContextMenu. An id of -1 is never a track.
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
                    // The three sound actions follow one path: if system settings may be written,
                    // the storage permission step starts; otherwise the write-settings screen
                    // comes first and onActivityResult continues from there.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneAction(REQUEST_RINGTONE_PERMISSION, i);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSION, i);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneAction(REQUEST_NOTIFICATION_SOUND_PERMISSION, i);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND_PERMISSION, i);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneAction(REQUEST_ALARM_SOUND_PERMISSION, i);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND_PERMISSION, i);
                        }
                    }
                    break;
                // Text is built by buildNowPlayingText for the chosen row, with the app label as a
                // fallback.
                case CONTEXT_MENU_SHARE_GROUP_ID:
                    if (shareAllowed) {
                        Intent activityIntent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem activeItem = playlist.getItem(i);
                            if (activeItem != null) {
                                text = buildNowPlayingText(activeItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                                }
                                activityIntent = new Intent(Intent.ACTION_SEND);
                                activityIntent.setType("text/plain");
                                activityIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (activityIntent != null) {
                            startActivity(activityIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_DETAILS_GROUP_ID:
                    if (playlist != null) {
                        AudioItem activeItem = playlist.getItem(i);
                        if (activeItem != null) {
                            activeItem.source.isLive();
                            // onPrepareDialog reads this field when the progress dialog is shown
                            // and starts the fetch.
                            pendingTrackItem = activeItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_START_DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem activeItem = playlist.getItem(i);
                        if (activeItem != null && activeItem.isDownloadable() && !activeItem.source.isLive()) {
                            // Without a bound cache service the same download is requested through
                            // a started DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(activeItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", activeItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_START_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem activeItem = playlist.getItem(i);
                        if (activeItem != null && activeItem.isDownloadable() && !activeItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(activeItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", activeItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem activeItem = playlist.getItem(i);
                        if (activeItem != null) {
                            audioCacheService.cancelDownload(activeItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_GROUP_ID:
                    playTrackAt(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_RESUME_GROUP_ID:
                    playTrackAt(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE_DOWNLOADING_GROUP_ID:
                    // Pause and stop act only when the row is the current one in the list the
                    // service holds; otherwise nothing is sent.
                    if (audioService != null && playlist != null) {
                        boolean itemActive = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(i)) {
                                itemActive = true;
                            }
                        }
                        if (itemActive) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean itemActive = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(i)) {
                                itemActive = true;
                            }
                        }
                        if (itemActive) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_RESTART_GROUP_ID:
                    // Restart on the playing row seeks the service to 0; on any row the cache's
                    // saved position for the URI is reset to 0 when the cache service exists. For
                    // a row that is not current and no cache service, break leaves before the list
                    // redraw.
                    if (audioService != null && playlist != null) {
                        boolean showRestart = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(i)) {
                                showRestart = true;
                            }
                        }
                        if (showRestart) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(i), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(i), 0);
                        } else {
                            break;
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_DOWNLOADED_AND_QUEUE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem activeItem = playlist.getItem(i);
                        if (activeItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(activeItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", activeItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        } else {
            handled = false;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so returning or refreshing lands on the same rows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens, so it agrees with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = readShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = shuffleMenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = readRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selected = repeatMenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a prompt raised by startRingtoneAction, with the stored pendingRingtoneType as the
     * track index. A grant maps the code to the sound type and calls setAsSound; a denial or empty
     * result does nothing. Both pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Returning from the background reloads an expandable list according to the manager's last
     * status: EXPANDED expands again, SAVED loads a file up to a day old, and any other status
     * leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio233843_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item only while a fetch runs, reads the dialog's live scroll offset only
     * while it is showing, and stores every field onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once with the START action, then registers the service, ringtone
     * and playlist receivers; each is created only when null, and onStop nulls them so the next
     * onStart registers again. updatePlaybackUi then disables the seek bar if no service is
     * connected yet.
     */
    @Override
    protected void onStart() {
        super.onStart();
        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * Undoes what onStart set up: saves an expandable list unless the manager is saving or
     * expanding, cancels the cache sync, unbinds if a bind was made or requested, unregisters the
     * receivers, stops blinking and the spinner, and drops cached views that later lookups find
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio233843_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * -1 means no swatch colour, so the control bar keeps its background and only the tints are
     * redone; fallbackColor is passed on as is, and -1 there makes applyThemeColors take the
     * toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int fallbackColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout topLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 with no list. Previous
     * and next go to the service only when it holds this list; otherwise the list's own index
     * moves and the rows redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF with a toast.
     */
    @Override
    public void onClick(View target) {
        if (target != null) {
            int targetId = target.getId();
            if (targetId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (targetId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (targetId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (targetId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (targetId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (targetId == R.id.indicator_shuffle){
                Playlist.ShuffleMode mode = readShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (targetId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = readRepeatMode();
                switch (mode) {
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

    /**
     * Group ids name the context action while the item id carries the row index; each must be
     * unique across all these constants, since onContextItemSelected switches on it.
     */
    private static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
    private static final int CONTEXT_MENU_RESUME_GROUP_ID = 15;
    private static final int CONTEXT_MENU_SET_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_SET_ALARM_GROUP_ID = 3;

    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;

    /**
     * An invalid index adds nothing. A valid row gets its title as header and a details entry,
     * then the sound and share entries whose flags are set, ringtone also needing telephony. With
     * the flags as initialised, that is details and share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_DETAILS_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static final int CONTEXT_MENU_START_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int CONTEXT_MENU_START_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_PAUSE_DOWNLOADING_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_RESTART_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOADED_AND_QUEUE_GROUP_ID = 19;
    private static final int CONTEXT_MENU_TRACK_DETAILS_GROUP_ID = 6;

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
     * Receives the manager's results. LOADED and EXPANDED adopt the list from the manager's static
     * slot, apply the stored modes, sync it into the service and redraw; LOADED also saves it and
     * refreshes the controls. NOT_LOADED falls back to expanding, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean useForService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the service's list is compared with the
                // previous one; with no service it is false, which also keeps the setPlaylist call
                // below off a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    useForService = false;
                }
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist loaded = Audio233843_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (useForService) {
                        // Reached only when the service had no list or held this screen's previous
                        // one.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the track resources, which also
                // starts the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    useForService = false;
                }
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist expanded = Audio233843_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (useForService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev674155.app715704.Audio233843.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error ends the spinner; valueOf throws for a status name
                    // it does not know.
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshSpinner();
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
     * Ignores everything unless the service holds this screen's list. STATE_CHANGED updates
     * buttons, blinking and progress per state and redraws all rows; POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked on stop unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // Example: a non-empty text while the service is stopped and the title is not
                    // no_track becomes an empty title; an empty or missing text shows no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTitleText(text);
                } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }
}
