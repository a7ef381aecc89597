/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives playback through a
 * bound AudioService. It mirrors the service's broadcasts into the seek bar, title, time labels
 * and play/pause buttons. The playlist is built straight from resource arrays, or, when it is
 * expandable, comes from Audio233792_PlaylistManager, which loads, expands and saves it and
 * reports back by broadcast; each arrival is reconciled with the list the service already holds.
 * Row context menus offer track info, ringtone, notification and alarm sounds and sharing, and the
 * selection handler also serves cache, playback and delete actions by group id. onStart binds the
 * service and registers the receivers and onStop saves the playlist, unbinds and unregisters, so
 * the two must stay paired; shuffle and repeat modes live in shared preferences and are pushed to
 * both the local and the service playlist.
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
 * The adapter reports row taps to onTrackClick and context-menu creation to
 * onCreateTrackContextMenu, and the control buttons wired in onCreate send their clicks to
 * onClick.
 */
public class Audio233792 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private MenuItem refreshMenuItem;

    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * then replays it, and showRefreshAction or hideRefreshAction clear it. It is saved with the
     * instance state so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true whenever the
     * playlist turns out to be expandable and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that Audio233792_PlaylistManager must load
     * or expand; it enables the reload in onRestart and the save to file in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service connects or refreshList runs, and whichever path
     * does it resets the flag; onCreate clears it on every creation.
     */
    private boolean pendingStartRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved with
     * the instance state and compared with the no_track string before a stopped player blanks the
     * title.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy;
     * callers check it for null, directly or through isPlayingPlaylist, because it stays unset
     * until the bind completes.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;

    private TextView timeTotalView;

    private static boolean firstLaunch = true;

    /**
     * One static instance shared by every Audio233792 activity and queried by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cancelled and cleared in onStop, so it cannot keep changing cache entries after the screen
     * stops.
     */
    private CacheStateTask cacheStateTask;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private Playlist playlist;
    /**
     * Set only while the cache service connection is up; the context-menu cache actions fall back
     * to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;

    private CacheConnectionHandle pendingCacheTask;
    /**
     * These four flags gate both the entries added in onCreateTrackContextMenu and the handling in
     * onContextItemSelected, so a disabled action does nothing even if its menu group id arrives.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the toolbar share item is pinned or removed in onCreateOptionsMenu.
     */
    private boolean shareMenuVisible = true;
    private boolean cacheBound;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showFeedback, so rapid mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toastMessage = null;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested
     * blocks a second bindService while the first connection is still pending. onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    /**
     * Flips on each blinker tick, alternating the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built it, the main thread; dialog
     * and toast work coming from the track-info callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Action code 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission, with the
     * track index in pendingPermRequestSub; -1 in both means nothing is pending. The pair carries
     * the request across the system settings screen and the permission prompt.
     */
    private int pendingPermRequest = -1;
    private int pendingPermRequestSub = -1;
    private int toolbarColor;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, read from its ScrollView on save and reapplied after the
     * next prepare.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the sections of the track-info dialog, filled by setTrackInfo and carried
     * through saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; it must be set before showDialog(3) because
     * onPrepareDialog reads it to choose a loader, and it is saved so a recreated activity still
     * knows about it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URL whose info query failed, which hasNewHtml compares against; volatile so a write
     * made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show track info; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Passed to AppLabel.get to build share text when no track gives a description.
     */
    int fallbackTitleRes = -1;

    /**
     * Posted to the handler after a fetch fails; it removes progress dialog 3 and toasts the
     * failure message followed by the item's URI.
     */
    class TrackInfoFailure implements Runnable {
        AudioItem item;
        Audio233792 activity;
        public TrackInfoFailure(Audio233792 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // removeDialog drops the managed dialog rather than just hiding it, so it is not
            // restored with saved state.
            activity.removeDialog(3);
            String text = activity.getString(R.string.metadata_failed_to_get_info);
            text = text + "\n" + item.uri + "\n";
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio233792_activity_title);
    }

    /**
     * Same as TrackInfoFailure but without a URI, for when dialog 3 is prepared with no pending
     * item.
     */
    class MissingTrackRunnable implements Runnable {
        Audio233792 activity;
        public MissingTrackRunnable(Audio233792 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            String text = activity.getString(R.string.metadata_failed_to_get_info);
            text = text + "\n";
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives results from StreamInfoTask for remote files that are not live; it clears the task,
     * then shows the info, or records the failed URL and posts the failure toast.
     */
    class AssetLoadListener implements TrackInfoTask.Listener {
        AudioItem item;
        Audio233792 activity;
        public AssetLoadListener(Audio233792 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackResult trackInfo) {
            // showTrackInfo clears the same fields again and posts the dialog swap to the handler.
            activity.trackInfoTask = null;
            activity.showTrackInfo(item, trackInfo);
        }

        public void onTrackLoadFailure(String url, String errorMessage) {
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            if (handler != null) {
                // Remember the URL we tried, so we won't retry bad URL
                activity.lastBadHtml = url;
                // Posting moves the dialog removal and toast onto the handler's thread. The
                // recorded URL is consulted only on the live-stream path of onPrepareDialog, so
                // for a file it does not block a later retry.
                handler.post(new TrackInfoFailure(activity, item));
            }
        }
    }

    /**
     * Listener for live-stream queries made through MetadataFetchTask. A failure records the URL, so
     * the next request for the same stream skips the network and shows empty info.
     */
    class TrackLoadListener implements TrackInfoTask.Listener {
        AudioItem item;
        Audio233792 activity;
        public TrackLoadListener(Audio233792 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackResult trackInfo) {
            activity.trackInfoTask = null;
            activity.showTrackInfo(item, trackInfo);
        }

        public void onTrackLoadFailure(String url, String errorMessage) {
            activity.trackInfoTask = null;
            // Clearing the pending item keeps onSaveInstanceState from saving it, so a recreated
            // activity does not carry the failed request forward.
            activity.pendingTrackInfoItem = null;
            if (handler != null) {
                // Remember the URL we tried, so we won't retry bad URL
                activity.lastBadHtml = url;
                handler.post(new TrackInfoFailure(activity, item));
            }
        }
    }

    /**
     * Reconciles the service's playlist with this screen's one as soon as the bind completes, then
     * redraws the seek bar and mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder must be a ServiceBinder from the same process, since the service object
            // is read straight from its reference.
            Audio233792.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio233792.this.serviceBound = true;
            Audio233792.this.updateSeekBar();

            // A paused player stops the blinking current-time label here, matching the Paused case
            // in AudioServiceReceiver.
            if (Audio233792.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio233792.this.blinker != null) {
                    Audio233792.this.blinker.stop();
                }
            }

            if (Audio233792.this.playlist != null && Audio233792.this.audioService != null) {
                Playlist currentServicePlaylist = Audio233792.this.audioService.getPlaylist();
                // A non-empty service list that isSamePlaylist accepts replaces ours, so screen
                // and service share one object; an empty or missing service list is replaced by
                // ours instead. A non-empty but different list is left alone, so another
                // playlist's playback keeps running.
                if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
                    if (Audio233792.this.playlist.isSamePlaylist(currentServicePlaylist)) {
                        Audio233792.this.playlist = currentServicePlaylist;
                        Audio233792.this.audioService.trackIndex = 0;
                        // Both hand-over branches reset the service's trackIndex to 0 and switch
                        // auto-play off.
                        Audio233792.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio233792.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                } else {
                    Audio233792.this.audioService.setPlaylist(Audio233792.this.playlist);
                    Audio233792.this.audioService.trackIndex = 0;
                    Audio233792.this.audioService.setAutoPlay(false);
                }
                // Playback was waiting for the service; track 0 starts now and the flag is
                // consumed.
                if (Audio233792.this.pendingStartRefresh) {
                    Audio233792.this.playTrackAt(0);
                    Audio233792.this.pendingStartRefresh = false;
                }
            }
            // The indicators are redrawn last because getShuffleMode and getRepeatMode can fall
            // back to the service once it is set.
            Audio233792.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio233792.this.serviceBound = false;
        }
    };

    /**
     * Stores the cache service on connect and asks it to load the cache file; a disconnect clears
     * the bound flag and the pending task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio233792.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio233792.this.cacheBound = true;
            Audio233792.this.cacheService.requestCache("Audio233792_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio233792.this.cacheBound = false;
            Audio233792.this.pendingCacheTask = null;
        }
    };

    /**
     * Each tick toggles the current-time label; nothing happens while the label has not been
     * looked up yet.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio233792.this.timeCurrentView != null) {
                if (Audio233792.this.blinkVisible) {
                    Audio233792.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio233792.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio233792.this.blinkVisible = !Audio233792.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and current-time label, then reposts itself
     * 1000 ms later for as long as the service reports playing, so the updates stop by themselves
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio233792.this.audioService != null) {
                if (Audio233792.this.seekBar != null) {
                    int position = Audio233792.this.audioService.getPosition();
                    // A position of -1 means none is known, so the label shows 0:00.
                    if (position != -1) {
                        Audio233792.this.seekBar.setProgress(position);
                        Audio233792.this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        Audio233792.this.seekBar.setProgress(position);
                        Audio233792.this.setTimeCurrent("0:00");
                    }
                    if (Audio233792.this.audioService.isPlaying()) {
                        Audio233792.this.seekBar.postDelayed(Audio233792.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Group ids select the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, matching what onContextItemSelected decodes. An
     * invalid position adds no entries at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            // Add track info option
            AudioItem track = playlist.getItem(pos);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the row resolves to an item; otherwise a generic
                // header is shown.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs a cell radio; notification and alarm sounds do not.
            if (Audio233792.this.ringtoneEnabled && Audio233792.this.hasCellRadio()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (Audio233792.this.notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (Audio233792.this.alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (Audio233792.this.shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is gone, are
        // ignored.
        if (pos >= 0) {
            playTrackAt(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the action and track first, so the permission callback knows what to finish. With
     * the storage permission already granted the action runs at once and the pending pair is
     * cleared; otherwise a rationale dialog or the system prompt follows and
     * onRequestPermissionsResult completes it.
     */
    private void ensureStoragePermission(final int requestType, final int trackIndex) {
        pendingPermRequest = requestType;
        pendingPermRequestSub = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int sel) {
                                switch (sel) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the action type itself, 1 to 3,
                                        // which picks the case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio233792.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio233792.this.pendingPermRequest);
                                        break;
                                    default:
                                    // showConfirmDialog hands this same listener to both buttons,
                                    // so Cancel arrives here and drops the pending action.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio233792.this.pendingPermRequest = -1;
                                        Audio233792.this.pendingPermRequestSub = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio233792.this.pendingPermRequest = -1;
                                Audio233792.this.pendingPermRequestSub = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Maps action 1 to ringtone, 2 to notification and 3 to alarm; any other code only
            // clears the pending pair.
            switch (requestType) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermRequestSub = -1;
        }
    }

    /**
     * Builds the share text. For example, title "Song" with album "A" and year "1999" gives "Song
     * (A, 1999)". Remote items then add a space and their URL. Without a title, the URL is used,
     * or "" when there is no URL. A non-empty result goes through the listening_to format; a
     * null item gives "".
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            // A blank title is replaced by the URL and then skips both the tag suffix and the URL
            // suffix, so the URL appears only once.
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Tags keep the order album, artist, year, joined by ", "; for example title
                // "Song" with artist "B" and year "2001" but no album gives "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " ";
                    title += "(";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            description = title;
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";

    }

    /**
     * Only the shared TrackResult.empty() instance counts as empty, because the comparison is by
     * identity. A song title goes under the item title after two line separators. For example,
     * "Radio" with "Song" gives "Radio", a blank line, then "Song". Artist, album and year are a
     * remote file's tags; a stream has none, so those sections stay hidden in dialog 2.
     */
    private void setTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Only live sources get the five-line status block: online or offline, current and
            // unique listeners, peak, maximum, then bitrate; every other item gets "".
            trackInfoShoutcast = !item.source.isLive() ? "" : new StringBuilder()
                    .append(result.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year come from any non-null result, the shared empty one included; a
        // null result gives "".
        trackInfoArtist = result != null ? result.artist : "";
        trackInfoAlbum = result != null ? result.album : "";
        trackInfoYear = result != null ? result.year : "";
        // The description is always the item's own, whatever the result holds.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once. The dialog swap is posted to the handler, so it
     * runs on the handler's thread. Dialog 3 is removed before dialog 2 is shown, so the progress
     * dialog never stays behind the info dialog. A failed fetch (null result) only removes dialog 3
     * and shows a toast.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(result == null ? new Audio233792TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    Audio233792.this.removeDialog(3);
                    Audio233792.this.setTrackInfo(item, result);
                    // A fresh result opens the dialog scrolled to the top.
                    Audio233792.this.trackInfoScrollY = 0;
                    Audio233792.this.showingTrackInfo = true;
                    Audio233792.this.showDialog(2);
                    Audio233792.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the path the cache
     * stores for that URL exists on disk.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getValue(url)).exists();
    }

    /**
     * The item id carries the track position and the group id selects the action, matching the ids
     * that onCreateTrackContextMenu adds. An id of -1 and unknown groups go to super. Every known group
     * reports the item as handled, even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm share one chain: write-settings access
                    // first (requestWriteSettingsFor, then onActivityResult), then the storage
                    // permission, then setAsRingtoneOrSound.
                    if (Audio233792.this.ringtoneEnabled) {
                        if (Audio233792.this.canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsFor(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (Audio233792.this.notificationEnabled) {
                        if (Audio233792.this.canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsFor(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (Audio233792.this.alarmEnabled) {
                        if (Audio233792.this.canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsFor(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (Audio233792.this.shareEnabled) {
                        // Shares the selected row rather than the playing track; describeTrack
                        // returns "" only for an item with neither title nor URL, which then falls
                        // back to the app label text.
                        Intent shareIntent;
                        if (Audio233792.this.playlist != null) {
                            AudioItem item2 = Audio233792.this.playlist.getItem(trackIndex);
                            if (item2 != null) {
                                String description = Audio233792.this.describeTrack(item2);
                                if (description.length() == 0) {
                                    description = Audio233792.this.getString(R.string.listening_to, AppLabel.get(Audio233792.this, Audio233792.this.fallbackTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(Audio233792.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(Audio233792.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            Audio233792.this.startActivity(shareIntent);
                        }
                    }
                    break;
                // The item is parked in pendingTrackInfoItem before showDialog(3), because
                // onPrepareDialog reads it to choose and start the fetch.
                case 6:
                    if (Audio233792.this.playlist != null) {
                        AudioItem audioItem = Audio233792.this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            Audio233792.this.showDialog(3);
                        }
                    }
                    break;
                // Cases 11 and 12 queue a download of a downloadable, non-live item and differ
                // only in the last downloadAudio argument and the AUTOPLAY extra, true for 11 and
                // false for 12. Without a bound cache service the request goes to
                // AudioCacheService as a DOWNLOAD intent instead.
                case 11:
                    if (Audio233792.this.playlist != null) {
                        AudioItem audioItem = Audio233792.this.playlist.getItem(trackIndex);
                        // Caching is not supported for live streams
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (Audio233792.this.cacheService != null) {
                                Audio233792.this.cacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, Audio233792.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (Audio233792.this.playlist != null) {
                        AudioItem audioItem = Audio233792.this.playlist.getItem(trackIndex);
                        // Caching is not supported for live streams
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (Audio233792.this.cacheService != null) {
                                Audio233792.this.cacheService.downloadAudio(audioItem.uri, false, false);
                                // This break leaves the switch, so the intent fallback below runs
                                // only when no cache service is bound.
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, Audio233792.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:
                    if (Audio233792.this.playlist != null && Audio233792.this.cacheService != null) {
                        AudioItem audioItem = Audio233792.this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            Audio233792.this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (16 and 17) act only when the service plays this list and the row
                // is its current track, so choosing them on another row changes nothing.
                case 16:
                    if (Audio233792.this.audioService != null && Audio233792.this.playlist != null) {
                        boolean isPlaylistItem = Audio233792.this.playlist.isSamePlaylist(Audio233792.this.audioService.getPlaylist())
                                && Audio233792.this.playlist.isCurrentIndex(trackIndex);
                        if (isPlaylistItem) {
                            Audio233792.this.audioService.trackIndex = 0;
                            Audio233792.this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(Audio233792.this.audioService.getPauseAction(), null, Audio233792.this, Audio233792.this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (Audio233792.this.audioService != null && Audio233792.this.playlist != null) {
                        boolean isPlaylistItem = Audio233792.this.playlist.isSamePlaylist(Audio233792.this.audioService.getPlaylist())
                                && Audio233792.this.playlist.isCurrentIndex(trackIndex);
                        if (isPlaylistItem) {
                            Audio233792.this.audioService.trackIndex = 0;
                            Audio233792.this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(Audio233792.this.audioService.getStopAction(), null, Audio233792.this, Audio233792.this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // With this row playing, the service seeks to 0; with a cache service, 0 is also
                // stored under the row's URI, which is all that happens for a row that is not
                // playing. The adapter redraws whenever either step ran.
                case 18: {
                    if (Audio233792.this.audioService != null && Audio233792.this.playlist != null) {
                        boolean isPlaylistItem = Audio233792.this.playlist.isSamePlaylist(Audio233792.this.audioService.getPlaylist())
                                && Audio233792.this.playlist.isCurrentIndex(trackIndex);
                        boolean adapterNeedsRefresh;
                        if (isPlaylistItem) {
                            Audio233792.this.audioService.trackIndex = 0;
                            Audio233792.this.audioService.setAutoPlay(false);
                            Audio233792.this.audioService.seekTo(0);
                            if (Audio233792.this.cacheService != null) {
                                Audio233792.this.cacheService.putInt(Audio233792.this.playlist.getUri(trackIndex), 0);
                            }
                            adapterNeedsRefresh = true;
                        } else if (Audio233792.this.cacheService != null) {
                            Audio233792.this.cacheService.putInt(Audio233792.this.playlist.getUri(trackIndex), 0);
                            adapterNeedsRefresh = true;
                        } else {
                            adapterNeedsRefresh = false;
                        }
                        if (adapterNeedsRefresh) {
                            RecyclerView.Adapter adapter = Audio233792.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                    if (Audio233792.this.playlist != null) {
                        AudioItem audioItem = Audio233792.this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (Audio233792.this.cacheService != null) {
                                // The break after the direct call skips the DELETE intent, which
                                // serves only as the fallback for an unbound cache service.
                                Audio233792.this.cacheService.deleteAudio(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, Audio233792.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups return super's answer directly instead of reaching handled =
                // true.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio233792_activity_title);

        // If we have media controls, replace the view stub and add our click listeners
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated root's own id instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide stub if layout failed
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields so updatePlayPauseButtons can toggle them without searching
        // again; each click goes to onClick.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; a null here is not guarded.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isGettingTrackInfo;
        if (savedState != null) {
            // Restores the track-info state and flags written by onSaveInstanceState; the keys
            // must match there exactly, including "LastBad7Html".
            boolean wasShowingTrackInfo = showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A pending fetch or a showing dialog marks track info as active, which changes the
            // playlist load below.
            isGettingTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            isGettingTrackInfo = false;
        }
        pendingStartRefresh = false;

        // While the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built right here from the resource arrays.
        if (!Audio233792_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio233792.this, R.array.Audio233792_track_types, R.array.Audio233792_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean forceExpand = isGettingTrackInfo || showingTrackInfo;
                // The load accepts a file up to one day old (DateUtils.DAY_IN_MILLIS, 86,400,000
                // ms); a max age of 0 is sent instead when track info was active.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (forceExpand) {
                    maxAge = 0;
                }
                // We have a playlist filename, so try to load it.
                startPlaylistLoad(maxAge);
            } else {
                // We have a fixed list of items, so create it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This storage key and the shuffle and repeat modes match what expandPlaylist
                // gives the manager.
                builder.storageKey = "Audio233792/playlist_715704_674155_233792";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio233792_track_files, R.array.Audio233792_track_titles, R.array.Audio233792_track_descriptions, R.array.Audio233792_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already busy: a fresh start recomputes the expandable flags, a
            // restore keeps the saved ones, and an expansion in progress shows the refresh
            // progress. The result arrives later through PlaylistManagerReceiver.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio233792_track_types, R.array.Audio233792_track_files);
            }
            if (Audio233792_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, contentAdLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady calls this again with a
        // computed color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int toolbarLayoutColor) {
        // -1 means no swatch color, so the controls keep their background while the text and icon
        // colors are still reapplied.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarLayoutColor);
    }

    private void applyToolbarTheme(int rgb) {
        // With -1 the primary color comes from the toolbar theme's text color; if the theme
        // attribute is missing (resource id 0) the previous primary color stays.
        if (rgb == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = rgb;
        }

        // Always set the secondary color
        secondaryColor = primaryColor;

        // The secondary color is derived from the toolbar theme with the primary as input, and
        // stays equal to the primary when the theme is missing.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context overlayId = ThemeUtils.getThemedContext(this, resId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(overlayId, primaryColor);
        }

        // Update the primary color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Buttons and both time labels take the primary color; only the shuffle and repeat
        // indicators below take the secondary one.
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the secondary color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Load player-specific base-class menus
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned as an always-visible action with the share icon, or removed
        // from the menu.
        if (shareMenuVisible) {
            // Set the share menu item info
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
        // refreshMenuItem is kept only when the refresh action is needed, since showRefreshAction
        // and hideRefreshAction work through it.
        if (needRefreshAction) {
            // Get the refresh menu item info
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call is the base activity's own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the submenu entries that match the stored modes;
        // any mode other than SEQUENTIAL shows shuffle as on.
        MenuItem topItem = menu.findItem(R.id.shuffle_mode);
        if (topItem != null) {
            SubMenu menuShuffleMode = topItem.getSubMenu();
            if (menuShuffleMode != null) {
                // Initialize our mode selection
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = menuShuffleMode.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        topItem = menu.findItem(R.id.repeat_mode);
        if (topItem != null) {
            SubMenu menuRepeatMode = topItem.getSubMenu();
            if (menuRepeatMode != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;
                // A repeat mode outside the three known ones checks the off entry.
                switch (repeatMode) {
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
                MenuItem subItem = menuRepeatMode.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Create share intent and launch it
                Intent shareIntent;
                String description = "";
                // Prefers the service's now-playing text, ignoring it when it is empty or the
                // no_track placeholder, and appends the current item's URL when showsUrl allows.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.showsUrl()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += track.uri;
                        }
                    }
                } else {
                    // Without a loaded service track, the playlist's current row is described
                    // instead; a current index of -1 means no row is current.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        description = describeTrack(item2);
                    }
                }
                // An empty description falls back to the app label text, so the shared text is
                // never empty.
                if (description.length() == 0) {
                    description += getString(R.string.listening_to, AppLabel.get(this, fallbackTitleRes));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                // Remembers the scroll position before the manager rebuilds the list.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // Shuffle choices leave handled false, so super.onOptionsItemSelected still sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices count as handled only with a loaded playlist; otherwise they also go
            // to super.
            case R.id.repeat_mode_off:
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
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the current playlist to the service and asks it to start at
                        // the list's current index, or 0 without a list; the player type extra is
                        // 0.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list, previous and next are sent to it as
                    // intents; otherwise only the local cursor moves and the rows redraw, without
                    // starting playback.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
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

                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    int resId;
                    // Toggles between SEQUENTIAL and SHUFFLE and toasts which one is now active.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        resId = R.string.audio_shuffle_is_on;
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        resId = R.string.audio_shuffle_is_off;
                    }
                    setShuffleMode(mode, getString(resId));
                }
                break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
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
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Codes 1 to 3 are those ensureStoragePermission used, and the track comes from
            // pendingPermRequestSub; a denial only clears the pending pair below.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermRequestSub, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermRequestSub, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermRequestSub, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, including those passed to super.
        pendingPermRequest = -1;
        pendingPermRequestSub = -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The unbinding and receiver removal happen earlier, in onStop; here only the fetch, the
        // pending item, the service reference and the blinker are let go.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsFor uses. When write-settings access is now
        // granted and an action is pending, the chain resumes with the storage-permission step;
        // otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermRequestSub != -1) {
                    ensureStoragePermission(pendingPermRequest, pendingPermRequestSub);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermRequestSub = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; its OK button and cancel both clear showingTrackInfo, so
            // onPrepareDialog and onSaveInstanceState treat it as closed.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int sel) {
                        Audio233792.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio233792.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown during the fetch; cancelling
                // it aborts a running fetch, and with no task running the cancel only dismisses
                // it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel track info, since user cancelled it
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio233792.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the sections only while showingTrackInfo is set. The title falls back to
                // track_has_no_title, and artist, album, year, stream status and description each
                // hide their heading, divider and text when empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // No track info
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out,
                                // when the content is tall enough to reach the saved offset.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, Audio233792.this.trackInfoScrollY);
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
                break;
            case 3: {
                // Chooses the loader by item kind: live streams use MetadataFetchTask, asset files
                // MetadataTask on an opened file descriptor, and other files StreamInfoTask; the
                // stream and file loaders report through the listeners above.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Only query the stream if this URL has not failed before
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackLoadListener listener = new TrackLoadListener(this, item);
                            MetadataFetchTask loader = new MetadataFetchTask(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            // Show empty info, since we already failed on this URL
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        AssetLoadListener listener = new AssetLoadListener(this, item);
                        if (item.isAsset()) {
                            MetadataTask assetTask = new MetadataTask(new Audio233792TrackInfoCallback(this, item));
                            trackInfoTask = assetTask;
                            // Asset paths are joined to the playlist folder. For example, folder
                            // "f" and URL "t.mp3" give "f/t.mp3". A null or empty folder, or no
                            // playlist yet, uses the URL alone. If the file
                            // cannot be opened, the pending state is cleared and the failure toast
                            // is posted.
                            try {
                                // Asset paths are relative to the playlist folder
                                String assetPath = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String fullPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(this, item));
                                }
                            }
                        } else {
                            // Remote files that are not live go to StreamInfoTask with the
                            // AssetLoadListener built above.
                            StreamInfoTask remoteLoader = new StreamInfoTask(listener);
                            trackInfoTask = remoteLoader;
                            remoteLoader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to load, so dismiss the progress dialog from a queued message
                    if (handler != null) {
                        handler.post(new MissingTrackRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null URL or the one that last failed; for example with lastBadHtml "a", the URL
     * "b" counts as new and "a" does not.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and current track each time the screen leaves the
        // foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expand or load playlist if we're able to
        if (playlistExpandable) {
            AdManager.refresh();
            // Only an EXPANDED status triggers a fresh expansion and only SAVED a reload with the
            // one-day limit; other statuses leave the list as it is.
            PlaylistStatus status = Audio233792_PlaylistManager.readStatus(Audio233792.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

        // The pending item is stored only when set, so onCreate reads null for it otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Read scroll position from dialog, so we know what to restore
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Every key written here is read back in onCreate under the same name.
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
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and auto-create; the two flags stop a second bind while one
        // is pending or already made.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, keeping one registration per start.
        if (audioReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws the seek bar from any service already bound; after a fresh bind
        // onServiceConnected redraws it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written out unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio233792_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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
        // A null trackTitleView is looked up again by setTrackTitle and also lets updateSeekBar
        // reset the title from the service; seekBar is found again by updateSeekBar.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Collapsing the refresh item's action view ends the progress display, and the deferred
     * request is dropped too.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view is how an ongoing load is shown.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Menu not created yet; show progress once it is
            startProgressWhenReady = true;
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (M) there is no runtime grant for writing settings, so it returns
        // true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Only a definite PHONE_TYPE_NONE returns false.
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // If we know for sure this is a tablet with no cellular radio, disable ringtone sets.
                return false;
            }
        }
        // If we cannot tell the device capabilities for sure, Allow ringtone setting.
        return true;
    }

    /**
     * Asks through a confirm dialog, then opens the system write-settings screen for this package
     * with request code 50, where onActivityResult picks the chain up. Cancel and dismissal clear
     * the pending pair.
     */
    private void requestWriteSettingsFor(final int requestType, final int subType) {
        pendingPermRequest = requestType;
        pendingPermRequestSub = subType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int sel) {
                    switch (sel) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingThingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingThingsIntent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                            Audio233792.this.startActivityForResult(writeSettingThingsIntent, 50);
                            break;
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio233792.this.pendingPermRequest = -1;
                            Audio233792.this.pendingPermRequestSub = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio233792.this.pendingPermRequest = -1;
                    Audio233792.this.pendingPermRequestSub = -1;
                }
            }
        );
    }

    /**
     * Checks run in order: external storage mounted, playlist loaded, valid index, item not live,
     * and for ringtones a cell radio; the first failing check shows its toast. Passing all of them
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Names the three RingtoneManager types; any other value throws IllegalArgumentException, so
     * callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
        }
        return typeName;
    }

    /**
     * Compares lists only, not playback state, so it stays true while this list is paused or
     * stopped in the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter rather than the playlist, so nothing plays
        // until refreshList has installed one; the playlist cursor moves either way.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view lets the next updateSeekBar take the new now-playing text.
            trackTitleView = null;
            // If the bind was lost, the play intent is reused to bind again and onServiceConnected
            // redraws; otherwise the seek bar is redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, told apart by the button argument it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    private void expandPlaylist() {

        // The built Playlist goes to the manager through the static setCurrentPlaylist, and the
        // resource arrays, file name and SAVE_AFTER_EXPANDING go in the intent. The refresh
        // progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio233792_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233792/playlist_715704_674155_233792";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio233792_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233792_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233792_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233792_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233792_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233792_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void setTrackTitle(String text) {
        // statusText updates even without a view, so it is still saved and compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one
            // icon in the primary color, and ALL_TRACKS the plain icon in the primary color.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolors, keeping whichever drawable is already shown.
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its click and context-menu
            // listener; later calls swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio233792));
            } else {
                PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (pAdapter != null) {
                    pAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the row savePlaylistPosition stored, 0 when none was stored.
                int selectedIndex = prefs.getInt("listIndex", 0);
                // Set the initially-selected index
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectedIndex);
                }
            }

            if (pendingStartRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The pending start fires only when the service is stopped or paused on another
                // list, so it does not restart this list's paused track.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingStartRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The stored name wins, with OFF as its default; valueOf throws
            // IllegalArgumentException for a stored name that is not a RepeatMode constant. The
            // playlist and service are consulted only when no preferences object comes back.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Same lookup as getRepeatMode under the key PLAYLIST_MODE, with SEQUENTIAL as the
            // default.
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

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, 0 when no row is fully visible, plus the
            // playback state and current track; commit writes synchronously.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) {
                // No item is completely visible
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.action.SAVE", null,
                this, Audio233792_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233792_playlist.json");
        // The manager receives the list through the static field before the SAVE intent starts it.
        Audio233792_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Points the service at a freshly loaded or expanded list without losing the track it is
     * playing. If the service has no list, the new one is handed over directly. If the service's
     * list does not match ours and is a different playlist, nothing changes and the method returns
     * early. Otherwise the service's current index is kept when the new list holds the playing
     * track at it. If it does not, the playing track is looked up in the new list, first by its
     * item properties and then by URL alone. An index of -1 leaves the new list's current index
     * untouched.
     */
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                // When the service list already matches ours, no index is moved; only the playback
                // state below is copied.
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(list)) {
                        return;
                    }
                    int listIndex = oldList.getCurrentIndex();
                    // For example, old current index 3, the new list's item 3 is not the playing
                    // track, and indexOf finds that track at 5, so the new list's current index
                    // becomes 5.
                    if (listIndex == -1 || !AudioItem.areSame(list.getItem(listIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // First try to get track index from item properties
                            listIndex = list.indexOf(serviceTrack);
                            if (listIndex == -1) {
                                // Then try using just the URL
                                listIndex = list.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    if (list.isValidIndex(listIndex)) {
                        list.setCurrentIndex(listIndex);
                    }
                }
                // The new list takes the service's playback state before the hand-over.
                list.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(list);
            audioService.trackIndex = 0;
        }
    }

    private void showFeedback(String feedback) {
        // Null or empty text shows nothing.
        if (feedback != null && feedback.length() > 0) {
            if (toastMessage == null) {
                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toastMessage != null) {
                toastMessage.setText(feedback);
                toastMessage.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        // Choosing SHUFFLE reorders the local list anew each time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            // Avoid shuffling the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE, which getShuffleMode reads first.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showFeedback(feedback);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        // Service, local list, indicator and preferences all take the new mode; REPEAT_MODE is
        // what getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showFeedback(feedback);
        }
    }

    /**
     * maxAge in milliseconds goes with the LOAD intent; onCreate passes one day or 0 and onRestart
     * one day. The outcome arrives in PlaylistManagerReceiver as LOADED or NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.action.LOAD", null,
                Audio233792.this, Audio233792_PlaylistManager.class);
        // Load playlist from file
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233792_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old local one: true when the service has no list or the same one, false
                // without a service.
                boolean isServicePlaylist = (audioService != null) ?
                        (audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist)
                        : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list arrives through the manager's static field, not through the
                // intent.
                Playlist list = Audio233792_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The freshly loaded list is written back through the manager right away.
                    savePlaylistToFile();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, without the save and seek-bar update, and it ends the
                // refresh progress afterwards.
                boolean isServicePlaylist = (audioService != null) ?
                        (audioService.getPlaylist() == null)
                                || (audioService.getPlaylist().isSamePlaylist(playlist))
                        : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio233792_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app715704.Audio233792.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING ends the
                // refresh progress, and PLAYLIST_SAVED is ignored.
                String errorCode = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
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

    private void setTimeCurrent(String text) {
        // The label is looked up once and cached; a missing label is skipped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void updateSeekBar() {
        // Looked up again on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only when the service plays this list; then the max is the duration,
            // progress and labels follow the service with -1 shown as 0:00, and ticking starts if
            // it is playing.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when trackTitleView is null, which
                    // onStop and playTrackAt arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int tPos = audioService.getPosition();
                    if (tPos != -1) {
                        seekBar.setProgress(tPos);
                        setTimeCurrent(TimeFormatter.format(tPos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int tDur = audioService.getDuration();
                    if (tDur != -1) {
                        setTimeTotal(TimeFormatter.format(tDur));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags seek only when this list is the service's; the label follows
                        // the drag either way.
                        if (fromUser && Audio233792.this.audioService != null) {
                            if (Audio233792.this.isPlayingPlaylist()) {
                                Audio233792.this.audioService.seekTo(progress);
                            }
                            Audio233792.this.setTimeCurrent(TimeFormatter.format(progress));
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
        // When both buttons exist exactly one is visible; pause needs both a playing service and
        // this list in it.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this list.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.start();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // Stopped resets progress and the label and blanks a title unless it
                        // already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.start();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.start();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused stops the blinker; the label keeps whatever visibility its last
                        // tick left.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows redraw after each state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeCurrent(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; for a stopped service, a title other than
                    // no_track is blanked instead of updated.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for the screen's playlist with the files on disk and with the
     * service's playback, off the main thread; activity must be assigned before execute because
     * every step reads through it. The Boolean result tells onPostExecute whether the rows need
     * redrawing.
     */
    final class CacheStateTask extends AsyncTask {
        Audio233792 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean allowAutoDelete = CacheSettings.isCacheEnabled();
                boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside this list the playing track is AudioItem.empty(), so isSameTrack
                    // compares each row against an empty item.
                    AudioItem playingTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int x = 0; x < trackCount; x++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingTrack = item.isSameTrack(playingTrack);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Handle deleting cached items
                                if (cacheItem.cached && !(allowAutoDelete && activity.hasCachedFile(url))) {
                                    activity.cacheService.putBoolean(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on and
                                // only for downloadable, non-live items.
                                if (allowAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isPlayingTrack) {
                                        activity.cacheService.putItem(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Handle state of the current track in the current playlist
                            if (isPlayingPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItem(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putItem(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putItem(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service is running
                    int trackCount = activity.playlist.size();
                    // Without a service only the cached-flag check runs.
                    for (int x = 0; x < trackCount; x++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(allowAutoDelete && activity.hasCachedFile(url))) {
                                activity.cacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only after an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
