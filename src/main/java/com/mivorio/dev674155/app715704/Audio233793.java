/*
 * Drives a playlist screen: a RecyclerView of tracks, a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar, a per-track context menu, and a track-info dialog. onStart
 * binds AudioService through serviceConnection and registers three broadcast receivers. onStop
 * reverses each of those steps and saves an expandable playlist, so the binding and the receivers
 * exist only between those two calls. The playlist field is shared with the service: on
 * connection, and after a load or expansion, the activity hands its list over, or adopts the
 * service's instance when isSamePlaylist matches. Loading and expansion run in
 * Audio233793_PlaylistManager, which reports back through PlaylistManagerReceiver; playback
 * changes arrive through AudioServiceReceiver and redraw the controls.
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
 * Implements three listener interfaces so the control buttons, the adapter's row clicks and the
 * adapter's row context menus all call back into this one activity. onClick tells the buttons
 * apart only by view id, so any new button needs its own id branch there and a setOnClickListener
 * call in onCreate.
 */
public class Audio233793 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    // Context Menu IDs
    private static final int CTXTMENU_RINGTONE = 1;
    /**
     * Each of these IDs is passed as the menu group id, and the item id carries the track
     * position. onContextItemSelected switches on getGroupId and reads the position back from
     * getItemId. The values 1 to 3 are also used as the type codes in requestStoragePermission and
     * as the permission request codes handled in onRequestPermissionsResult, so they must stay in
     * step with those switches.
     */
    private static final int CTXTMENU_NOTIFICATION_SOUND = 2;
    private static final int CTXTMENU_ALARM_SOUND = 3;
    private static final int CTXTMENU_SHARE = 4;
    private static final int CTXTMENU_TRACKINFO = 6;
    private static final int CTXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CTXTMENU_DOWNLOAD = 12;
    private static final int CTXTMENU_STOP_DOWNLOAD = 13;
    private static final int CTXTMENU_PLAY_STREAM = 14;
    private static final int CTXTMENU_STREAM = 15;
    private static final int CTXTMENU_PAUSE = 16;
    private static final int CTXTMENU_STOP = 17;
    private static final int CTXTMENU_RESET = 18;
    private static final int CTXTMENU_DELETE_CACHED = 19;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog is shown first; its onPrepareDialog branch starts the background fetch.
     * showTrackInfo then removes it and shows DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. It is passed as the playlist
     * manager's maximum age on a normal start and in onRestart. onCreate passes 0 instead while
     * the track-info dialog is showing or a fetch is pending.
     */
    private static final int MAX_ONLINE_METADATA_AGE = 24 * 60 * 60 * 1000; // 24 hours

    private static boolean firstRun = true;

    private static MivorioActivity.ParentChecker sMivorioHelper = new MivorioActivity.ParentChecker();

    private SetRingtoneReceiver setRingtoneReceiver;

    private boolean cacheBound;
    /**
     * Assigned only in cacheConnection and null until that connection arrives. Every use checks it
     * first. Download, download-and-play and delete fall back to sending an Intent to
     * AudioCacheService when it is null; stop-download and reset simply skip the cache step.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop. The loop in doInBackground polls isCancelled, so cancelling
     * ends the scan between tracks.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared together with cacheBound when the cache connection drops.
     */
    private CacheStore pendingLoad;

    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate, applied in onPrepareDialog, and reset to 0 for each new result in showTrackInfo.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched. The context menu sets it, onPrepareDialog reads it to
     * start the fetch, and it is saved as "GettingTrackInfo" so a recreated activity can start the
     * fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Cancelling the progress dialog cancels it, and onDestroy does
     * too. showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because showTrackInfo may be called from a background task. isNewBadHtml compares
     * urls against it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private TextView totalTimeView, currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs on a configuration change,
     * and set back to false in every onPause.
     */
    private boolean retainingInstance;

    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and clears the
     * flag. onCreate always sets it false.
     */
    private boolean refreshPending;
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Remembers a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu acts on it once refreshMenuItem is found, and it is saved and restored
     * with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is true for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * controls loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * The ringtone, notification and alarm entries are added to the context menu, and handled in
     * onContextItemSelected, only when their flags are true. With these defaults only Share and
     * Track info appear.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    private boolean shareMenuVisible = true;
    boolean showingTrackInfo;

    int shareLabelId = -1;

    /**
     * One Toast is created lazily and then reused, so a new message replaces the text of the one
     * on screen instead of queuing another toast.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int iconTintColor = -536870913;

    private int toolbarColor;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * pendingPermRequest holds the type (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermRequestSub the track position. They survive the permission dialogs and the system
     * settings screen. -1 in either means nothing is pending, and each path resets both to -1 once
     * it finishes.
     */
    private int pendingPermRequest = -1;
    private int pendingPermRequestSub = -1;
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private final Handler handler = new Handler();

    private boolean blinkOn = false;
    /**
     * onStart binds with this connection, and so does playTrack when the service is not yet bound.
     * serviceStarting marks a bind already in flight so onStart does not bind again, and onStop
     * unbinds when either flag is set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // audioService must be assigned before updateControls runs, because updateControls
            // decides from it whether to enable the seek bar and what to show.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            updateControls();

            // A paused service should show a still elapsed time, so any blinking left over from an
            // earlier state is stopped here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                stopBlinking();

            // Runs on every connection. If the service has no playlist, or an empty one, it gets
            // this activity's list without autoplay. If the service already plays a list that is
            // isSamePlaylist this one, the activity adopts the service's instance instead, so both sides
            // share one current index and state, and the adapter switches to it. A different list
            // in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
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

                // refreshPending asks for track 0 to start as soon as the service is available.
                // Clearing it right after playTrack stops a later reconnection from restarting
                // playback.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }
    };
    /**
     * Once connected, it asks the cache service for the named cache file. When the connection
     * drops, it clears pendingLoad along with the bound flag. audioCacheService itself keeps its
     * last value.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio233793_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            pendingLoad = null;
        }
    };
    private AudioService audioService;
    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the elapsed time
     * flash; BlinkTimer sets the tick rate. The view is null-checked because it stays null until
     * setCurrentTime first looks it up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * seekBar is looked up again if needed, because onStop clears the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Starts only when the time view has already been looked up. The view is forced visible so
     * blinking begins from a shown state, whatever the last tick left.
     */
    private void startBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stops the timer. The time view keeps the visibility the last tick gave it.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /**
     * Both indicators are read from the saved preferences rather than from the playlist, so they
     * show the user's last choice even before a playlist is loaded or the service is connected.
     */
    private void updateIndicators() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Builds the listening_to text. For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)"; the uri follows for items with extra info. An item without a title uses
     * its uri. A null item, or one with neither title nor uri, gives "".
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = title;

                // When only some fields are present, the parentheses hold them in artist, album,
                // year order. Album "B" with year "1999" and no artist gives "Song (B, 1999)";
                // year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // When showsUrl is true, the uri is added after a single space, for example "Song
                // (A) http-uri".
                if (item.showsUrl()) {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            }
        }

        // An empty text is returned as "" without formatting. Callers test length() == 0 and then
        // fall back to a listening_to text built from the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records type and position first, because the permission callbacks receive only the request
     * code and must still find the track. If storage is already granted, it acts at once through
     * setAudioAs and clears the pending pair. Otherwise it asks for the permission, showing the
     * rationale dialog first when the platform suggests one. The request code equals type, so the
     * cases 1 to 3 in onRequestPermissionsResult map straight back to the sound type.
     */
    private void requestStoragePermission(final int type, int id) {
        pendingPermRequest = type;
        pendingPermRequestSub = id;

        // ContextCompat performs the permission check in a way that also works on platform levels
        // without runtime permissions.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request file storage permission.
                                ActivityCompat.requestPermissions(Audio233793.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermRequest);
                                break;
                            // Cancel, and any button other than OK, drops the pending request, so
                            // the user must start again from the context menu.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermRequestSub = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermRequestSub = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown directly, with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // 1 = ringtone, 2 = notification sound, 3 = alarm sound request
            switch (type) {
                case 1:
                    setAudioAs(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAs(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAs(id, RingtoneManager.TYPE_ALARM);
                    break;

                // An unknown type does nothing here, but the pending pair is still cleared below.
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermRequestSub = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver sees only
     * while it is registered between onStart and onStop.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.action.LOAD", null, this, Audio233793_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233793_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * With no info, or the shared empty instance, only the title is shown. Otherwise the
     * description follows the title after two line separators, for example "Title\n\nDescription".
     * The status block lists online or offline status, listeners, peak, max and bitrate, one per
     * line, for a live stream only. Artist, album and year are a remote file's tags (blank for a
     * stream, so their rows stay hidden), and the item's description fills the description row.
     */
    private void setTrackInfo(final AudioItem item, final TrackResult info) {
        if (info == null || info == TrackResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // The platform line separator is used for the title and for every row of the status
            // block.
            String crlf = System.getProperty("line.separator");
            // Item title "Radio" with song title "Tune" gives "Radio", two separators, then
            // "Tune". An empty song title leaves the item title alone.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            // Any nonzero online counts as online.
            if (info.online != 0) sb.append(getString(R.string.metadata_status_online));
            else sb.append(getString(R.string.metadata_status_offline));

            sb.append(crlf);
            // A single format string shows both current and unique listener counts.
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));

            sb.append(crlf);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));

            sb.append(crlf);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));

            sb.append(crlf);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));

            // The status block is built for every non-empty result but kept only for live items.
            // An empty trackInfoShoutcast hides that row in onPrepareDialog.
            trackInfoShoutcast = !item.source.isLive() ? "" : sb.toString();
        }

        // A null info gives empty strings. The shared empty() instance still goes through these
        // lines, so its own field values are copied.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears pendingTask and pendingItem before the post, so a later onPrepareDialog does not
     * start a second fetch. The dialog work goes through handler, which was created on the thread
     * that built the activity, so it also serves callers on other threads. A failed fetch (null
     * info) only removes the progress dialog and shows a toast.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        // Dismiss the progress dialog and show the results.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(info == null ? new Audio233793TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of only hiding it, so the
                    // next request builds a fresh one through onCreateDialog.
                    Audio233793.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    setTrackInfo(item, info);
                    // Each new result starts at the top. Only a dialog restored after recreation
                    // keeps a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other value, set the normal shuffle icon tinted with iconTintColor.
     * SHUFFLE keeps the current drawable and tints it with accentColor, so the only visual
     * difference is the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the displayed playlist and then to the service's playlist, shuffling
     * both when the mode is SHUFFLE. It then redraws the indicator, stores the mode name under
     * PLAYLIST_MODE in the shared AudioActivity preferences, and toasts displayText when one is
     * given. Switching back to SEQUENTIAL only changes the mode field; no reorder is called here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the displayed playlist.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist too unless it already matches the displayed one.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // These preferences, not the playlist, are what getSavedShuffleMode reads later. commit
        // writes them synchronously before the toast.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * OFF and unknown values show the repeat icon in iconTintColor. ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the repeat icon, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set on the next line replaces this one, so the accent tint
                    // is what shows for ALL_TRACKS.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setRepeatMode call rather than by
     * a field write on its playlist. The mode is then stored under REPEAT_MODE, which
     * getSavedRepeatMode and the indicator both read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The separate
     * cancel listener covers Back and outside touches, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play or pause. A true argument counts only when the service is playing
     * this screen's playlist, so while a different list plays, this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the local path the cache stores for uri and reports whether that file exists.
     * Returns false when the cache service is unbound or uri is null or empty.
     */
    private boolean isCachedFile(String uri) {
        if (audioCacheService == null || uri == null || uri.length() <= 0) return false;

        File file = new File(audioCacheService.getValue(uri));
        return file.exists();
    }

    /**
     * True for any non-null url different from lastBadHtml; null gives false. For a live item,
     * onPrepareDialog uses it to choose between a fresh metadata fetch and showing empty info.
     */
    private boolean isNewBadHtml(String url) {
        boolean newBadHtml = false;

        if (url != null && !url.equals(lastBadHtml)) {
            newBadHtml = true;
        }

        return newBadHtml;
    }

    /**
     * Null or empty messages are ignored. The single Toast is created with empty text and then has
     * its text replaced.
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
     * Used when canWriteSettings is false, which happens only from API 23 on. It keeps the type
     * and position, and on OK opens the system write-settings page for this package with request
     * code 50. onActivityResult then continues from the saved pair.
     */
    private void requestWriteSettingsPermission(final int type, int id) {
        pendingPermRequest = type;
        pendingPermRequestSub = id;

        // Get Write Settings permission
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // take user to the settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermRequestSub = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermRequestSub = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's playback state and, when
     * needed, its current track. If the service has no list, newPlaylist is set as is. If the
     * service list matches the displayed one, only the playback state is copied. If it matches
     * neither the displayed list nor newPlaylist, the method returns early and the service keeps
     * its list.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                if (!servicePlaylist.matches(playlist)) {
                    // Playlist may need to be updated with current playback state
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the current track over to the new playlist.
                    int curIdx = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise that item is searched for in
                    // newPlaylist, first with indexOf and then by uri. For example, if the current
                    // item sits at index 5 in newPlaylist, 5 becomes its current index.
                    if (curIdx == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(curIdx), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curIdx = newPlaylist.indexOf(curItem);
                            if (curIdx == -1) {
                                curIdx = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            curIdx = -1;
                        }
                    }

                    // A failed search leaves curIdx at -1, so newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(curIdx)) {
                        newPlaylist.setCurrentIndex(curIdx);
                    }
                }

                // Runs whenever the service had a list, including the early matches() case, so the
                // on-screen list always reflects whether the service is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it. The title view is
     * found lazily because onStop and playTrack clear the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * A toolbarColor of -1 means the toolbar theme's text color becomes the accent, when that
     * theme resolves; any other value is used as the accent directly. iconTintColor starts equal
     * to the accent and becomes the theme's secondary color derived from it when the theme
     * resolves. Play, pause, previous, next, the title and both time labels take the accent; the
     * shuffle and repeat indicators take iconTintColor.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeID);
                accentColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            accentColor = toolbarColor;
        }
        // If the toolbar theme does not resolve, the indicators use the same color as the other
        // controls.
        iconTintColor = accentColor;
        int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeID);
            iconTintColor = ThemeUtils.getSecondaryTextColor(toolbarContext, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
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
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in this order: external storage mounted, a playlist present, a valid position, a
     * non-live item, and a phone when the type is ringtone. The first check that fails shows a
     * long toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * type; its result comes back as a broadcast to SetRingtoneReceiver. type must be one of the
     * three RingtoneManager constants, because getTypeName throws IllegalArgumentException for
     * anything else.
     */
    private void setAudioAs(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            // We can read and write the media
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // A live stream has no fixed file, so it is refused for every sound type.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Let the service set the item as ringtone, notification or alarm sound.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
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
            // External storage is not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the displayed list's current index, gives the whole list to the service without
     * autoplay, and sends the play action with the chosen position as TRACK_INDEX. The item is
     * read from the adapter, so position must be valid there. With no item or no service, only the
     * playlist index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", position);
                startService(intent);

                // Cleared so that updateControls refreshes the title text.
                trackTitleView = null;
                // When not yet bound, it binds with the same play intent and sets serviceStarting
                // so onStart does not bind a second time. When already bound, the controls are
                // redrawn at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Negative positions, such as a row already removed from the adapter, are ignored.
     */
    @Override
    public void onTrackClick(int pos) {
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the row position as its item id and its action as the group id. Track
     * info is offered only for a non-null item. Ringtone also requires hasPhone, and the other
     * sound types need only their allowed flag.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTXTMENU_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasPhone is checked again in setAudioAs for the ringtone type, so a device without a
            // phone is refused even if the entry appears.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(CTXTMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CTXTMENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CTXTMENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CTXTMENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233793_activity_title);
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
        return sMivorioHelper.isReachable(this, "material");
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * user granted the permission, the storage step runs next with the saved type and position;
     * otherwise the pending pair is dropped. Every request code is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermRequestSub != -1) {
                    requestStoragePermission(pendingPermRequest, pendingPermRequestSub);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermRequestSub = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the playlist to the service and starts at the playlist's current index, or 0
     * without a playlist. Pause and stop only send the service action. Previous and next use the
     * service only when it plays this list. Otherwise they move the selection in the displayed
     * list and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // PLAYER_TYPE 0 is sent here and in onStart's start intent.
                    playIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When another list, or none, is playing, the step applies to this screen's list
                // only, and no Intent reaches the service.
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the playlist, so it flips whatever
                // the indicator currently shows.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // toasting each new state.
                Playlist.RepeatMode mode = getSavedRepeatMode();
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
            }
        }
    }

    /**
     * An item id of -1 means the item is not a track entry, so it goes to super. Every group
     * handled here reports true even when nothing happens, for example with no playlist. Unknown
     * groups fall to super through the default case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // getItem is called with this position in several branches without an isValidIndex check,
        // so positions must come from onCreateTrackContextMenu, which validated them.
        int position = item.getItemId();
        if (position != -1) {
            switch(item.getGroupId()) {
                case CTXTMENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are downloaded. The last downloadAudio
                        // argument matches the AUTOPLAY extra of the fallback Intent: false here,
                        // true for download-and-play.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {

                            // With the cache service bound, it is called directly. Otherwise a
                            // DOWNLOAD Intent with the uri and autoplay flag starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case CTXTMENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CTXTMENU_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CTXTMENU_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                final Intent deleteIntent =
                                        new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case CTXTMENU_PLAY_STREAM:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CTXTMENU_STREAM:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CTXTMENU_RESET:
                    if (audioService != null && playlist != null) {
                        int todo = 0;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            todo++;
                        }

                        // The cache step runs even when the row is not the playing track.
                        if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            todo++;
                        }

                        if (todo > 0) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Pause and stop act only on the row that is current in the service's own list.
                // For any other row they do nothing.
                case CTXTMENU_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case CTXTMENU_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Each sound type first needs the write-settings permission, then storage, then
                // setAudioAs runs. The type codes 1, 2 and 3 passed here follow the same numbering
                // as the menu group IDs.
                case CTXTMENU_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case CTXTMENU_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case CTXTMENU_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // The share text comes from getNowPlayingText. When that text is empty, it falls
                // back to listening_to with the app label, and the result is sent as plain text
                // through ACTION_SEND.
                case CTXTMENU_SHARE:
                    if (shareAllowed) {
                        final Intent shareItem;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                // An item with neither title nor uri gives an empty text, which
                                // triggers the app-label fallback.
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));

                                shareItem = new Intent(Intent.ACTION_SEND);
                                shareItem.setType("text/plain");
                                shareItem.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                shareItem = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            shareItem = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareItem != null) {
                            startActivity(shareItem);
                        }
                    }
                    break;

                // Only the item is stored here. Showing the progress dialog runs onPrepareDialog,
                // which picks the fetch method for the item and starts it.
                case CTXTMENU_TRACKINFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Prepare the new pending item.
                            pendingItem = audioItem;

                            // Show the dialog
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and list, restores saved state, then either asks the playlist manager
     * to load or expand the playlist or builds it directly from resources. Binding and receivers
     * wait until onStart.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233793_activity_title);

        // The music_controls stub is inflated with the controls layout. If inflation gives no
        // view, the stub is hidden so the empty space disappears.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton indicatorButton = (ImageButton) findViewById(R.id.prev);
        if (indicatorButton != null) indicatorButton.setOnClickListener(this);

        indicatorButton = (ImageButton) findViewById(R.id.next);
        if (indicatorButton != null) indicatorButton.setOnClickListener(this);

        indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) indicatorButton.setOnClickListener(this);

        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) indicatorButton.setOnClickListener(this);

        // recyclerView must exist in audio_main. playTrack, onClick and the receivers call
        // getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // Restores the dialog and refresh flags and the track-info texts under the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch was in flight or the dialog was open. In both cases the load below passes a
            // maximum age of 0.
            trackInfoPending = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        refreshPending = false;
        // If the manager is idle, the resource arrays decide what happens. An expandable list is
        // loaded from the saved JSON, and the result comes later by broadcast. Any other list is
        // built here from the four arrays with the saved shuffle and repeat modes and shown at
        // once. If the manager is busy, only the flags are set, and refresh progress shows if it
        // is expanding.
        if (!Audio233793_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233793_track_types, R.array.Audio233793_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // On a normal start this passes 86,400,000 ms; while track info is being restored
                // it passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? MAX_ONLINE_METADATA_AGE : 0);
            } else {
                // Get the playlist from the builder.
                @SuppressWarnings("ResourceType")
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233793/playlist_715704_674155_233793";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio233793_track_files,
                        R.array.Audio233793_track_titles,
                        R.array.Audio233793_track_descriptions,
                        R.array.Audio233793_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation, the restored flags stand; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233793_track_types, R.array.Audio233793_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio233793_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // This activity will control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies toolbar colors.
        applyColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Builds the two managed dialogs. The track-info view is kept in trackInfoView so that
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. OK and
     * cancel both clear showingTrackInfo, so the dialog is not restored later. Cancelling the
     * progress dialog cancels the running fetch and discards the dialog, but only while
     * pendingTask is set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new view is inflated every time this dialog is created, replacing
                // trackInfoView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back or an outside touch calls this. When no task is pending, the dialog is only
                // cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Share is pinned as an always-visible action with its icon, or removed when shareMenuVisible
     * is false. The refresh item is kept only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        final MenuItem shareItem;
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If refresh progress was requested before the menu existed, it is shown now that
        // refreshMenuItem can be found.
        if (needRefreshAction) {
            // Get the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops blinking and cancels any metadata fetch. Nulling audioService makes later callbacks
     * that check it, such as progressUpdater, do nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBlinking();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text when the service has a track, leaving out the
     * no_track placeholder and adding the uri for items that show it. Without a service track, it
     * uses the displayed list's current item. The final fallback is the app label. The shuffle
     * items leave handled false, so super also receives them. The repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.share) {
            String nowPlaying = "";
            // While the service has a track, its text is used even if it is playing a list other
            // than this screen's.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item1.uri;
                }
            } else if (playlist != null) {
                // -1 means no current track, which leaves nowPlaying empty and leads to the
                // app-label fallback.
                int curTrackIndex = playlist.getCurrentIndex();
                if (curTrackIndex != -1) {
                    AudioItem curItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(curItem);
                }
            }
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // setShuffleMode is called with a null text, so no toast appears, unlike the indicator
            // button.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This item always shows the no_current_track message, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row, the playback state and the current index, so refreshAdapter can
     * scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remember the current scroll location in the list.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown. For track info, it fills each row from the
     * trackInfo fields and hides a row's heading, divider and text when its value is null or
     * empty. For the progress dialog, it starts the fetch that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // showingTrackInfo is checked together with the view so that a dialog closed by OK or
        // cancel is not refilled.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        trackTitleView.setText(getString(R.string.track_has_no_title));
                    else
                        trackTitleView.setText(trackInfoTitle);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be limited by the old content height.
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
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // A live item gets a new MetadataFetchTask only when isNewBadHtml reports its url as
            // new. Otherwise the dialog is filled with empty info. A bundled asset is read through
            // MetadataTask from an asset file descriptor. Any other item goes to StreamInfoTask.
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    // For a url equal to lastBadHtml, no request is made, and the dialog shows the
                    // title only.
                    if (isNewBadHtml(pendingItem.uri)) {
                        final AudioItem audioItem = pendingItem;
                        pendingItem = audioItem;
                        Audio233793TrackLoadCallback tll = new Audio233793TrackLoadCallback(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(tll);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackResult.empty());
                    }
                } else {
                    final AudioItem audioItem = pendingItem;
                    pendingItem = audioItem;

                    Audio233793TrackInfoCallback il = new Audio233793TrackInfoCallback(this, audioItem);
                    // Assets are opened under the playlist folder. The path is built below.
                    if (audioItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(il);
                        pendingTask = metadataTask;
                        try {
                            AssetFileDescriptor afd;
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String file;

                            // Folder "audio" with uri "a.mp3" opens "audio/a.mp3"; a null or empty
                            // folder opens the uri as given.
                            if (folder == null || "".equals(folder)) file = filename;
                            else file = folder + "/" + filename;

                            afd = getAssets().openFd(file);

                            // The following starts a background thread to load the metadata.
                            metadataTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the pending state and posts
                            // the fallback runnable for the item, so the progress dialog does not
                            // stay open.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            final AudioItem item = audioItem;

                            if (handler != null) {
                                handler.post(new Audio233793ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // showTrackInfo receives whatever info the task reports; a null result
                        // goes down its error path.
                        StreamInfoTask streamTask = new StreamInfoTask(info -> showTrackInfo(audioItem, info));
                        pendingTask = streamTask;
                        streamTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the error runnable is
                // posted.
                if (handler != null) {
                    handler.post(new Audio233793TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the radio items that match the saved shuffle and repeat modes. An unknown repeat
     * value checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the current mode
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                modeItem = modeMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // set the current mode
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuId;
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                modeItem = modeMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission. When the first result is granted,
     * setAudioAs runs with the stored position. An empty result array, which can happen when the
     * request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermRequestSub, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermRequestSub, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermRequestSub, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared on every path, including codes passed to super.
        pendingPermRequest = -1;
        pendingPermRequestSub = -1;
    }

    /**
     * Only expandable playlists refresh here. EXPANDED status runs the expansion again, SAVED
     * reloads with the 24-hour age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // The status comes from the manager, so it reflects what happened while this activity
            // was stopped.
            PlaylistStatus status = Audio233793_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_ONLINE_METADATA_AGE);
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

    /**
     * Every key written here is read back in onCreate. The dialog's scroll position is captured
     * only while it shows; otherwise the key is left out and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read live from the dialog's ScrollView because the field holds
        // only the last restored value.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    /**
     * Refreshes the player type, binds the service if no bind is active or in flight, and
     * registers each receiver once. onStop nulls the receivers, so every start registers fresh
     * ones.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // The START action with PLAYER_TYPE 0 is sent only through bindService with
        // BIND_AUTO_CREATE, which creates the service if needed.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            final Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts. Its handler ignores them unless the service is playing this screen's list.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, and unregisters all three receivers. Cached view references are
     * dropped so they are looked up again, and the refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist only if it's expandable and expanding/saving is not in progress.
        if (playlistExpandable && !Audio233793_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true may interrupt the background thread; the loop also stops at its
        // next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting also counts, because bindService was already called for an in-flight
        // bind.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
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

        // Clearing these cached references also stops progressUpdater's reposting, since it
        // requires a non-null seekBar.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A toolbar color other than -1 becomes the background of the control bar. The text color is
     * passed to applyColors, where -1 again means the theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Passes the playlist to the manager with a SAVE action and the JSON file name. The playlist
     * object itself travels through a static setter, not the Intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.action.SAVE",
                null, this, Audio233793_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233793_playlist.json");
        // The playlist is set before startService so the manager already has it when the SAVE
        // action is handled.
        Audio233793_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The main gate for service control: true only with a bound service, a loaded playlist, and
     * isSamePlaylist matching the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Without the menu item, it records
     * the request so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the request even when no menu item exists, so a later menu build does not show
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call and enables it only while the service is playing
     * this list. With a track loaded, it sets the maximum to the duration, shows position and
     * length as text, and schedules progressUpdater after 1000 ms while playing. A position or
     * duration of -1 shows 0:00.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Any other list playing, or no service, leaves the bar disabled and the play and
            // pause buttons unchanged.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is set only while trackTitleView is not cached, which is
                    // after playTrack or onStop cleared it. This refreshes the title once per
                    // reset rather than on every update.
                    if (trackTitleView == null) setStatusText(audioService.getNowPlayingText());

                    // -1 from getPosition means no position is available yet.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTime(durationText);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                // User drags seek the service only while it plays this list, but the time label
                // follows the drag in either case. Changes made in code, where fromUser is false,
                // are ignored.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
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
     * Repeats every 1000 ms while the service reports playing, moving the seek bar and the time
     * label. The loop ends when playback stops, when onStop clears seekBar, or when onDestroy
     * clears audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // If playback has stopped, no new post is made, which ends the loop until
                    // updateControls starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Reconciles the cache entries of every playlist track with the files on disk and with the
     * service's playback state, away from the main thread. activity must be assigned before
     * execute, because doInBackground dereferences it without a check. onPostExecute redraws the
     * rows when any entry changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio233793 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean modified = false;
            // With no playlist or no bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cleanupEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a bound service, each track also has its cached playback state corrected.
                // Without one, only the cached flags are checked.
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty placeholder item stands in for
                    // the playing item. Any PLAYING or STREAMING entry then falls into the
                    // !sameList branch below and is reset to STOPPED.
                    AudioItem playItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    AudioItem item;
                    String uri;
                    for (int idx = 0; idx < count && !isCancelled(); ++idx) {
                        item = activity.playlist.getItem(idx);
                        if (item != null) {
                            uri = item.uri;
                            boolean sameTrack = item.isSameTrack(playItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry keeps its flag only while cleanup is
                                    // enabled and its file exists. If cleanup is disabled, every
                                    // cached entry is cleared.
                                    boolean haveFile = cleanupEnabled && activity.isCachedFile(uri);
                                    if (!haveFile) {
                                        activity.audioCacheService.putBoolean(uri, false);
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts its download
                                // without autoplay, but only for downloadable, non-live items.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !sameTrack) {
                                        // mismatch playback state. This track is not playing
                                        // but the cached state thinks it is.
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The service's current track then gets its real state written:
                            // STREAMING or PLAYING while playing, or PAUSED. A stopped current
                            // track keeps the state set above.
                            if (sameList && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean haveFile = cleanupEnabled && activity.isCachedFile(uri);
                                    if (!haveFile) {
                                        activity.audioCacheService.putBoolean(uri, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // Redrawing from the main thread lets the rows reflect the corrected cache flags and
            // states.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time; later calls swap in the new playlist. The list then
     * scrolls to the saved listIndex. With refreshPending, track 0 starts when the service is
     * stopped, or paused on a different list. The flag is cleared only when a playlist and a
     * service are both present.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233793));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own preference file, the same one
            // savePlaylistState writes listIndex to.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int prefListIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(prefListIndex);
                }
            }

            // A service that is playing, or paused on this same list, is left alone so the user's
            // playback is not interrupted.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode, so it never returns null. The fallbacks to the
     * playlist, the service and then OFF run only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // Order of preference: displayed playlist, then service, then OFF.
        if (savedMode == null) {
            if (playlist != null)
                savedMode = playlist.repeatMode;
            else if (audioService != null)
                savedMode = audioService.getRepeatMode();
            else
                savedMode = Playlist.RepeatMode.OFF;
        }

        return savedMode;
    }

    /**
     * Same rules as getSavedRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (savedMode == null) {
            if (playlist != null)
                savedMode = playlist.shuffleMode;
            else if (audioService != null)
                savedMode = audioService.getShuffleMode();
            else
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return savedMode;
    }

    /**
     * Builds a base playlist with the saved shuffle and repeat modes and hands it to the manager
     * through its static setter. It then sends the EXPAND action with the four resource array ids
     * and the JSON file name, and shows refresh progress. The result comes back as
     * PLAYLIST_EXPANDED, or ERROR with a status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio233793_PlaylistManager.class);

        // storageKey, expandMode and ownerClassName match the builder setup in onCreate, so both
        // paths describe the same playlist.
        @SuppressWarnings("ResourceType")
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233793/playlist_715704_674155_233793";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The base list is set before startService so the manager already has it when the EXPAND
        // action is handled.
        Audio233793_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233793_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233793_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233793_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233793_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233793_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the searching status on the menu
        showRefreshAction();
    }

    /**
     * Writes the scroll position, playback state name and current index to this activity's
     * preferences. The same listIndex key is read back in refreshAdapter.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) topPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);

                    // Without a playlist, only the scroll position is stored.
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
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the displayed one, gets
     * the saved modes, is merged into the service, and is shown. A list that could not be loaded
     * starts an expansion, and an expansion error only hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;

                // Computed before playlist is replaced, so it tells whether the service held no
                // list or the list this screen showed until now. Only then does the service
                // receive the new instance below.
                boolean serviceMatch = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are read and applied to the loaded list, so the user's current
                // choice wins over the stored copy's modes.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                loadedPlaylist = Audio233793_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();

                    // A loaded list is saved again at once, so the manager's stored copy reflects
                    // the modes and merged state just applied.
                    savePlaylist();

                    // mergePlaylist may already have set the list in the service; this direct set
                    // covers a list the service had before, even when that list no longer matches.
                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        stopBlinking();
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist is not current. Start the expansion process.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case: the service match is checked against the old list
                // before it is replaced. No save follows, because the expansion was requested with
                // SAVE_AFTER_EXPANDING.
                boolean serviceMatch = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio233793_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();

                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Progress is hidden whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app715704.Audio233793.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a null or unknown status name; only ERROR_EXPANDING has
                    // an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service is playing this
     * screen's list. Preparing and Playing show pause and start blinking. Stopped shows play,
     * resets the bar and blinks. Paused shows play and stops blinking, so the time holds still.
     * The rows are redrawn after every state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are dropped, so this screen's controls do not show its
            // progress or title.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateCode = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name string; valueOf throws if the extra is
                    // missing or unknown.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
                    switch (state) {
                        case Preparing:
                            if (audioService != null)
                                setStatusText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // The status text is blanked unless it already shows the no_track
                        // placeholder.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setStatusText("");
                            break;

                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;

                        // Stopping the blink keeps the paused position on screen; the time label
                        // keeps whichever visibility the last tick left.
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            break;

                        default:
                            break;
                    }
                    // Redraws every row so the adapter can show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While the service is stopped,
                    // any other text is blanked unless the status already shows no_track, in which
                    // case the new text is shown.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    setStatusText(nowPlaying);
                } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    String errMessage = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (errMessage != null) {
                        setStatusText(errMessage);
                    }
                }
            }
        }
    }
}
