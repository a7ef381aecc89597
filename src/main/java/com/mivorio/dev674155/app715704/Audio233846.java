/*
 * Shows a list of audio tracks with play, pause, previous and next controls, a seek bar, and
 * shuffle and repeat indicators, and runs playback through a bound AudioService. When the track
 * resources are not expandable, the playlist is built directly from resource arrays. Otherwise the
 * Audio233846_PlaylistManager service loads or expands it, and PlaylistManagerReceiver takes each
 * result, syncs it into the service and rebinds the adapter. Playback broadcasts reach
 * AudioServiceReceiver, which updates the seek bar, buttons, blinking time and title, but only
 * while the service plays this activity's playlist. The track context menu can set a sound after
 * permission steps, share a track, show track info through a progress dialog and async metadata
 * tasks, or drive cache downloads. onStart binds the service and registers receivers, onStop
 * undoes both, and shuffle and repeat modes persist in shared preferences.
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

public class Audio233846 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Passed to AppLabel.get to build the fallback share text when neither the service nor the
     * playlist gives a title.
     */
    int shareLabelId = -1;
    /**
     * Request code of the sound-setting request in flight (1 ringtone, 2 notification, 3 alarm),
     * or -1 when none is pending. It must outlive the permission dialog and the settings screen,
     * because their callbacks read it to resume the request.
     */
    private int pendingPermRequest = -1;
    /**
     * Playlist position that pairs with pendingPermRequest. Both are reset to -1 together whenever
     * a request is declined, cancelled or finished.
     */
    private int pendingPermRequestSub = -1;
    /**
     * Player type read from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and times. applyTheme overwrites this default from the toolbar
     * theme or swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators. applyTheme derives it from accentColor.
     */
    private int iconTintColor = 0xdfffffff;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True once bindService has been called but before the connection arrives. onStop unbinds when
     * either flag is set, because the connection is registered from the moment bindService is
     * called.
     */
    private boolean serviceStarting = false;
    /**
     * These flags gate the matching context-menu entries in onCreateTrackContextMenu and their
     * handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown as an icon or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Created with the activity, so posted runnables run on the thread that built it. Metadata
     * callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set when the playback service connects and cleared in onDestroy. onServiceDisconnected
     * leaves it in place, so most uses check it for null.
     */
    private AudioService audioService;
    /**
     * Connection to the playback service. On connect it reconciles the service's playlist with
     * this activity's playlist and redraws the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() gives the live AudioService
            // instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The seek bar and play/pause buttons depend on the service, so they are refreshed as
            // soon as it is reachable.
            refreshSeekBar();

            // A paused service starts the time blink at once, since no STATE_CHANGED broadcast
            // will arrive for a state that already holds.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }

            // An empty service playlist takes this activity's list. If the service already plays
            // the same playlist, the activity adopts the service's instance, so its current index
            // and state show in the list rows.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // After this assignment the activity and the service share one Playlist
                    // object. setShuffleMode relies on that through hasSameOrder, so the list is
                    // not shuffled twice.
                    playlist = p;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(p);
                }

                // A track-0 start deferred until the service existed is carried out now and then
                // cleared, so it happens at most once.
                if (refreshPending) {
                    startPlayback(0);
                    refreshPending = false;
                }
            }

            // Indicators follow the persisted modes, which getShuffleMode and getRepeatMode read
            // from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it stores the service and asks it to load the
     * named cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.requestCache("Audio233846_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The handle is dropped on disconnect, so it never refers to a lost connection.
            cacheConnectionHandle = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation of cache entries. onStop cancels it and nulls it.
     */
    private Audio233846.CacheSyncTask cacheSyncTask;
    /**
     * Toggled on each blink tick. The time view is shown when this was true before the toggle and
     * hidden when it was false, so its visibility alternates on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the current-time text while playback is paused. Playing and Stopped call
     * stopBlinking, which also forces the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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
     * Polls the service position into the seek bar and time text, then re-posts itself after 1000
     * ms only while the service is playing, so the loop stops on its own when playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is given that value and the
                    // text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Shared helper behind isParentReachable.
     */
    private static MivorioActivity.ParentChecker sMivorioHelper = new MivorioActivity.ParentChecker();
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below hold the contents of the track info dialog. fillTrackInfo or a
     * failure runnable sets them, onPrepareDialog reads them, and they are saved and restored
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(DIALOG_PROGRESS),
     * because onPrepareDialog reads it to start the fetch, and it is saved in the instance state.
     */
    AudioItem pendingItem;
    /**
     * Fetch in flight. Cancelling the progress dialog or destroying the activity cancels it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadHtml compares item uris against this. A live item whose uri equals it shows empty
     * metadata instead of starting a fetch.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate from the track resource arrays. It decides whether onStop saves the playlist
     * and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Requests a start at track 0 once both the playlist and the service are present. It is
     * consumed by onServiceConnected or bindAdapter.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu does not exist yet or has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed. onCreateOptionsMenu
     * applies it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel listeners clear it, and
     * onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. It may be the very object the service plays after
     * onServiceConnected or a sync.
     */
    private Playlist playlist;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Last text given to the title view. The Stopped handling and the saved state use it.
     */
    private String statusText;
    /**
     * These view fields are looked up lazily and cached. onStop nulls trackTitleView and seekBar,
     * and startPlayback nulls trackTitleView, so refreshSeekBar rewrites the title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toolbar swatch colour, applied to the controls background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHandle cacheConnectionHandle;

    /**
     * Maps a RingtoneManager type to its label: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM
     * 4. Any other value throws, so callers must pass one of these types and not a permission
     * request code.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the maximum age. onCreate passes 0 while track info is showing or pending and one day
     * otherwise. Replies come back through the broadcasts PlaylistManagerReceiver listens for.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.action.LOAD", null, this, Audio233846_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233846_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Turns a fetched result into the dialog fields. A null result or the TrackResult.empty()
     * instance, matched by identity, gives the bare item title and no trackInfoShoutcast text.
     */
    private void fillTrackInfo(AudioItem item, TrackResult trackInfo) {
        if (trackInfo == null || trackInfo == TrackResult.empty()) {
            trackInfoTitle = item.title;
            String shoutcast = "";
            trackInfoShoutcast = shoutcast;
        } else {
            // Uses the platform line separator, so the dialog text breaks the same way the system
            // does.
            String newLine = System.getProperty("line.separator");
            String title = item.title;
            String description = trackInfo.getSongTitle();

            // getSongTitle must not return null. A title "Song" with description "Live" becomes
            // "Song", two line separators, then "Live".
            if ((description).length() > 0) title += (newLine + newLine + description);

            // The composed title replaces the bare one. With an empty song title it stays the
            // item's own title.
            trackInfoTitle = title;

            String shoutcast = "";

            // Five lines: online state, current and unique listeners, peak, maximum and bitrate; a
            // remote file has none.
            if (item.source.isLive()) shoutcast += ((trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            if (item.source.isLive()) shoutcast += (newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            if (item.source.isLive()) shoutcast += (newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            if (item.source.isLive()) shoutcast += (newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            if (item.source.isLive()) shoutcast += (newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate));

            // Stays empty for a non-live item, so onPrepareDialog hides that section.
            trackInfoShoutcast = shoutcast;
        }

        // Artist, album and year are a remote file's tags, empty for a stream, so onPrepareDialog
        // hides those sections then.
        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        // A null result gives empty strings. The empty() result falls through to whatever fields
        // that instance holds.
        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        trackInfoYear = trackInfo != null ? trackInfo.year : "";
        // The description always comes from the playlist item and never from the fetched result.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending task first, so cancelling the progress dialog no longer cancels a
     * finished fetch. The dialog work is posted to the handler, which was created with the
     * activity on the main thread, whatever thread the listener calls from. A failed fetch (null
     * result) only removes the progress dialog and toasts.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Clearing first means a cancel of the progress dialog that races with this post finds no
        // task to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(result == null ? new Audio233846TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed and not just dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) builds it afresh and runs onPrepareDialog again.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, result);
                    // New info always opens scrolled to the top; only a restored activity keeps an
                    // old offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the pending fetch without cancelling it. Afterwards the progress dialog's cancel
     * listener finds no task and leaves the dialog alone.
     */
    void stopTrackInfoLookup() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Puts the next track info display back at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the share text. Title "Song", artist "Band" and year "Y" give "Song (Band, Y)". With
     * only an album "LP" it gives "Song (LP)". A now-playing item adds its uri after a space.
     * Without a title the uri alone is used. A null item, or one with neither title nor uri, gives
     * an empty text.
     */
    private String titleFor(AudioItem item) {
        String title = "";

        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                title = t;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean show_artist = (artist != null && artist.length() > 0);
                boolean show_album = (album != null && album.length() > 0);
                boolean show_year = (year != null && year.length() > 0);

                // Each part is added only when present. Artist "Band" with year "Y" and no album
                // gives " (Band, Y)", so no empty slot or doubled comma appears.
                if (show_artist || show_album || show_year) {
                    title += " (";
                    if (show_artist) {
                        title += artist;
                        if (show_album) title += (", " + album);
                        if (show_year) title += (", " + year);
                    } else if (show_album) {
                        title += (album);
                        if (show_year) title += (", " + year);
                    } else if (show_year) {
                        title += (year);
                    }
                    title += ")";
                }

                // Items that show their url append it after the text: "Song" with uri "u" gives
                // "Song u".
                if (item.showsUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        // Empty text stays empty, so callers can see it and fall back to the app label.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Second step of setting a sound, after write settings. Type and position are stored first,
     * because the rationale dialog and onRequestPermissionsResult read them. If storage permission
     * is already granted, it goes straight to setAsSound, translating the request code into the
     * matching RingtoneManager type.
     */
    private void requestSoundPermission(int type, int position) {
        pendingPermRequest = type;
        pendingPermRequestSub = position;

        // Writing the sound file needs external storage permission.
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only asks again on OK; the request code comes from
            // pendingPermRequest, which was set above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio233846.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermRequestSub = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermRequestSub = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cListener);

            } else {
                // The request code is the request type, so onRequestPermissionsResult's switch on
                // 1, 2 and 3 can resume the right sound.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already granted.
            switch (pendingPermRequest) {
                // Request codes are not RingtoneManager types (alarm is 3 here, TYPE_ALARM is 4),
                // so each case names its type.
                case EXTERNAL_RINGTONE_PERMISSIONS_REQUEST:
                    setAsSound(pendingPermRequestSub, RingtoneManager.TYPE_RINGTONE);
                    break;

                case EXTERNAL_NOTIFICATION_PERMISSIONS_REQUEST:
                    setAsSound(pendingPermRequestSub, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case EXTERNAL_ALARM_PERMISSIONS_REQUEST:
                    setAsSound(pendingPermRequestSub, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request has completed, so nothing is left pending.
            pendingPermRequest = -1;
            pendingPermRequestSub = -1;
        }
    }

    /**
     * SEQUENTIAL and unknown modes draw the shuffle icon in the inactive tint. SHUFFLE only
     * recolours it with the accent and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a mode to both this activity's list and the service's list, redraws the indicator,
     * persists the choice and toasts a non-empty message. A null or empty message stays silent,
     * which is how the options-menu radio items call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when it does not already have this list's
                // order. When both fields hold the same Playlist object, the single shuffle above
                // is enough, and a second one would change the order again.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The stored preference wins, with SEQUENTIAL as its default. valueOf never returns null and
     * throws on an unknown stored name, so the fallbacks below run only if preferences is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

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
     * OFF and unknown modes show the plain icon in the inactive tint. ONE_TRACK swaps to the
     * repeat-one icon and ALL_TRACKS keeps the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second filter is the one left on the view.
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this list, redraws, persists under REPEAT_MODE and
     * toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Like getShuffleMode: the preference, defaulting to OFF, wins, and valueOf throws on an
     * unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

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
     * OK and Cancel share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * The pause button shows only when the service is playing and the service's playlist is this
     * activity's playlist. Playing another activity's list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showing = (playing && isPlaybackActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null never counts as new, so a live item with a null uri skips fetching and shows empty
     * metadata.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound on API 23 and later. It explains the need, then opens the
     * system write-settings screen for this package. The screen's result reaches onActivityResult
     * with code 50, which resumes the request only if the permission is now granted.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermRequest = type;
        pendingPermRequestSub = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                        // The pending type and position are kept across the settings screen,
                        // because onActivityResult needs them to continue.
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermRequestSub = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermRequestSub = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cListener);
    }

    /**
     * Null or empty messages are ignored. The shared Toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Below API 23 the write-settings permission needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= 23) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /**
     * -1 means no swatch colour: the accent comes from the text colour of the toolbar theme, if
     * the theme attribute resolves. The inactive tint is then derived as the theme's secondary
     * text colour relative to the accent. Every control lookup is null-checked, so missing views
     * are skipped.
     */
    private void applyTheme(int rgb_colour) {
        if (rgb_colour == -1) {
            int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRef));
            }
        } else {
            accentColor = rgb_colour;
        }

        iconTintColor = accentColor;

        int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRef), accentColor);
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

        // Shuffle and Repeat indicators
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not live, and
     * telephony present for ringtones. The first failure toasts and stops. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and does the work off
     * this activity.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static with an explicit activity so CacheSyncTask can call it for any activity instance. A
     * cached entry counts as available only when the service exists, the uri is non-empty and the
     * file the cache maps it to exists.
     */
    private static boolean isCachedFileAvailable(Audio233846 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getValue(uri)).exists();
    }

    /**
     * Caches the view on first use; a missing view is silently skipped.
     */
    private void setTotalTimeText(String txt) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(txt);
    }

    /**
     * Marks index as current, then reads the item at the same index from the adapter. Without an
     * adapter item or a service it does nothing more. Otherwise the service takes this playlist
     * and gets a play intent carrying the index.
     */
    private void startPlayback(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes refreshSeekBar write the service's now-playing
            // text again.
            trackTitleView = null;

            // The same play intent is used to bind when no binding exists yet. Otherwise the
            // controls are refreshed straight away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String txt) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(txt);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText, so the Stopped handling and the saved instance state see
     * what is on screen.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Builds an expander-backed playlist with the persisted modes and hands it to the manager
     * through its static slot. It then asks the manager to expand it from the four resource arrays
     * and save the result. The refresh action spins until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast collapses it.
     */
    private void expandPlaylist() {
        // Expand playlist, then save it
        Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233846_PlaylistManager.class);

        // Set up expander playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.storageKey = "Audio233846/playlist_715704_674155_233846";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();

        Playlist p = expander.build();
        Audio233846_PlaylistManager.setPlaylist(p);

        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233846_track_files);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233846_track_titles);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233846_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233846_track_types);

        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233846_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        expandRefreshAction();
    }

    /**
     * Negative positions are ignored; any other position starts playback there.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            startPlayback(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id holds the playlist position, which
     * onContextItemSelected reads back. Track info is offered only for a real item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isTelephonyAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The saved
     * first-visible position is restored every time. A pending refresh starts track 0 only when
     * the service is stopped, or paused on a different playlist, so a paused track of this same
     * list is not restarted.
     */
    private void bindAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int layoutRes = R.layout.audio_list_row_audio233846;
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutRes);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int firstVisiblePosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(firstVisiblePosition);
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    startPlayback(0);

                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row for bindAdapter. -1, meaning no row is fully visible, is
     * stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) firstVisiblePosition = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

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
     * True only when the service exists and plays the same playlist as this activity. The buttons,
     * seek bar and service broadcasts all hinge on it.
     */
    private boolean isPlaybackActive() {
        boolean playlists_match = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playlists_match;
    }

    /**
     * Counts as available when no TelephonyManager is returned; only PHONE_TYPE_NONE rules
     * telephony out.
     */
    private boolean isTelephonyAvailable() {
        boolean available = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) available = false;
        }

        return available;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233846_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * With no menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a later menu creation does not start the progress.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable() {
        return sMivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The seek bar is looked up again on every call. When the service is not playing this
     * playlist, the bar is disabled and the method returns, leaving the listener and play/pause
     * buttons as they were. Otherwise it sets max, position, times and title from the service and
     * restarts the progress loop if playing.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
                return;
            }

            if (audioService.hasTrack()) {
                // Max is the duration, so progress values and seekTo positions share the service's
                // units.
                seekBar.setMax(audioService.getDuration());

                // The title is written only when no view is cached. startPlayback and onStop clear
                // the cache to force a rewrite.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only user drags seek the service, and only while this list is active.
                    // Programmatic setProgress calls also fire this listener, but fromTouch is
                    // false for them.
                    if (fromTouch) {
                        if (audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // Buttons follow the service's playing flag, checked together with isPlaybackActive.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager's static slot before sending SAVE, so the service finds it
     * there when it handles the intent.
     */
    private void savePlaylistState() {
        Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.action.SAVE", null, this, Audio233846_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233846_playlist.json");

        Audio233846_PlaylistManager.setPlaylist(playlist);

        startService(serviceIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // A service list that already matches this activity's list needs no index mapping.
                // A list that is not the same playlist at all is left alone, and the service keeps
                // it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points, in the new list, at the
                    // item being played. Otherwise the item is looked up by identity, then by uri.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list carries the service's playback state, so the rows still show what
                // is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // From here the service plays the new list object, with its trackIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Stops the blink and forces the time visible, so it never stays hidden on a blink phase. It
     * does nothing before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles playlist manager broadcasts: LOADED and EXPANDED replace the playlist, NOT_LOADED
     * triggers expansion, and ERROR collapses the refresh progress on an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old list. It is true when the service has no list.
                boolean sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The persisted modes are read before the swap and applied to the new list,
                // because a loaded list may carry other modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio233846_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter binds, so bindAdapter's same-list
                    // check sees the synced state.
                    syncServicePlaylist(playlist);

                    bindAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved straight back.
                    savePlaylistState();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // The controls are redrawn for the new list, and the time starts blinking if
                    // the service is paused on it.
                    refreshSeekBar();

                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list means building one, which ends in PLAYLIST_EXPANDED or an
                // ERROR broadcast.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, but nothing is saved here, because the expand request
                // already asked the manager to save.
                boolean sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio233846_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Runs even when no playlist was returned, so the spinner never stays up after
                // expansion finishes.
                collapseRefreshAction();
            } else if ("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.ERROR".equals(action)) {
                String typeName = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");

                if (typeName != null) {
                    // valueOf throws on a name that is not a PlaylistStatus.
                    PlaylistStatus errorType = PlaylistStatus.valueOf(typeName);

                    switch (errorType) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;

                        default:
                            break;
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

            if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist, so another
     * list's playback leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaybackActive()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);

                    // The state extra must be a valid PlaybackState name; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Playing:
                            // refreshSeekBar sets the max and starts the progress loop again for
                            // the new playing phase.
                            refreshSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            // The current time blinks for as long as playback stays paused.
                            if (blinkTask != null) blinkTask.start();

                            break;

                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // A stopped player blanks the title unless it already shows the
                            // no_track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                            // The pause button shows as soon as a track is being prepared.
                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // Row states depend on the playback state, so every row is redrawn.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. While stopped, any text is blanked if the
                    // title shows something other than no_track, matching the Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        String defaultText = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(defaultText))
                            nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    String statusMessage = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");

                    // Errors show in the title line; a missing message leaves the title unchanged.
                    if (statusMessage != null) setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background and reports whether any
     * changed. The activity field must be set before execute. With a service, it clears missing
     * cached files, starts queued auto-downloads, resets PLAYING or STREAMING entries of other
     * tracks to STOPPED, and marks the current track as STREAMING, PLAYING or PAUSED. Without a
     * service only the missing-file check runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233846 activity;

        @Override
        protected final Object doInBackground(Object[] prms) {
            boolean needsRefresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, available below is always false, so every cached entry is
                // marked false.
                boolean cleanup = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    AudioItem currentItem = null;
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, items are compared against
                        // AudioItem.empty() instead of a real current item.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each item, so a cancel(true) from onStop ends the walk early.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean isPlaying = item.isSameTrack(currentItem);

                            // If cache contains an item...
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean available = cleanup && Audio233846.isCachedFileAvailable(activity, uri);

                                    if (available == false) {
                                        // If audio file is no longer available on device, mark for removal
                                        activity.audioCacheService.putBoolean(uri, false);
                                        needsRefresh = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isPlaying) {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }

                            if (samePlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            // If cache contains an item...
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // If it is a transient item...
                                if (cacheItem.cached) {
                                    boolean available = cleanup && Audio233846.isCachedFileAvailable(activity, uri);

                                    if (available == false) {
                                        // If audio file is no longer available on device, mark for removal
                                        activity.audioCacheService.putBoolean(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // Boxed because the task is raw and passes its result as Object.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean needsRefresh = ((Boolean) obj).booleanValue();

            // Redraws the rows only if something changed and the task was not cancelled.
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The item id is the playlist position and the group id is the action, as laid out by
     * onCreateTrackContextMenu. An id of -1 and unknown groups go to the superclass. Sound actions
     * check write settings first and storage permission second. Track info hands off to the
     * progress dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        boolean handled = true;

        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        // Settings are checked first. The storage request runs only when they are
                        // already writable, otherwise after the settings screen returns.
                        if (canWriteSettings()) {
                            requestSoundPermission(EXTERNAL_RINGTONE_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(EXTERNAL_RINGTONE_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;

                case 2:
                    // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(EXTERNAL_NOTIFICATION_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(EXTERNAL_NOTIFICATION_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;

                case 3:
                    // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(EXTERNAL_ALARM_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(EXTERNAL_ALARM_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // An empty titleFor result falls back to the app label.
                                String message = titleFor(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            trackItem.source.isLive();

                            // onPrepareDialog for the progress dialog reads pendingItem to start
                            // the fetch, so it must be set before showDialog.
                            pendingItem = trackItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11:
                    // Play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            // Only downloadable, non-live tracks are fetched. Without a bound
                            // cache service the same request goes out as an intent with AUTOPLAY
                            // true.
                            if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(trackItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(trackItem.uri, false, false);
                                } else {
                                    // Same fallback as Play, but with AUTOPLAY false.
                                    Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                    startPlayback(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    startPlayback(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Go to beginning
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        // For the track now playing, the service seeks to 0 and its stored
                        // position is reset. Any other track only has its stored position reset in
                        // the cache.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            // Deletes through the bound service, or through a DELETE intent when
                            // it is unbound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(trackItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    /**
     * Inflates the player controls, wires the buttons, restores dialog and title state, then picks
     * the playlist source. If the manager is not busy, an expandable list is loaded and anything
     * else is built from resources and bound at once. If the manager is already loading, this
     * waits for its broadcasts and shows progress if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233846_activity_title);

        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);
            // inflate() returns the inflated view; on null the stub is hidden.
            if (playerControls.inflate() == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        // Shuffle and Repeat indicators
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) indicator.setOnClickListener(this);
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) indicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            Bundle b = savedInstanceState;

            showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            // Restore keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = b.getString("LastBad7Html");
            pendingItem = (AudioItem) b.getParcelable("GettingTrackInfo");

            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            // Puts the saved title back on screen immediately.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity never inherits a pending start.
        refreshPending = false;

        boolean expanding = Audio233846_PlaylistManager.isLoading(this);

        if (expanding == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233846_track_types, R.array.Audio233846_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while track info is showing or pending, and one day
                // otherwise.
                requestPlaylistLoad(showingTrackInfo || pendingItem != null ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Set up expander playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.storageKey = "Audio233846/playlist_715704_674155_233846";

                expander = expander.withResources(this,
                        R.array.Audio233846_track_files,
                        R.array.Audio233846_track_titles,
                        R.array.Audio233846_track_descriptions,
                        R.array.Audio233846_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();

                bindAdapter();
            }
        } else {
            // On a recreation the restored flags already hold, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233846_track_types, R.array.Audio233846_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio233846_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyTheme(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if it is now granted and a request is pending, the
        // storage step follows. Otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermRequestSub != -1)
                    requestSoundPermission(pendingPermRequest, pendingPermRequestSub);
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
     * Play always hands this playlist to the service and plays its current index, or 0 without a
     * list. Previous and next go through the service when it plays this list, and otherwise only
     * move this list's current index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null)
                        intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    else
                        intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", 0);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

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
     * Request codes 1, 2 and 3 are the sound types and the position comes from
     * pendingPermRequestSub. The pending pair is cleared afterwards whatever the outcome,
     * including codes this activity does not own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermRequestSub, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case EXTERNAL_NOTIFICATION_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermRequestSub, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case EXTERNAL_ALARM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermRequestSub, RingtoneManager.TYPE_ALARM);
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
     * Share is pinned as an icon or removed. The refresh item is kept only when the playlist is
     * expandable, and a progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                expandRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat radio entries from the persisted modes each time the menu
     * opens.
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
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;

                switch (repeatMode) {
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
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping no_track, plus the
                // uri for items that show it. Without a service track it comes from this list's
                // current item through titleFor, and as a last resort from the app label.
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null) {
                        if (item2.showsUrl()) {
                            if (message.length() > 0) message += " ";
                            message += item2.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem curTrack = playlist.getCurrentItem();
                        message = titleFor(curTrack);
                    }
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the superclass is asked as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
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

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position every time the activity leaves the foreground.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the track info dialog it fills each section and hides artist,
     * album, year, trackInfoShoutcast and description when empty. For the progress dialog it
     * starts the metadata fetch for pendingItem, so each show starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the description has been
                            // laid out; before layout the view has no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_PROGRESS) {
            AudioItem item = pendingItem;

            if (item != null) {
                boolean isLive = item.source.isLive();

                // Retrieve metadata
                if (isLive) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio233846TrackLoadCallback(this, item));

                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;

                    AssetLoadListener listener = new AssetLoadListener(this, item);

                    // Assets are read through a file descriptor. Other non-live items go through
                    // StreamInfoTask with AssetLoadListener as its callback.
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(new Audio233846TrackInfoCallback(this, item));

                        pendingTask = task;
                        try {
                            AssetFileDescriptor fileDescriptor = null;

                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A folder "audio" with uri "a.mp3" opens "audio/a.mp3"; with no
                            // folder the uri is used as is.
                            if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;

                            fileDescriptor = getAssets().openFd(uri);

                            task.execute(new AssetFileDescriptor[]{fileDescriptor});

                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio233846ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item means nothing to fetch, so the progress dialog is removed on the
                // next handler turn.
                if (handler != null) handler.post(new NoItemRunnable(this));
            }

        }
    }

    /**
     * The track info view is inflated once and kept for onPrepareDialog and onSaveInstanceState.
     * OK and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the fetch
     * only while one is pending; after a result arrives pendingTask is null and the cancel does
     * nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setCancelable(true).setView(trackInfoView)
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

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Cancels a fetch still running and drops the service reference, so late callbacks find no
     * pending task.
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

        if (blinkTask != null) blinkTask.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * An expandable playlist is refreshed on return: an EXPANDED status expands again and SAVED
     * reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio233846_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the dialog is showing;
     * otherwise the stored field value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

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

    /**
     * Binds to the playback service with a START intent unless a binding exists or is under way,
     * and registers the three receivers. Each receiver field is null only after onStop, so a start
     * never registers twice. refreshSeekBar at the end disables the bar until the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        Intent intent;

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233846.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache sync,
     * unbinds, and unregisters the receivers. Nulling the receivers lets onStart register them
     * again. Clearing trackTitleView and seekBar forces fresh lookups and a title rewrite on the
     * next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio233846_PlaylistManager.isSaving(this) == false)
                savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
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

        collapseRefreshAction();
    }

    /**
     * A swatch colour of -1 leaves the controls background as it is. The toolbar colour, or -1,
     * then feeds applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb_colour, int toolbar_colour) {
        if (rgb_colour != -1) {
            toolbarColor = rgb_colour;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }

        applyTheme(toolbar_colour);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Receives the metadata of a live stream and shows it.
    static final class TrackLoadListener implements TrackInfoTask.Listener {
        private final Audio233846 activity;
        private final AudioItem item;

        TrackLoadListener(Audio233846 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Passes the result straight to showTrackInfo, which treats a null result as a failed
         * fetch.
         */
        @Override
        public void onTrackInfo(TrackResult result) {
            activity.showTrackInfo(item, result);
        }
    }

    // Receives the metadata of an asset or remote file and shows it.
    static final class AssetLoadListener implements TrackInfoTask.Listener {
        private final Audio233846 activity;
        private final AudioItem item;

        AssetLoadListener(Audio233846 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Same handling as for live streams; showTrackInfo tells the item kinds apart only through
         * the item itself.
         */
        @Override
        public void onTrackInfo(TrackResult result) {
            activity.showTrackInfo(item, result);
        }
    }

    /**
     * Shows the track info dialog with empty metadata, that is, the item's own title and
     * description.
     */
    static final class AssetFailureRunnable implements Runnable {
        private final Audio233846 activity;
        private final AudioItem item;

        AssetFailureRunnable(Audio233846 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, TrackResult.empty());
        }
    }

    /**
     * Closes the progress dialog when it was shown with no item to fetch.
     */
    static final class NoItemRunnable implements Runnable {
        private final Audio233846 activity;

        NoItemRunnable(Audio233846 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_PROGRESS);
        }
    }

    /**
     * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Permission request codes, also kept in pendingPermRequest. They are not RingtoneManager
     * types: alarm is 3 here while TYPE_ALARM is 4, so the switches translate.
     */
    private static final int EXTERNAL_RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int EXTERNAL_NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int EXTERNAL_ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the write-settings screen. It differs from the permission codes, so
     * onActivityResult can recognise it.
     */
    private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;
}
