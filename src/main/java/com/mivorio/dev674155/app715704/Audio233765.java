/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView. It drives a bound AudioService
 * through startService intents and direct calls, and keeps the seek bar, time labels, title and
 * the play, pause, shuffle and repeat controls in step with that service's broadcasts. The
 * playlist comes straight from resource arrays, or from Audio233765_PlaylistManager when those
 * arrays need expanding; that service loads, expands and saves it as JSON and answers with
 * broadcasts. PlaylistManagerReceiver turns those broadcasts into a new `playlist`, and
 * syncServicePlaylist reconciles it with the service's copy. Shuffle and repeat modes live in a
 * shared preferences file and are applied to the local and service playlists when they change and
 * to each playlist that arrives. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so broadcasts reach the activity between those two calls.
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
 * Gives `this` to the PlaylistAdapter constructor in refreshList, so row taps reach onTrackClick
 * and long presses reach onCreateTrackContextMenu. onCreate wires the transport buttons and
 * indicators to onClick.
 */
public class Audio233765 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.TrackContextMenuListener {

    /**
     * Request codes for the storage permission prompt. The same value is kept in pendingRequest
     * and read back in onRequestPermissionsResult and in the already-granted branch, which map 1,
     * 2 and 3 to the ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_STORAGE_RINGTONE = 1;
    private static final int REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_ALARM = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    /**
     * The download, playback and delete groups are dispatched in onContextItemSelected like the
     * others, with the row position carried in the menu item's id.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_STREAM = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE_FILE = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_GETTING_INFO is what starts a lookup, because its onPrepareDialog branch launches the
     * fetch; DIALOG_TRACK_INFO displays the fields filled in by the loader callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    private static boolean firstVisit = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about this activity with a fixed key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Start values kept until applyToolbarColors replaces them in onCreate. buttonColor tints
     * active controls and text, and indicatorColor tints the shuffle and repeat indicators in
     * their off state.
     */
    private int buttonColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    private int toolbarColor;
    private String statusText;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set as soon as bindService
     * is called, so onStart does not bind twice while a bind is pending, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Feature switches. The ringtone, notification, alarm and share entries of the row menu are
     * added only when their flag is true, and onContextItemSelected checks the flag again before
     * acting. shareActionEnabled decides whether onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blink runnable on each tick where the time view exists, so the elapsed time
     * alternates between visible and invisible while paused.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so runnables posted from the loader callbacks run on the thread
     * that created the activity.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * State of the track-info dialog. showTrackInfo or TrackInfoResultListener fill it,
     * onPrepareDialog reads it, and it is saved and restored with the instance state so the dialog
     * can be rebuilt after recreation. trackInfoItem and trackInfoTask describe the lookup in
     * progress and are cleared when it ends or is cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by hasNewMetadata. When they differ, or when this is null,
     * opening the info dialog fetches the metadata again.
     */
    volatile String lastMetadataUrl;
    /**
     * -1 is passed to AppLabel.get when a share has no track text to offer.
     */
    int shareLabelId = -1;
    /**
     * True when the resource arrays need expanding by the playlist manager. It chooses between
     * loading through the service and building the playlist inline in onCreate, and it gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Set false in onCreate. refreshList and onServiceConnected start track 0 when it is true and
     * then clear it.
     */
    private boolean playOnLoad;
    /**
     * Display rotation read in onCreate; it stays -1 until then, or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Carry a ringtone request across its asynchronous steps: the rationale dialog, the system
     * permission prompt and the write-settings screen. pendingRequest holds a REQUEST_STORAGE_*
     * code and pendingTrackIndex holds the playlist row; -1 means nothing is pending. Each path
     * that finishes or abandons the request resets both.
     */
    private int pendingRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Read from the player preferences in onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Playlist playlist;
    private CacheConnectionHandle cacheConnection;
    /**
     * The options menu may be built after showRefreshAction is first called. In that case
     * startProgressWhenActionReady records the request, and onCreateOptionsMenu expands
     * refreshItem once it has it. needRefreshAction decides whether the refresh item stays in the
     * menu at all. Both flags survive recreation through the instance state.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The OK button and cancel clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * One Toast is reused by showToast, so a new message replaces the text on screen rather than
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * View caches filled lazily by findViewById. onStop clears trackTitleView and seekBar, and
     * playTrackAt clears trackTitleView so that updateSeekBar reloads the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public String[] getParentClassNamesArray() {
        // The string array resource supplies the class names handed to the MivorioActivity base
        // class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the "listening to" text for sharing. Title "T", album "A", artist "R" and year "Y"
     * give "T (A, R, Y)". With no album the result is "T (R, Y)", and with only a year it is "T
     * (Y)". A track without a title falls back to its stream URL alone. A null item, or one with
     * neither title nor URL, gives an empty string.
     */
    private String buildTrackLabel(AudioItem item) {
        // s starts as the title; a null or empty title sends control to the URL fallback in the
        // else branch.
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String aa = s + " (";
                    if (hasAlbum) {
                        aa += album;
                        if (hasArtist) {
                            aa += ", " + artist;
                        }
                        if (hasYear) {
                            aa += ", " + year;
                        }
                    } else if (hasArtist) {
                        aa += artist;
                        if (hasYear) {
                            aa += ", " + year;
                        }
                    } else if (hasYear) {
                        aa += year;
                    }
                    s = aa + ")";
                }
                // When the item shows its URL, the URL follows the label after one space. For
                // example, title "T" with artist "R" becomes "T (R) " followed by the uri.
                if (item.showsUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                s = item.uri;
                if (s == null || s.length() <= 0) {
                    s = "";
                } else {
                    s = item.uri;
                }
            }
        }
        // A non-empty label is wrapped in the listening_to format string. An empty result stays
        // empty so callers can substitute the app label.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Stores the request first, because the rationale dialog and the system prompt both answer
     * later through callbacks that read pendingRequest and pendingTrackIndex. menuType holds the
     * playlist row position, as onContextItemSelected and onActivityResult pass it. With the
     * permission already granted, the ringtone is set at once and the pending state is cleared
     * here.
     */
    private void requestStoragePermission(final int which, final int menuType) {
        pendingRequest = which;
        pendingTrackIndex = menuType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // This `which` is the button id and shadows the request code, so
                                // the request code is taken from pendingRequest. showConfirmDialog
                                // routes both buttons to this listener.
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The answer arrives in onRequestPermissionsResult with
                                    // pendingRequest as its request code, and the ringtone is set
                                    // there.
                                    ActivityCompat.requestPermissions(Audio233765.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // The back key or a touch outside drops the request in the same way as
                            // the Cancel button.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        which);

            }
        } else {
            // Permission already granted, we can do the operation now.
            switch (which) {
            // Maps the request code to a RingtoneManager type. A code outside 1 to 3 sets nothing
            // but still clears the pending state below.
            case REQUEST_STORAGE_RINGTONE:
                startSetRingtone(menuType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_STORAGE_NOTIFICATION:
                startSetRingtone(menuType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_STORAGE_ALARM:
                startSetRingtone(menuType, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes PlaylistManagerReceiver expand the resources instead. onCreate passes 0 while a
     * track info dialog is being restored and 86,400,000 (24 hours) otherwise.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        String action = "com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, Audio233765.this,
                Audio233765_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233765_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Forgets the lookup without cancelling its task. The progress dialog's cancel listener is the
     * path that also cancels the task.
     */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called from the track-info loaders. All dialog and field work is posted to the handler so it
     * runs on the main thread. A failed fetch (null result) only removes the progress dialog and
     * toasts.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Cleared right away on the calling thread, so the lookup counts as finished before the
        // posted work runs.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            // A null result posts Audio233765TrackInfoFailureTask instead of the runnable below,
            // so no info dialog opens.
            handler.post(result == null ? new Audio233765TrackInfoFailureTask(this) : new Runnable() {
                public void run() {
                    // The progress dialog is removed first, so the info dialog takes its place.
                    removeDialog(DIALOG_GETTING_INFO);
                    // The comparison is by reference. A result that is the very object
                    // TrackResult.empty() returns takes the else branch, which shows the item's
                    // own title and no station block.
                    if (result != null && result != TrackResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The current song title follows the station title after a blank line. For
                        // example, station "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The station block has five lines: online status, current and unique
                        // listeners, peak, max, and bitrate; a remote file has none.
                        String ss = result.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                result.bitrate);
                        // The five-line block is built for live items. A non-live item gets "",
                        // and onPrepareDialog then hides the station section.
                        trackInfoShoutcast = !item.source.isLive() ? "" : ss + newline +
                                currentListeners + newline +
                                peakListeners + newline +
                                maxListeners + newline +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are a remote file's tags. A live stream's result does
                    // not fill them, and their sections in the dialog are then hidden.
                    trackInfoArtist = result != null ? result.artist : "";
                    trackInfoAlbum = result != null ? result.album : "";
                    trackInfoYear = result != null ? result.year : "";
                    // The description comes from the playlist item, not from the fetched result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which reads the fields set above, so they
                    // must be assigned before this call.
                    Audio233765.this.showDialog(DIALOG_TRACK_INFO);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with buttonColor. SEQUENTIAL, and any other
     * value, restores the shuffle icon and tints it with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SHUFFLE:
                    imageView.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then to the
     * indicator and the stored preference. The service copy is reshuffled unless hasSameOrder
     * reports that it already matches the local order. When there is no local playlist, the
     * service copy is reshuffled without that check.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name under PLAYLIST_MODE in the file that getShuffleMode reads,
                // so the next getShuffleMode returns this mode.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, and any unknown value, shows the repeat icon in indicatorColor. ONE_TRACK shows the
     * repeat-one icon in buttonColor, and ALL_TRACKS shows the repeat icon in buttonColor, so the
     * icon and tint together tell the three modes apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, this gives the mode to the service through its own setRepeatMode
     * rather than through a field on its playlist. The mode is then stored under REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the button id it receives; the back
     * key or a touch outside goes to cancelListener. Callers therefore handle BUTTON_NEGATIVE
     * inside okListener.
     */
    private void showConfirmDialog(String message,
             DialogInterface.OnClickListener okListener,
             DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both buttons exist, one is visible and the other gone. Pause shows only when the
     * service is playing and holds this screen's playlist, so music from another playlist leaves
     * play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingSong = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingSong) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingSong) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when a cache service is connected, the uri is non-empty, and the path the cache records
     * for that uri exists on disk.
     */
    private boolean isCachedOnDisk(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getValue(uri)).exists();
    }

    /**
     * With lastMetadataUrl null, any non-null URL gives true; when lastMetadataUrl equals the URL,
     * the result is false. A null URL gives false.
     */
    private boolean hasNewMetadata(String streamUrl) {
        if (streamUrl != null &&
                !streamUrl.equals(lastMetadataUrl)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reached on API 23 and up when Settings.System.canWrite is false, before the storage step. OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the request from the pending fields. Cancel or back abandons the
     * request.
     */
    private void requestWriteSettingsPermission(final int which, final int menuType) {
        pendingRequest = which;
        pendingTrackIndex = menuType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Points the player service at the loaded playlist, keeping its current track.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist matches the current field, the cursor needs no
                // realigning, and the service's playback state is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    // Returning here leaves the service on its own list, and setPlaylist is not
                    // reached.
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        // The service is playing another playlist
                        return;
                    }
                    // The service's cursor is trusted only while the loaded list holds, at that
                    // index, the track the service is actually on. Otherwise the current item is
                    // looked up in the loaded list, first as an item, then by stream URL.
                    int i = servicePlaylist.getCurrentIndex();
                    // For example, the service is on index 4 and loaded.getItem(4) is the same
                    // track, so 4 stays. If the loaded list puts that track at 2, indexOf finds 2.
                    // If the item is not found but its uri is at 7, indexOfUri gives 7.
                    if (i == -1 ||
                            !AudioItem.areSame(
                                    loaded.getItem(i),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = loaded.indexOf(item);
                            if (i == -1) {
                                i = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // A -1 from the lookups leaves loaded's own current index untouched.
                    if (loaded.isValidIndex(i)) {
                        loaded.setCurrentIndex(i);
                    }
                }
                // The loaded list takes the service's playback state, so the rows draw what is
                // actually playing.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // trackIndex is reset to 0 here, as at each setPlaylist call in this class.
            audioService.setPlaylist(loaded);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Created on first use with empty text; later calls reuse it through setText.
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
     * A secondaryColor of -1 means there is no swatch. buttonColor then comes from the toolbar
     * theme's text color, or keeps its value if the theme attribute does not resolve. As an ARGB
     * int, -1 is opaque white, so a white swatch color also takes the theme path. indicatorColor
     * starts equal to buttonColor and is replaced by the theme's secondary text color derived from
     * it.
     */
    private void applyToolbarColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                buttonColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            buttonColor = secondaryColor;
        }
        indicatorColor = buttonColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    buttonColor);
        }
        // Both indicators get indicatorColor here whatever the current mode. The next
        // updateShuffleIndicator or updateRepeatIndicator call tints an active indicator with
        // buttonColor again.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(buttonColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(buttonColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(buttonColor);
        }
    }

    /**
     * Starts the service that sets the ringtone
     */
    private void startSetRingtone(int selectedPosition, int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and phone hardware for the ringtone type. Each failure shows a long toast and
        // stops. Success starts SetRingtoneService, whose answer arrives as a broadcast on
        // SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        boolean writable = Environment.MEDIA_MOUNTED.equals(state);
        if (writable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedPosition) ?
                        playlist.getItem(selectedPosition) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(
                                this, SetRingtoneService.class);
                        // The service receives the item itself, the playlist's folder and the
                        // RingtoneManager type.
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; setCurrentTime works the same way.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor, then reads the row's item from the adapter, which refreshList gave
     * the same playlist. Nothing else happens when that item is null or no service is connected.
     * The play intent goes through startService so playback continues beyond the binding. If the
     * activity is not bound yet, it binds with the same intent and onServiceConnected refreshes
     * the controls; otherwise updateSeekBar does it now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, Audio233765.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar fetch the new now-playing
                // text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Callers pass one of the three RingtoneManager constants; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText keeps the last title, so it is saved with the instance state and compared with
     * the no_track text in AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist manager is told which resource arrays to expand. The base playlist is handed
     * over through the static setCurrentPlaylist before startService, because the intent carries only
     * resource ids.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio233765_PlaylistManager.class);
        // The base playlist carries the same storage key, the current shuffle and repeat modes,
        // and the owner class used by the inline build in onCreate.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio233765/playlist_715704_674155_233765";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio233765_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233765_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233765_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233765_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233765_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233765_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item shows progress until PlaylistManagerReceiver hides it on
        // PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING; onStop also hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the row stored by savePlaylistPosition. playOnLoad is consumed once a playlist
     * and a service both exist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio233765));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (playOnLoad && playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isSame). A stopped service starts row 0;
                // a paused one starts it only when it holds another playlist, so a paused track
                // from this playlist is left to resume.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
                playOnLoad = false;
            }
        }
    }

    /**
     * valueOf never returns null, so the fallback below is reached only when getSharedPreferences
     * returns null. A stored name that is not a RepeatMode throws IllegalArgumentException, and
     * with no stored value the default is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Uses the same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row in this activity's private preferences, using 0 when -1
     * comes back because no row is fully visible. It also saves the playlist's playback state and
     * current index. refreshList reads listIndex back to restore the scroll position. Nothing is
     * saved before layoutManager exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service is connected and holds the same playlist as this screen. Several
     * controls use it to decide between driving the service and moving the local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on devices
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also drops a deferred request, so a later menu build does not start the progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the seek bar state from the service. The bar is enabled only while the service
     * holds this playlist; otherwise it is disabled and left as is. With a track loaded, max is
     * the duration and progress is the position, and a position or duration of -1 shows "0:00".
     * While playing, progressUpdater is scheduled a second later and then keeps itself going.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist, but the time
                // label follows the drag either way. Programmatic setProgress calls have fromUser
                // false and do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries only for a valid row, and each entry's item id is the row position, which
     * onContextItemSelected reads back. The info entry needs a non-null item, and the ringtone
     * entry also needs phone hardware.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Get the title of the activity, to be used for analytics.
     *
     * @return The title, typically resources.getString(R.string.xxx_activity_title).
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233765_activity_title);
    }

    /**
     * Get the type of activity, to be used for analytics.
     *
     * @return The type, "Audio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen started by requestWriteSettingsPermission.
        // Returning with the grant continues to the storage permission with the pending request;
        // returning without it abandons the request. super is called for every request code.
        if (requestCode == 50) {
            if(canWriteSettings()) {
                if (pendingRequest != -1 &&
                        pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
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
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            // Hands the whole playlist to the service and starts at this screen's current row, or
            // at 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            Audio233765.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value that onStart's bind sends.
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop go to the service as intents, whichever playlist it holds.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio233765.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio233765.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist, the service moves to the other track.
                // Otherwise the local cursor moves and the rows are redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio233765.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio233765.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio233765.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio233765.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between the two shuffle modes, with a toast naming the new one.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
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
                default:
                    break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success;
        // onCreateTrackContextMenu put the row position in the item id, and an id of -1 goes to
        // super. Otherwise a known group returns true even when its checks stop it, and an unknown
        // group returns super's answer.
        final int selectedPosition = item.getItemId();
        if (selectedPosition != -1) {
            switch(item.getGroupId()) {
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings access is checked before the storage permission. Without it,
                    // the user is sent to the system screen first, and onActivityResult resumes
                    // from there; notification and alarm follow the same path.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_RINGTONE, selectedPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_RINGTONE, selectedPosition);
                    }
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_NOTIFICATION, selectedPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION, selectedPosition);
                    }
                }
                break;
            case MENU_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_ALARM, selectedPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_ALARM, selectedPosition);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareTrackEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null) {
                            String s = buildTrackLabel(audioItem);
                            // An empty track label falls back to the app label.
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // trackInfoItem is set before showDialog because onPrepareDialog for
                        // DIALOG_GETTING_INFO reads it to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.source.isLive()) {
                        // A connected cache service is called directly; otherwise the same
                        // download is sent as an intent. The last argument and the AUTOPLAY extra
                        // are true here and false for MENU_DOWNLOAD.
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, true);
                        } else {
                            Intent i = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI",
                                    audioItem.uri);
                            i.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                            startService(i);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, false);
                        } else {
                            Intent i = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI",
                                    audioItem.uri);
                            i.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a connected cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_PLAY:
                // Both play entries start the chosen row through playTrackAt.
                playTrackAt(selectedPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PLAY_STREAM:
                playTrackAt(selectedPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current one.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedPosition)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audio233765.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedPosition)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audio233765.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // For the current row, the service also seeks to 0. For any row, the stored
                    // value for its uri is set to 0 when a cache service is connected. The rows
                    // are redrawn only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedPosition)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(selectedPosition), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.putInt(playlist.getUri(selectedPosition), 0);
                        changed = true;
                    } else {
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
            case MENU_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteAudio(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI",
                                    audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            success = true;
        } else {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233765_activity_title);

        // Inflates the music controls in place of the stub. NO_ID leaves the inflated root with
        // the id from its own layout, and a null inflate result hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Transport buttons and indicators are wired to onClick; a view missing from the layout is
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageView  = (ImageButton) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }
        imageView  = (ImageButton) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }
        imageView  = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }
        imageView  = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }
        // Other methods use recyclerView without a null check, so this layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needsTrackInfoLoad = false;
        // Restores the track-info and toolbar state saved in onSaveInstanceState. A restored
        // lookup item or an open info dialog means track info must be shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needsTrackInfoLoad = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once instead of waiting for a broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playOnLoad = false;
        // If the playlist manager is not already loading, the playlist is fetched now. If it is
        // loading, as when this activity is recreated mid-load, the result will arrive as a
        // broadcast.
        if (!Audio233765_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio233765_track_types,
                    R.array.Audio233765_track_files);
            // An expandable playlist is loaded from the saved file through the service. A fixed
            // playlist is built here from the resource arrays and shown at once.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist: 24 hours
                loadPlaylistWithMaxAge(!showingTrackInfo && !needsTrackInfoLoad ?
                        1000L * 60 * 60 * 24 :
                            0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio233765/playlist_715704_674155_233765";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio233765_track_files,
                        R.array.Audio233765_track_titles,
                        R.array.Audio233765_track_descriptions,
                        R.array.Audio233765_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start with a load already running, the expandable flag is recomputed;
            // after recreation it came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio233765_track_types,
                        R.array.Audio233765_track_files);
            }
            // A running expansion shows the refresh progress again.
            if (Audio233765_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
        // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both closing paths clear showingTrackInfo, so a recreation does not
                        // reopen the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;
        // An indeterminate spinner is shown while a lookup runs.
        case DIALOG_GETTING_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling stops the running task and forgets the lookup. removeDialog discards
                // the dialog, so the next showDialog builds it again.
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        Audio233765.this.removeDialog(DIALOG_GETTING_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is shown in the toolbar with a share icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for playlists that need expanding. A progress request that
        // came before the menu is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a lookup that is still running and drops the service reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
        // Share prefers the service's now-playing text, skipping the no_track placeholder,
        // followed by the item's URL when it shows one. Without a loaded track it uses the local
        // current row's label, and failing both it uses the app label.
        case R.id.share:
            success = true;
            String s = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showsUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                s = buildTrackLabel(audioItem);
            }
            if (s.length() == 0) {
                s = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(shareIntent);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio233765.this, audioService.getClass());
                startService(stopIntent);
            }
            success = true;
            break;
        // Saves the scroll position first, because the expanded playlist replaces the adapter's
        // data and refreshList scrolls back to the saved row.
        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            success = true;
            break;
        // success stays false for the shuffle items, so super also receives them after the mode is
        // set.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // The repeat items act only when a playlist is loaded; otherwise they pass to super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                success = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                success = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                success = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.goto_current_track:
            success = true;
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;
        }
        return success ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the activity leaves the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        TextView textView;
        if (dialogId == DIALOG_TRACK_INFO) {
            // Each optional section (artist, album, year, station, description) shows its heading,
            // divider and text when the value is non-empty, and hides all three otherwise. A
            // missing title shows the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the view has laid out the new
                            // description text.
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_INFO) {
            // Starting the lookup here means each showDialog of the progress dialog starts a new
            // one, including when the dialog is rebuilt after recreation from the restored
            // trackInfoItem.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream is fetched again only when its URL differs from
                    // lastMetadataUrl; otherwise the dialog opens with the empty result.
                    if (hasNewMetadata(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio233765TrackInfoLoadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoResultListener resultListener = new TrackInfoResultListener(this, item);
                    // Asset tracks are read through a file descriptor from the app's assets. For
                    // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(resultListener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                uri = audioFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetTask(this, item));
                            }
                        }
                    } else {
                        // Other non-live tracks are read with StreamInfoTask, whose listener
                        // forwards to showTrackInfo.
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed without an info dialog.
                if (handler != null) {
                    handler.post(new TrackInfoFailureTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int idInMenu;
                switch (getRepeatMode()) {
                case OFF:
                    idInMenu = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    idInMenu = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    idInMenu = R.id.repeat_mode_all;
                    break;
                default:
                    idInMenu = R.id.repeat_mode_off;
                }
                MenuItem item = subMenu.findItem(idInMenu);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // A grant sets the ringtone for the pending row. A denial, or an empty result from an
        // interrupted request, does nothing. The pending fields are cleared afterwards in every
        // case.
        switch (requestCode) {
        case REQUEST_STORAGE_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_STORAGE_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_STORAGE_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Clear the pending request
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status expands again from the
        // resources, a SAVED status reloads the file with the 24-hour limit, and other statuses
        // leave the current list.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio233765_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(1000L * 60 * 60 * 24); // Maximum age: 24 hours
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
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the lookup item lets onCreate and onPrepareDialog restart an interrupted lookup.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastMetadataUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0, and onServiceConnected finishes the
        // setup. The flags stop a second bind while one is connected or pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            {
                String action = "com.mivorio.dev674155.app715704.audio.action.START";
                Intent intent = new Intent(
                        action, null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered once per start. onStop unregisters it and nulls the field,
        // so the next onStart registers a fresh one.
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // When audioService is still null, the seek bar is disabled here, and onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved unless a save is already running.
        if (playlistIsExpandable && !Audio233765_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            // A running cache sync is cancelled; its loops check isCancelled between rows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onServiceConnected starts the blink again after the next bind if still paused.
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        // Unbinding also covers a bind that has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are cleared so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int secondaryColor) {
        // -1 means there is no toolbar color; otherwise the controls bar takes it as background.
        // The button colors are reapplied in both cases.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        final boolean toolbarActivity = true;
        return toolbarActivity;
    }

    @Override
    protected void setContentView() {
        final int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }

    /**
     * Updates the seek bar and elapsed time while playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        // Reschedules itself every second while the service plays, and stops when it does not. A
        // position of -1 is passed to the bar, which clamps it to 0, and the label shows "0:00".
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int offset = audioService.getPosition();
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.format(offset));
                    } else {
                        seekBar.setProgress(offset);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.action.SAVE", null,
                Audio233765.this, Audio233765_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233765_playlist.json");
        // The playlist is handed over statically before the intent, because the intent carries
        // only the file name.
        Audio233765_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles the cache record for each playlist row with the files on disk and with what the
     * service is playing, off the main thread. It redraws the list afterwards if any record
     * changed. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio233765 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A cached record stays cached only when caching is enabled and its file exists,
                // so with caching off, cached records are marked false.
                boolean deleteWhenDownloaded = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, rows are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem =
                            isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean isCurrentSong = item.isSameTrack(currentItem);
                            // Update records for file deleted manually
                            if (activity.cacheService.contains(source)) {
                                CacheItem track = activity.cacheService.getItem(source);
                                if (track.cached && !(deleteWhenDownloaded && activity.isCachedOnDisk(source))) {
                                    activity.cacheService.putBoolean(source, false);
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = track.state;
                                // Queued records are downloaded when auto-download is on.
                                // Otherwise a record still marked PLAYING or STREAMING is reset to
                                // STOPPED unless it is the song now playing from this playlist.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentSong)) {
                                    activity.cacheService.putItem(source, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current song's record is then set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and left as is when
                            // stopped.
                            if (isPlayingPlaylist && isCurrentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItem(source, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.cacheService.putItem(source, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putItem(source, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk check runs.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            // Update records for file deleted manually
                            if (activity.cacheService.contains(source)
                                    && activity.cacheService.getItem(source).cached
                                    && !(deleteWhenDownloaded && activity.isCachedOnDisk(source))) {
                                activity.cacheService.putBoolean(source, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the metadata of a live stream.
     */
    private class TrackInfoLoadListener implements TrackInfoTask.Listener {
        private Audio233765 activity;
        private AudioItem item;

        TrackInfoLoadListener(Audio233765 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackResult result) {
            // showTrackInfo posts the result to the handler. onPrepareDialog attaches this
            // listener to StreamInfoTask for non-asset, non-live items.
            activity.showTrackInfo(item, result);
        }
    }

    /**
     * Receives the tags read from a local or remote file.
     */
    private class TrackInfoResultListener implements TrackInfoListener {
        private Audio233765 activity;
        private AudioItem item;

        TrackInfoResultListener(Audio233765 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(final TrackInfo result) {
            // Posted to the handler because dialogs and views are touched. A null result is
            // treated as an empty TrackInfo, an empty or null tag title falls back to the item's
            // title, and the station section is left empty.
            handler.post(new Runnable() {
                public void run() {
                    activity.removeDialog(DIALOG_GETTING_INFO);
                    trackInfoTask = null;
                    trackInfoItem = null;
                    TrackInfo info = result != null ? result : TrackInfo.empty();
                    trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                    trackInfoAlbum = info.album;
                    trackInfoArtist = info.artist;
                    trackInfoYear = info.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    activity.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private class TrackInfoFailureTask implements Runnable {
        private Audio233765 activity;

        TrackInfoFailureTask(Audio233765 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Removes the progress dialog and forgets the lookup without opening the info dialog.
            activity.removeDialog(DIALOG_GETTING_INFO);
            trackInfoTask = null;
            trackInfoItem = null;
        }
    }

    private class TrackInfoResetTask implements Runnable {
        private Audio233765 activity;
        private AudioItem item;

        TrackInfoResetTask(Audio233765 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Used when the asset cannot be opened, so the info dialog still opens with the item's
            // own title and description.
            activity.removeDialog(DIALOG_GETTING_INFO);
            trackInfoTask = null;
            trackInfoItem = null;
            showTrackInfo(this.item, TrackResult.empty());
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                            intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing starts the blink of the elapsed time; Playing, Stopped and Preparing
                    // stop it and leave the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows as soon as preparing starts.
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                    }
                    // Rows are redrawn after any state change so the playing row updates.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int offset = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.format(offset));
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleText =
                            intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track text. A non-empty text arriving while the
                    // service is stopped blanks the title, unless the title already shows
                    // no_track.
                    if (titleText != null &&
                            titleText.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    } else {
                        titleText = getString(R.string.no_track);
                    }
                    setTrackTitle(titleText);
                } else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    String trackTitle = intent.getStringExtra(
                            "com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (trackTitle != null) {
                        setTrackTitle(trackTitle);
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

    private ServiceConnection serviceConnection =
            new ServiceConnection() {
        /** Called when the connection with the service is established */
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service object, and from here audioService is
            // used directly for state and playlists.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds this same playlist, its object replaces the local one and
                // the adapter is pointed at it, so both share one instance. When the service has
                // no playlist or an empty one, it is given this screen's playlist. A different
                // non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (playOnLoad) {
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }
            // The indicators follow the stored modes, not the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Called when the connection with the service disconnects unexpectedly
         */
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
        /** Called when the connection with the service is established */
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Once connected, the service is asked for this screen's cache file.
            cacheService.requestCache("Audio233765_cache.dat");
        }

        /**
         * Called when the connection with the service disconnects unexpectedly
         */
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    // Toggles the elapsed time while paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility, so two ticks make one on-off cycle.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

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
            // The service check runs before `playlist` is replaced, so it compares against the old
            // list. A service with no playlist counts as the same.
            if ("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = audioService != null ?
                        (audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist)) :
                        false;
                // The stored modes override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio233765_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back to the file at once.
                    savePlaylistToFile();
                    // When the service was on this playlist, it is pointed at the new object.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED but without the save, the seek-bar refresh and the
                // blink, and it ends with the refresh progress hidden.
                boolean isSamePlaylist = audioService != null ?
                        (audioService.getPlaylist() == null ? true :
                                audioService.getPlaylist().isSamePlaylist(playlist)) :
                        false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio233765_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev674155.app715704.Audio233765.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus, and only
                    // ERROR_EXPANDING hides the progress.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
                    switch (errorCode) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
}
