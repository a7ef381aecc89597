/*
 * Drives a screen that lists audio tracks in a RecyclerView and mirrors a bound AudioService in a
 * control bar with play, pause, previous, next, shuffle, repeat and a seek bar. Playlists that can
 * be expanded are loaded, expanded and saved by starting Audio233784_PlaylistManager, whose reply
 * broadcasts reach PlaylistManagerReceiver and replace the playlist field. Other playlists are
 * built directly from resource arrays in onCreate. The AudioService binding and three broadcast
 * receivers are set up in onStart and torn down in onStop, so code between those calls must allow
 * for a missing service or receiver. Context menu entries set a track as a system sound through
 * write-settings and storage permission steps, share a track, drive the cache, or open a track
 * info dialog filled by background metadata tasks. Shuffle and repeat modes are stored in a named
 * SharedPreferences file and applied to both the local playlist and the service's playlist.
 */
package com.mivorio.dev674155.app715704;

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

import com.mivorio.dev674155.app715704.Playlist.RepeatMode;
import com.mivorio.dev674155.app715704.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control-bar button and as both PlaylistAdapter listeners.
 * That is why refreshList passes the activity three times to the adapter's constructor: one
 * argument is the context, and the other two are the listeners that report row taps and
 * context-menu creation back here.
 */
public class Audio233784 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * -1 is passed to AppLabel when the share text falls back to the activity title.
     */
    int titleResId = -1;

    /**
     * Vertical scroll offset of the ScrollView in the track info dialog. onSaveInstanceState reads
     * it live from the view, and onPrepareDialog reapplies it with a posted scrollTo.
     * showTrackInfo resets it to 0, so freshly fetched info always opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the sections of the track info dialog. A null or empty value hides that
     * section's heading, divider line and text in onPrepareDialog. All six values are written to
     * the saved state bundle and read back in onCreate, so an open dialog keeps its content across
     * a rotation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It stays non-null from the context-menu choice until the
     * result arrives, the fetch fails, or the progress dialog is cancelled. It is saved as a
     * parcelable, and finding it again on restore makes onCreate pass a maximum age of 0 to
     * loadPlaylist instead of one day.
     */
    AudioItem trackInfoItem;
    /**
     * Background metadata task that is currently running. The progress dialog's cancel listener
     * and onDestroy both cancel it with interruption allowed and then clear the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by hasNewFailureHtml. In onPrepareDialog, a live item whose URI equals this
     * value skips the network fetch and shows an empty result straight away. The value is carried
     * through the saved state bundle.
     */
    volatile String lastBadHtml;

    /**
     * Vibrant accent colour received in onToolbarSwatchReady and painted as the background of the
     * music_controls layout.
     */
    private int toolbarColor;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private static boolean autoStart = true;
    /**
     * Root of the track info dialog's layout, inflated once in onCreateDialog. It stays null until
     * that dialog is first created, which is why onPrepareDialog and onSaveInstanceState check it
     * before looking up child views.
     */
    private View trackInfoView;
    /**
     * playlistExpandable decides whether the playlist goes through the PlaylistManager service to
     * be loaded, saved and expanded on restart. refreshPending, when set, makes refreshList or
     * onServiceConnected start track 0 and then clears itself; onCreate sets it to false.
     * retainingInstance is true from onRetainCustomNonConfigurationInstance until the next
     * onPause.
     */
    private boolean cacheBound, playlistExpandable, refreshPending, retainingInstance;
    /**
     * Cache status pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null until onCreateOptionsMenu runs, and it stays null whenever
     * needRefreshAction is false. Both startRefreshAnimation and stopRefreshAnimation check it
     * first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by startRefreshAnimation when the menu is not built yet and read by onCreateOptionsMenu,
     * so an expansion that starts before the menu exists still shows its progress. It is saved
     * across configuration changes.
     */
    private boolean startProgressWhenReady; // TRUE = request to start progress ring if item not available
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists
     * and is carried through the saved state bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. The dialog's OK button and its cancel listener
     * clear it. A restored true makes onCreate pass a maximum age of 0 to loadPlaylist and lets
     * onSaveInstanceState record the scroll position.
     */
    boolean showingTrackInfo;


    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing so that it
     * can be saved and restored. It is also compared with the no_track string to decide whether a
     * stop should blank the title.
     */
    private String statusText;

    /**
     * List shown in the RecyclerView. PlaylistManagerReceiver can replace it with the manager's
     * list, and onServiceConnected can replace it with the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    private CacheStore cacheSession;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop the reference
     * remains while serviceBound is false.
     */
    private AudioService audioService;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound request waiting for a permission or settings grant. The value -1 means none. Codes 1,
     * 2 and 3 stand for ringtone, notification and alarm and also serve as the runtime permission
     * request codes. pendingItemId holds the playlist index of the chosen row.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Player type read from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Starting tints used only until applyThemeColors runs at the end of onCreate. activeTint
     * colours the buttons, the title and the times. inactiveTint colours the shuffle and repeat
     * indicators when their mode is off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and stays set until onStop, which stops
     * onStart and playTrack from binding a second time. onServiceConnected sets serviceBound and
     * leaves serviceBinding as it is; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches that decide which context menu entries onCreateTrackContextMenu adds and
     * which entries onContextItemSelected acts on. shareActionEnabled controls the share item in
     * the options menu instead.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Blink phase flipped by blinkTimer's runnable on each tick: the current-time view is made
     * visible when the flag is true and invisible when it is false.
     */
    private boolean handlerRefresh = false;
    /**
     * Created on the thread that constructs the activity. The track info code posts its dialog
     * work through it so that the work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", followed by a space and the URL when showsUrl is true. Without
     * a title only the URL is used. A non-empty result is wrapped in the listening_to string; a
     * null item, or one with neither title nor URL, gives "".
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist, hasAlbum, hasYear;
                String artist, album, year;
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                listeningText = item.title;
                // A bracket is added only if at least one of artist, album or year is non-empty.
                // Example: title "Song" with only year "1999" gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                // The URL is appended even when a title exists, separated by one space.
                if (item.showsUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                // Untitled item: the text is the URI alone, or stays empty when the URI is null or
                // empty.
                if (item.uri != null && item.uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    /**
     * Binding callback for AudioService. It takes the service object out of the binder's
     * serviceReference, which works only because the service runs in the same process.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // When the service is already paused at bind time, the current-time blink starts here,
            // since no Paused broadcast will arrive to start it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service has no tracks, this list is handed over with autoplay off, so
                // binding alone never starts playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If both sides describe the same playlist, the activity takes the service's
                    // instance and gives it to the adapter, so the rows show the service's current
                    // index and state. If the service holds a different playlist, neither side is
                    // changed.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A play request that came before the binding was made is carried out now by
                // starting track 0.
                if (refreshPending ) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicator icons are set from the stored preferences, not from the service's
            // modes.
            ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);
            RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * From API 23, writing system settings needs a grant the user gives in the system settings
     * screen, which Settings.System.canWrite reports. Earlier versions need no such grant, so the
     * method returns true.
     */
    private  boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system screen for
     * managing write settings, and its result comes back to onActivityResult under request code
     * 50. Cancel, back or an outside tap clears the pending request.
     */
    private  void requestWriteSettings(final int requestCode, final int displayIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = displayIndex;

        String confirmMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package id, or the system screen
                        // will show the wrong app.
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(confirmMessage, onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one listener that tells them apart by whichButton. Dismissing the dialog
     * without a button reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Records the request, then makes sure storage write permission is granted. If it is missing,
     * the method either explains first or asks directly, and onRequestPermissionsResult resumes
     * with the same code. Once the permission is granted, the code is mapped to a RingtoneManager
     * type and the pending request is cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int displayIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = displayIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code as the permission request code, so
                                // onRequestPermissionsResult can match it against
                                // pendingRequestCode.
                                ActivityCompat.requestPermissions(Audio233784.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                String confirmMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(confirmMessage, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Mapping of codes to sound types: 1 is ringtone, 2 is notification and 3 is alarm,
            // the same numbers as the context menu groups. Any other code does nothing, but the
            // pending request is still cleared.
            switch (requestCode) {
                case 1: {
                    setItemAsSound(displayIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(displayIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(displayIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the cache service reference and, as soon as it connects, asks it for the cache
            // file named for this screen.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio233784_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session is dropped together with the connection.
            cacheSession = null;
        }
    };

    /**
     * True only when the cache service exists, the URL is non-empty, and a file exists at the path
     * the cache service maps that URL to.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getValue(url)).exists();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device is a phone. Only then
     * does it pass the item, the playlist folder and the type to SetRingtoneService. Each failed
     * check shows its own toast.
     */
    private void setItemAsSound(final int displayIndex, final int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(displayIndex)) {
                    audioItem = playlist.getItem(displayIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need telephony; notification and alarm sounds are allowed on
                        // any device.
                        if (!isPhoneDevice() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent = intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent = intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent = intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a playlist that carries only the storage key, the modes and the owner class, stores
     * it as the manager's current playlist, and then starts the manager with the ids of the four
     * track resource arrays. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and
     * both stop the refresh animation started at the end of this method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio233784_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.storageKey = "Audio233784/playlist_715704_674155_233784";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = playlistExpander.build();
        // The current playlist is set on the manager before the service is started.
        Audio233784_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233784_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233784_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233784_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233784_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233784_playlist.json");
        // Asks the manager to save the list after expanding, which is why the PLAYLIST_EXPANDED
        // branch does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved list file and forwards maxAgeMillis as MAX_AGE_MILLISECS.
     * onCreate passes 0 when track info state was restored and one day otherwise. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.action.LOAD", null,
                this, Audio233784_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233784_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the playlist field to the manager through its static setter before starting the save.
     * The PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.action.SAVE", null,
                this, Audio233784_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233784_playlist.json");
        Audio233784_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while isCurrentPlaylistActive is true, so
     * playback of another screen's playlist leaves this UI untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistActive()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for a name that is not in
                    // PlaybackState, and NullPointerException if the STATE extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A paused track is shown by blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)  {
                                blinkTimer.start();
                            }
                            break;
                        // A track is about to play: the title is updated, the pause button is
                        // shown, blinking stops, and the seek bar and time are reset to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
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
                        case Playing:
                            // updatePlaybackUi sets the seek bar maximum and total time and
                            // restarts the once-per-second progress updates.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again here before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = ((SeekBar) findViewById(R.id.seekbar));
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
                            // The title is blanked on stop unless it currently shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so each row's playback indicator matches
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is applied to the seek bar directly, so it must use the
                        // same units as getDuration, which updatePlaybackUi sets as the maximum.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped, a non-empty
                    // text is replaced by "" unless the title already shows no_track. Example:
                    // stopped, title "Song", text "Song" gives a blank title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Handles PlaylistManager replies. Loading and expanding both replace the playlist field with
     * the manager's list, apply the stored modes, copy the service position into it, and redraw
     * the list and icons.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String statusCode;
            String action = intent.getAction();
            Playlist currentPlaylist;
            boolean shouldSendToService = false;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;

            if ("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service gets the new list if it has
                // none, or if it plays the same playlist as the old field.
                if (audioService != null) { // Check to see if we need to do a forced update
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        shouldSendToService = true;
                    }
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                // The manager publishes its result through a static current playlist, not through
                // the intent.
                currentPlaylist = Audio233784_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Saved right after loading, so the stored modes applied above are written
                    // back to the file.
                    savePlaylist();
                    if (shouldSendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the full expansion runs.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) { // Check to see if we need to do a forced update
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        shouldSendToService = true;
                    }
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                // The same steps as for a loaded list, but without a save, because expandPlaylist
                // already asked the manager to save after expanding.
                currentPlaylist = Audio233784_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (shouldSendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We currently don't do anything with this callback
            } else if ("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.ERROR".equals(action)) {
               statusCode = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
               if (statusCode != null) {
                   // Enum.valueOf throws for a status name that is not in PlaylistStatus. Only
                   // ERROR_EXPANDING has a reaction, which is to stop the refresh spinner.
                   PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                   switch (playlistStatus) {
                       case ERROR_EXPANDING:
                           stopRefreshAnimation();
                           break;
                       default:
                           break;
                   }
               }
            }
        }

        /**
         * Copies the service's current track position and playback state into a freshly loaded
         * list, then makes that list the service's playlist. If the service had no list at all, it
         * still receives the loaded one.
         */
        private void syncPlaylistState(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    // When the service's list matches the field playlist according to
                    // Playlist.matches, the index lookup is skipped and only the playback state is
                    // copied.
                    if (!currentPlaylist.matches(playlist)) {
                        // The service plays some other playlist, leave it alone
                        if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }
                        AudioItem audioItem;
                        int index = currentPlaylist.getCurrentIndex();
                        // The service list's own index is used only if it is set and the loaded list
                        // holds the item the service reports as current at it. Otherwise the item is
                        // looked up in the loaded list, first as an item and then by its URL, so a
                        // rebuilt list with new item objects can still find the track.
                        if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                            audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                index = loadedPlaylist.indexOf(audioItem);
                                if (index == -1) {
                                    index = loadedPlaylist.indexOfUri(audioItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // An index of -1 (track not found by item or by URI) leaves the loaded
                        // list's own current index unchanged.
                        if (loadedPlaylist.isValidIndex(index)) {
                            loadedPlaylist.setCurrentIndex(index);
                        }
                    }
                    // Reached only when the service's list is this playlist or matches it; a
                    // foreign list has already returned above.
                    loadedPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.trackIndex = 0;
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the settings and the service's
     * playback state. The audio field must be set before execute, because doInBackground
     * dereferences it without a check. The Boolean result tells onPostExecute whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233784 audio;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            String url;
            boolean keepDownloaded, autoDownload, removable, currentTrackActive;
            AudioItem audioItem, currentAudioItem;
            boolean updated = false;

            // Without a playlist or a cache service nothing is checked, and the result is false.
            if (audio.playlist != null && audio.cacheService != null) {
                keepDownloaded = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audio.audioService != null) {
                    Playlist currentPlaylist = audio.audioService.getPlaylist();
                    // If the service plays another playlist, no row of this list is treated as the
                    // current track, so no row here gets a playing state.
                    currentTrackActive = audio.playlist.isSamePlaylist(currentPlaylist);
                    if (currentTrackActive) {
                        currentAudioItem = audio.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    int csize = audio.playlist.size();
                    for (int ii = 0; ii < csize; ii++) {
                        if (isCancelled()) {
                            break;
                        }
                        audioItem = audio.playlist.getItem(ii);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentAudioItem);
                            // Uncheck removable items unless their downloaded file is kept and present
                            if (audio.cacheService.contains(url)) {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                // A cached record whose file exists stays checked only while
                                // keepDownloaded is on. With keepDownloaded off, or with the file
                                // gone, its flag is cleared.
                                removable = cacheItem.cached && !(keepDownloaded && audio.hasCachedFile(url));
                                if (removable) {
                                    // Uncheck the item
                                    audio.cacheService.putBoolean(url, false);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, a QUEUED record starts a download for
                                // downloadable, non-live items, using the same arguments as
                                // context menu group 12.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        audio.cacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentTrackActive || !isCurrentItem) {
                                        audio.cacheService.putItem(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record is set to STREAMING, PLAYING or PAUSED
                            // from the service. A stopped current track keeps its record.
                            if (currentTrackActive && isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.putItem(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        audio.cacheService.putItem(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.putItem(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-flag pass runs, and
                    // playback states are not touched.
                    int csize = audio.playlist.size();
                    for (int ii = 0; ii < csize; ii++) {
                        if (isCancelled()) {
                            break;
                        }
                        audioItem = audio.playlist.getItem(ii);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            // Uncheck removable items unless their downloaded file is kept and present
                            if (audio.cacheService.contains(url)) {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                removable = cacheItem.cached && !(keepDownloaded && audio.hasCachedFile(url));
                                if (removable) {
                                    // Uncheck the item
                                    audio.cacheService.putBoolean(url, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed so that the untyped AsyncTask can return it.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task does not touch the views, and an unchanged cache causes no redraw.
            if (!isCancelled() && updated) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True only when both this list and the service exist and the service's list isSamePlaylist this
     * one.
     */
    private boolean isCurrentPlaylistActive() {
        boolean result = false;

        if (audioService != null  && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(currentPlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Moves the seek bar and current time once a second. It reschedules itself through seekBar
     * only while the service is playing, so the chain ends on pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            int currentTime;
            if (audioService != null) {
                if (seekBar != null) {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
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
     * Each tick flips the current-time view between visible and invisible. Paused handlers start
     * it, and Preparing, Playing, Stopped and onStop stop it; the handlers that stop it also leave
     * the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (handlerRefresh) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                handlerRefresh = !handlerRefresh;
            }
        }
    });

    /**
     * The analytics title is the activity title resource; the type is the fixed string "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233784_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Null or empty messages are ignored. Otherwise the one shared Toast gets the new text and is
     * shown again.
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
     * Asks the shared static checker whether a parent screen can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int accentVibrantColor, int accentColor) {
        // The value -1 means no vibrant colour was found, so the control bar keeps its background.
        // The accent colour is always passed on, and -1 there makes applyThemeColors fall back to
        // the toolbar theme.
        if (accentVibrantColor != -1) {
            toolbarColor = accentVibrantColor;
            LinearLayout playerLayout;
            playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Picks the active tint from the argument, or, for -1, from the toolbar theme's text colour.
     * The inactive tint is the theme's secondary text colour derived from the active tint, or the
     * active tint itself when the toolbar_theme attribute does not resolve. Playback buttons,
     * title and times get the active tint. Shuffle and repeat start with the inactive tint, and
     * updateShuffleIcon and updateRepeatIcon later recolour them by mode.
     */
    private void applyThemeColors(int backdropTint) {
        ImageView imageView;
        TextView textView;
        int attrResId;
        Context themeContext;

        if (backdropTint == -1) {
            attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                themeContext = ThemeUtils.getThemedContext(this, attrResId);
                this.activeTint = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            this.activeTint = backdropTint;
        }

        this.inactiveTint = this.activeTint;
        attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            themeContext = ThemeUtils.getThemedContext(this, attrResId);
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(themeContext, this.activeTint);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon in
     * the active tint. ALL_TRACKS shows the plain repeat icon in the active tint, which is the
     * final filter set in that branch.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours the button with the active tint and keeps whatever drawable it
     * already has; the other modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local list and shuffles it. The service's list is shuffled only when
     * there is no local list or its order differs from the local one, so two identical lists are
     * not reshuffled apart. The mode is stored under PLAYLIST_MODE with a synchronous commit. A
     * toast appears only for a non-empty message: the menu path passes null, the indicator button
     * passes a text.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * The service gets the mode through setRepeatMode, while the local list's field is set
     * directly. The mode is stored under REPEAT_MODE in the same preferences file as the shuffle
     * mode.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences (not the named mode file), together with the playback state name and current
     * index. refreshList scrolls back to the stored row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * A missing key gives OFF. A stored name that is not in RepeatMode makes valueOf throw
     * IllegalArgumentException. The fallback chain of playlist, service, then OFF runs only when
     * no preferences object is returned.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A missing key gives SEQUENTIAL. An unknown stored name throws IllegalArgumentException. The
     * fallback chain runs only when no preferences object is returned.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Gives the display name used in toasts. Any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundName;
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;

            case android.media.RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;

            case android.media.RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundName;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row stored by saveListPosition. A pending play request is carried out here when the
     * playlist and the service are both present.
     */
    private void refreshList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio233784);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int scrollIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(currentPlaylist);

                // Track 0 starts when the service is stopped, or when it is paused on another
                // playlist. A pause on this same playlist is left alone so it can be resumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The view is looked up once and cached. onStop and playTrack null the cached view so it is
     * found again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Looks the seek bar up again on every call. The bar is disabled unless the bound service
     * plays this playlist. Otherwise the method sets the maximum, position and total time from the
     * service, posts progressUpdater while playing, installs the seek listener, and switches the
     * play and pause buttons.
     */
    private void updatePlaybackUi() {
        int duration;

        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {

            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when the view is not cached, which
                    // happens after playTrack or onStop has cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Despite its name, this first holds the playback position; -1 means the
                    // service has no position, and the bar then shows 0:00.
                    duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Each call while playing posts another update chain through the seek bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to user-driven changes while the audio service is available
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores track info and status
     * from the saved state, and then obtains the playlist. If the manager is idle, an expandable
     * playlist is loaded through the manager and any other playlist is built from resources at
     * once. If the manager is busy, its later broadcast delivers the playlist. The method ends by
     * recording the rotation and applying the theme tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean savedInstanceFound = false;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233784_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own ids, so the findViewById calls below
            // reach the controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The keys read here must match the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info lookup that was running counts as restored state and selects the zero
            // maximum age for loadPlaylist below.
            if (trackInfoItem != null) {
                savedInstanceFound = true;
            }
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

        refreshPending = false;
        // The manager is idle, so this screen starts the work itself. An expandable list is
        // loaded, with a maximum age of 0 when track info state came back and one day otherwise.
        if (!Audio233784_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233784_track_types, R.array.Audio233784_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || savedInstanceFound ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that cannot be expanded is built directly from the four resource arrays
                // and the stored modes, with no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio233784/playlist_715704_674155_233784";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio233784_track_files, R.array.Audio233784_track_titles, R.array.Audio233784_track_descriptions, R.array.Audio233784_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // The manager is already busy. The expandable flag is recomputed only on a fresh
            // start, since otherwise it was restored from the bundle. The spinner is resumed if an
            // expansion is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233784_track_types, R.array.Audio233784_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio233784_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout banner = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, banner);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // The value -1 tints the controls with the toolbar theme colours until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * the playlist is this screen's.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the menu exists, the refresh item's action view is expanded now. Otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the options menu. The share item is kept as an always-shown icon or removed. The
     * refresh item is kept only when needRefreshAction is set, in which case a remembered spinner
     * request is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = (MenuItem) menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus from the stored modes each time
     * the menu opens. A mode not listed in the switch falls to the repeat-off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                int modeItemId;

                ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    modeItemId = R.id.shuffle_mode_off;
                } else {
                    modeItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                int modeItemId;

                RepeatMode repeatMode= loadRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions. Shuffle entries are applied but still passed to the parent class,
     * because handled is set to false. Repeat entries are ignored when there is no playlist.
     * Anything left unhandled goes to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        switch (id) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it after the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = null;
                String toastMessage = null;
                if (id == R.id.shuffle_mode_off) {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                } else if (id == R.id.shuffle_mode_on) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                }
                applyShuffleMode(shuffleMode, toastMessage);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeatMode = null;
                    String toastMessage = null;
                    if (id == R.id.repeat_mode_off) {
                        repeatMode = RepeatMode.OFF;
                    } else if (id == R.id.repeat_mode_single) {
                        repeatMode = RepeatMode.ONE_TRACK;
                    } else if (id == R.id.repeat_mode_all) {
                        repeatMode = RepeatMode.ALL_TRACKS;
                    }
                    applyRepeatMode(repeatMode, toastMessage);
                } else {
                    handled = false;
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String listeningText = "";
                String nowPlayingText = null;

                // Share text comes from the service's now-playing text when it has a track,
                // otherwise from the playlist's current item, and otherwise from the app label.
                // Example: now playing "Tune" with a URL item gives listening_to("Tune") followed
                // by a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = getListeningText(audioItem);
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppLabel.get(this, titleResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent = intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                break;
            }
            default: {
                handled = false;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Dispatches the control-bar buttons. Previous and next go through the service when it plays
     * this playlist; otherwise they only move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always makes the local list the service's playlist and asks it to
                        // play the local current index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int displayIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent = intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", displayIndex);
                        intent = intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isCurrentPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = loadRepeatMode();
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each
                    // step stores the new mode and shows its toast.
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Marks the position as current in the local list and reads the item at that position from the
     * adapter. Without an item or a service, only the index changes. Otherwise the list is handed
     * to the service with autoplay off and a play request for that index is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent = intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so the next updatePlaybackUi looks the title view up again and fills it
                // from the service.
                titleView = null;
                // If the service is not bound yet, the same play intent is used to bind.
                // onServiceConnected then refreshes the UI, which is why updatePlaybackUi runs
                // here only when the service is already bound.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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

    /**
     * The group id of each entry names the action and its item id carries the row position, which
     * onContextItemSelected reads back through getItemId. Track info is offered only for a
     * non-null item. Ringtone is offered only on phones.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device without
     * telephony.
     */
    private boolean isPhoneDevice() {
        boolean result = false;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * The item id is the row position, and the value -1 is handed to the parent class. Groups 1 to
     * 3 check write-settings access first and then storage permission. Groups 11 and 12 download
     * with and without autoplay, through the bound cache service or through an intent when it is
     * unbound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled = true;

        if (index != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppLabel.get(this, titleResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent = intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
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
                }
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent = downloadIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                downloadIntent = downloadIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent = downloadIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                downloadIntent = downloadIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    if (audioService != null) {
                        boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist;
                        boolean updated = false;

                        isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // The current track is rewound in the service. In both cases the int the
                        // cache stores for the track's URI is reset to 0 when a cache service
                        // exists, and the rows are redrawn.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(index), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent = intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Managed dialog ids: 2 shows the fetched info and 3 is the progress dialog shown while
     * fetching.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills or hides each section
     * from the trackInfo fields. For the progress dialog it starts the fetch that suits the item:
     * network metadata for live streams, asset metadata for bundled files, and stream info for
     * everything else.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View headerView;
                View lineView;
                TextView textView;
                String titleText = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                        textView.setText(titleText);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the ScrollView has laid out the new
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live URL that matches lastBadHtml skips the network and shows an empty
                    // result at once.
                    if (hasNewFailureHtml(item.uri)) {
                        trackInfoItem = item;
                        AudioDownloadListener listener = new AudioDownloadListener(this, item);
                        MetadataFetchTask trackLoader = new MetadataFetchTask(listener);
                        trackInfoTask = trackLoader;
                        trackLoader.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    AudioInfoListener listener = new AudioInfoListener(this, item);
                    if (item.isAsset()) {
                        MetadataTask assetInfoTask = new MetadataTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor fileDesc = getAssets().openFd(assetPath);
                            assetInfoTask.execute(fileDesc);
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AudioResetRunnable(this, item));
                            }
                        }
                    } else {
                        // The callback sends the stream info straight to showTrackInfo, which
                        // switches to the handler thread.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(info -> showTrackInfo(item, info));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio233784TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog's OK button and cancel listener both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog dialog1;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                dialog1 = new ProgressDialog(this);
                dialog1.setMessage(getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);

                // Cancelling stops the task, clears the lookup, and removes the dialog so that it
                // is created again next time. With no task running, a cancel does nothing further.
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = dialog1;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, it resumes through setSoundWithPermission, which may still ask for
     * storage permission. If access is still denied, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the pending sound request is acted on. An empty grantResults array, which means the
        // request was interrupted, clears it like a denial.
        if (requestCode == pendingRequestCode && pendingItemId != -1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundWithPermission(pendingRequestCode, pendingItemId);
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL gives false. Example: with
     * lastBadHtml null, every non-null URL gives true.
     */
    private boolean hasNewFailureHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Steps of the track info helpers: the fetch state is cleared before the fields are filled,
     * and the dialog opens scrolled to the top.
     */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then builds the info text and shows the dialog on the
     * handler's thread. A failed fetch (null result) only removes dialog 3 and shows a toast.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // A null result posts the error runnable instead, which leaves every trackInfo field
            // as it was.
            handler.post(trackResult == null ? new Audio233784TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Compared by reference with TrackResult.empty(), so only that returned
                    // instance counts as having no metadata.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any nonzero online value reads as online. The block ends with the
                        // bitrate line and has no trailing separator. A remote file has no block.
                        trackInfoShoutcast = (trackResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator;
                        // Files that are not live streams get an empty block, so onPrepareDialog
                        // hides the section.
                        trackInfoShoutcast = !audioItem.source.isLive() ? "" : trackInfoShoutcast + getString(R.string.metadata_bitrate, trackResult.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are a remote file's tags; blank for a stream, so
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = trackResult != null ? trackResult.artist : "";
                    trackInfoAlbum = trackResult != null ? trackResult.album : "";
                    trackInfoYear = trackResult != null ? trackResult.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewFailureHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Binds to AudioService unless a bind is already bound or in progress, and registers the three
     * receivers. The null checks stop a second registration. updatePlaybackUi at the end keeps the
     * seek bar disabled until the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            intent = intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233784.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The scroll position is saved each time the screen leaves the foreground, so refreshList can
     * restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * The metadata task is cancelled so it cannot report to a destroyed screen. The service
     * reference is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * For expandable lists, each return from the background refreshes ads and re-reads the manager
     * status: EXPANDED runs a new expansion, SAVED reloads with a one-day maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio233784_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the list unless the manager is busy saving or expanding. Then it cancels the cache
     * pass, stops blinking, unbinds the service and unregisters the receivers. The cached views
     * are dropped so the next start looks them up again, and the spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio233784_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onServiceConnected starts the blink again after the next bind if still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Unbinding also happens while a bind is still in progress, because serviceBinding stays
        // set after the connection is made.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Writes the same keys onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
}
