/*
 * Shows a playlist of audio tracks with play, pause, skip, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The playlist is built from resource arrays
 * directly or, when expandable, by Audio233693_PlaylistManager. That manager takes LOAD, EXPAND
 * and SAVE intents, passes the playlist through its static current slot and answers by broadcast.
 * onStart binds the player and registers receivers, and onStop undoes both; service broadcasts
 * change the UI only while the service plays this activity's playlist. Track info loads behind
 * progress dialog 3 into dialog 2, and context menu items set ringtones, share tracks or manage
 * cached copies.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio233693 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Label id handed to AppLabel.get for the fallback share text "listening to <app label>" when
     * no track text can be built; -1 unless changed elsewhere.
     */
    int shareLabelId = -1;
    /**
     * True when the track resources must be expanded by the playlist manager service rather than
     * built in place. It is kept across recreation through the saved state, and it decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0. onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh progress should show before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation and startRefreshAnimation clears the flag once it
     * has the item.
     */
    private boolean startProgressWhenReady;
    /**
     * True while info dialog 2 is meant to be up. Its OK button and cancel clear it, and it is
     * saved so a recreated activity reshows the dialog with the same text.
     */
    boolean showingTrackInfo;
    /**
     * trackInfoTitle through trackInfoDescription hold the five sections shown in dialog 2; each
     * section is hidden when its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Loader currently fetching track info for dialog 3; cancelled when that dialog is cancelled
     * and in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Item whose info is being fetched. It is saved under "GettingTrackInfo", so after recreation
     * onPrepareDialog(3) starts the fetch again for the same item.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose status lookup returned null or an empty result, so
     * hasNewHtml skips querying it again. Volatile because the loader listener writes it.
     */
    volatile String lastBadHtml;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved across recreation and re-applied
     * after the description is laid out; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    private CacheStore cacheLoader;
    /**
     * Last text written to the title line, kept even when the view is missing, saved in the
     * instance state and compared with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingRequestIndex (track
     * position) wait across the permission steps; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * Set while the activity hands over a non-configuration instance and cleared on every onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Playlist behind the list. It can be swapped for the service's own object when both describe
     * the same playlist, or for the one the manager loaded.
     */
    private Playlist playlist;
    /**
     * Looked up again on every updateProgressUi and nulled in onStop, which also ends the
     * ProgressUpdater loop.
     */
    private SeekBar seekBar;
    private Audio233693.AudioServiceReceiver audioServiceReceiver;
    private Audio233693.SetRingtoneReceiver setRingtoneReceiver;
    private Audio233693.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Play and pause buttons share one slot: updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Player service taken from the binder in AudioServiceConnection; null until connected and
     * again after onDestroy, so every use checks it.
     */
    private AudioService audioService;
    /**
     * Cache service set by AudioCacheServiceConnection. When it is null, download and delete
     * requests go out as intents instead.
     */
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private Audio233693.CacheSyncTask infoTask;
    private PlayerType playerType;
    /**
     * Single Toast reused by showToast, so a new mode message replaces the text of one still on
     * screen instead of queueing behind it.
     */
    private Toast toast;
    /**
     * activeColor tints primary controls and active indicators, inactiveColor the off-state
     * indicators; both start at the same value until applyColorTheme runs.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStop unbinds when either is set, so a bind still in flight is
     * also released.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean bindRequested;
    /**
     * The four allowed flags gate which context menu entries are offered and whether their
     * handlers act; sharing is on by default and the sound targets are off.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareInMenu;
    /**
     * Phase of the paused-time blink, flipped on every BlinkCallback run.
     */
    private boolean blinkVisible;
    /**
     * Created with the no-argument constructor, so it posts to the thread that builds the
     * activity, which is the main thread; dialog changes requested from loader callbacks go
     * through it.
     */
    private final Handler handler;
    private BlinkTimer blinker;
    private Runnable progressUpdater;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * Wires the service connections and the two repeating runnables; blinker drives BlinkCallback,
     * and progressUpdater is posted on the seek bar.
     */
    public Audio233693() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareInMenu = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.playerConnection = new Audio233693.AudioServiceConnection();
        this.cacheConnection = new Audio233693.AudioCacheServiceConnection();
        this.blinker = new BlinkTimer(new Audio233693.BlinkCallback());
        this.progressUpdater = new Audio233693.ProgressUpdater();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body, so the superclass's leave-hint handling does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the "material" parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio233693_activity_title);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state, then takes one of three
     * playlist paths: ask the manager to load a saved playlist, build a fixed playlist in place,
     * or wait for manager work already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio233693_activity_title);

        // The controls strip lives in a ViewStub; inflating it with NO_ID keeps the stub's own id
        // on the inflated layout, which onToolbarSwatchReady later finds as music_controls.
        ViewStub onScrollListener = (ViewStub) this.findViewById(R.id.music_controls);
        if (onScrollListener != null) {
            onScrollListener.setLayoutResource(R.layout.music_controls);
            onScrollListener.setInflatedId(View.NO_ID);
            if (onScrollListener.inflate() == null) {
                onScrollListener.setVisibility(View.GONE);
            }
        }

        // Buttons may already have been looked up by updatePlayPauseButtons, so a lookup happens
        // only when the field is still empty.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat are not kept in fields; they only need this activity as
        // click listener, and onClick tells them apart by view id.
        ImageButton pauseButton1 = (ImageButton) this.findViewById(R.id.prev);
        if (pauseButton1 != null) {
            pauseButton1.setOnClickListener(this);
        }

        pauseButton1 = (ImageButton) this.findViewById(R.id.next);
        if (pauseButton1 != null) {
            pauseButton1.setOnClickListener(this);
        }

        pauseButton1 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (pauseButton1 != null) {
            pauseButton1.setOnClickListener(this);
        }

        pauseButton1 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (pauseButton1 != null) {
            pauseButton1.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so fixed size lets it skip relayout on
        // adapter changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean bShowTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A pending info fetch counts like a showing
        // dialog when choosing the playlist age limit below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                bShowTrackInfo = true;
            } else {
                bShowTrackInfo = this.showingTrackInfo;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title at once, since the service may not be connected yet to
            // supply it.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshPending = false;
        // Only when the manager is neither loading nor expanding; otherwise a second request would
        // race the running one.
        if (!Audio233693_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233693_track_types, R.array.Audio233693_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // With no info dialog showing or pending the load accepts a saved playlist up to
                // one day (86,400,000 ms) old, else the limit is 0. For example, a fresh start
                // passes a day, while a rotation with dialog 2 up passes 0.
                long maxAge = !this.showingTrackInfo && !bShowTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, carrying the stored shuffle and repeat modes and this class name as
                // owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio233693/playlist_715704_674155_233693";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio233693_track_files, R.array.Audio233693_track_titles, R.array.Audio233693_track_descriptions, R.array.Audio233693_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.loadShuffleMode();
                trackBuilder.repeatMode = this.loadRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        } else {
            // The manager is busy: on a fresh start the expandable flag still has to be computed,
            // while after recreation the saved values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio233693_track_types, R.array.Audio233693_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // The menu may not exist yet, so startRefreshAnimation may only set
            // startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Audio233693_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is AudioManager's music stream, so the hardware volume keys adjust playback
        // volume while this screen is shown.
        this.setVolumeControlStream(3);
        AdManager.attachBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager onScrollListener1 = (WindowManager) this.getSystemService("window");
        Display display = onScrollListener1.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take colors from the toolbar theme until a swatch arrives.
        this.applyColorTheme(-1);
    }

    /**
     * A swatch of -1 means none was found: the strip keeps its background and textColor still goes
     * to applyColorTheme, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(textColor);
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * item ids carry the row position, which onContextItemSelected reads back. Nothing is added
     * for an invalid position; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            String event = getEventName();
            String title = this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Codes 1 to 3 are the ringtone kinds passed as request codes by
     * requestStoragePermissionThenSet; they map to RingtoneManager types 1, 2 and 4. A grant
     * result of 0 is PERMISSION_GRANTED. Pending state is cleared on every path, denied or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Code 50 returns from the system write-settings screen, whose result code is not relied on;
     * canWriteSettings is checked again. If allowed, the pending request moves on to the storage
     * step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                    this.requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track position and the group id the action; an id of -1 carries no
     * position and goes to the superclass. Every handled group returns true even when its guard
     * skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Sound targets need two grants in order: write settings first, then storage;
        // requestWriteSettingsPermission leads back here through onActivityResult.
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(1, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(2, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(3, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // The share text comes from nowPlayingText; it is empty only when the item has neither
            // title nor URI, and then the app-label sentence is used.
            case 4:
                if (this.shareAllowed) {
                    Intent share = null;
                    if (this.playlist != null) {
                        AudioItem shareText = this.playlist.getItem(itemIndex);
                        if (shareText != null) {
                            String text = this.nowPlayingText(shareText);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppLabel.get(this, this.shareLabelId));
                            }

                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        this.startActivity(share);
                    }
                }
                break;
            // Only records the item and shows progress dialog 3; onPrepareDialog(3) then starts
            // the loader.
            case 6:
                if (this.playlist != null) {
                    AudioItem trackInfoItem = this.playlist.getItem(itemIndex);
                    if (trackInfoItem != null) {
                        boolean bShoutcast = trackInfoItem.source.isLive();
                        this.pendingItem = trackInfoItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download with autoplay, only for downloadable non-live items; the bound cache
            // service is used directly, otherwise the same request is sent as a DOWNLOAD intent
            // with AUTOPLAY true.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadAudio(audioItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                            this.startService(cacheIntent);
                        }

                        String event = getEventName();
                        String title = this.getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as the download above but without autoplay.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem1 = this.playlist.getItem(itemIndex);
                    if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadAudio(audioItem1.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem1.uri);
                            cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem2 = this.playlist.getItem(itemIndex);
                    if (audioItem2 != null) {
                        this.cacheService.cancelDownload(audioItem2.uri);
                    }
                }
                break;
            case 14:
                this.playTrackAt(itemIndex);
                String audioItem3 = getEventName();
                String nItem = this.getActivityTitleForAnalytics();
                break;
            case 15:
                this.playTrackAt(itemIndex);
                String audioItem4 = getEventName();
                String nItem1 = this.getActivityTitleForAnalytics();
                break;
            // Pause, and stop below, act only when the service plays this same playlist and the
            // item is its current one; other rows are ignored.
            case 16:
                boolean audioItem5 = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        audioItem5 = true;
                    }

                    if (audioItem5) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                boolean audioItem6 = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        audioItem6 = true;
                    }

                    if (audioItem6) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            // Resets the stored resume position to 0 under the item URI. If the item is the
            // service's current one the player also seeks to 0; the rows redraw only when
            // something was reset.
            case 18:
                boolean audioItem7 = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        audioItem7 = true;
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.putInt(this.playlist.getUri(itemIndex), 0);
                        }
                    } else if (this.cacheService != null) {
                        this.cacheService.putInt(this.playlist.getUri(itemIndex), 0);
                        audioItem7 = true;
                    }

                    if (audioItem7) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached copy, by direct call or DELETE intent to AudioCacheService.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem8 = this.playlist.getItem(itemIndex);
                    if (audioItem8 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteAudio(audioItem8.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem8.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Transport buttons. Play, pause and stop need a bound service and do nothing otherwise; prev
     * and next fall back to moving the local playlist cursor when the service plays another
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Hands the local playlist to the service and plays from its current index, or index 0
            // when there is no playlist; PLAYER_TYPE is always 0 here.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent next = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int prev = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    next.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", prev);
                    next.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    this.startService(next);
                    String event = getEventName();
                    String title = this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another playlist only the local cursor moves and the list
                // redraws to show it; playback is untouched.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter prev1 = this.recyclerView.getAdapter();
                    if (prev1 != null) {
                        prev1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter next1 = this.recyclerView.getAdapter();
                    if (next1 != null) {
                        next1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the stored preference, not from the playlist field, so the button
                // and the menu always agree with what is saved.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                // each time.
                Playlist.RepeatMode next2 = this.loadRepeatMode();
                switch (next2) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The share item is pinned to the action bar when shareInMenu is on, with value 2 being
     * SHOW_AS_ACTION_ALWAYS. The refresh item exists only for expandable playlists and starts
     * animating here if that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share;
        if (this.shareInMenu) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Stores the list scroll position and playback state on every pause, so refreshList can scroll
     * back when the list is rebuilt.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that a configuration change is under way; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: the playlist is saved unless the manager is already saving or expanding,
     * background work is cancelled, the service is unbound and receivers are unregistered. Cached
     * views are dropped so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio233693_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // A null titleView makes updateProgressUi take the title from the service again on the
        // next start.
        if (this.titleView != null) {
            this.titleView = null;
        }

        if (this.seekBar != null) {
            this.seekBar = null;
        }

        if (this.blinker != null) {
            this.blinker.stop();
        }

        this.stopRefreshAnimation();
    }

    /**
     * Any running loader is cancelled; pendingItem is cleared here, after onSaveInstanceState has
     * already written it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoLoadTask != null) {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read live from the dialog only
     * while it shows; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists the manager's status decides how to resume: EXPANDED re-expands
     * from resources, SAVED reloads the saved file accepting one day of age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio233693_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Binds the player with a START intent and registers three receivers, each only once.
     * updateProgressUi here may find no service yet and disable the seek bar; the connection
     * callback refreshes it later.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // bindRequested is set first, so a second onStart before the connection arrives does
            // not bind twice.
            Intent audioServiceIntent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            this.bindService(audioServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio233693.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio233693.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio233693.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerReceiverFilter);
            }
        }

        this.updateProgressUi();
    }

    /**
     * Dialog 2 shows track info from a fresh inflated view; dialog 3 is the indeterminate progress
     * shown while info loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog newDialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                newDialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both OK and cancel clear showingTrackInfo, so a later recreation does not
                    // bring the dialog back.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio233693.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio233693.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog bundleDialog = new ProgressDialog(this);
                bundleDialog.setMessage(this.getString(R.string.getting_track_info));
                bundleDialog.setIndeterminate(true);
                // Cancelling aborts the loader and removes dialog 3 so it is rebuilt next time;
                // with no loader running, the cancel leaves state as it is.
                bundleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio233693.this.infoLoadTask != null) {
                            Audio233693.this.infoLoadTask.cancel(true);
                            Audio233693.this.infoLoadTask = null;
                            Audio233693.this.pendingItem = null;
                            Audio233693.this.removeDialog(3);
                        }

                    }
                });
                newDialog = bundleDialog;
                break;
            default:
                newDialog = super.onCreateDialog(id);
        }

        return newDialog;
    }

    /**
     * For dialog 2 each of the five sections is shown with its heading and divider line when its
     * text is non-empty and hidden as a whole otherwise; a missing title shows the
     * track_has_no_title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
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

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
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

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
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

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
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

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because right after setText the description is
                            // not laid out yet, so scrolling at once could be clamped to a shorter
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio233693.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 starts one fetch for the pending item: a live stream uses MetadataFetchTask
            // unless it is the last stream that failed, an asset file reads its tags through
            // MetadataTask, and other URIs go to StreamInfoTask.
            final AudioItem trackItem = this.pendingItem;
            if (trackItem != null) {
                String urlString = trackItem.uri;
                if (trackItem.source.isLive()) {
                    // A stream already known to return nothing goes straight to an empty result
                    // instead of another network query.
                    if (this.hasNewHtml(urlString)) {
                        this.pendingItem = trackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackResult result) {
                                // Remember a stream whose status page gave nothing, so it is not queried again
                                if (result == null || result == TrackResult.empty()) {
                                    // Recording the URI here makes hasNewHtml false for it, so
                                    // reopening the dialog for the same stream skips the fetch.
                                    Audio233693.this.lastBadHtml = trackItem.uri;
                                }

                                Audio233693.this.showTrackInfo(trackItem, result);
                            }
                        };
                        // The task is stored before it starts so the dialog's cancel listener and
                        // onDestroy can cancel it.
                        MetadataFetchTask loader = new MetadataFetchTask(listener);
                        this.infoLoadTask = loader;
                        loader.execute(new String[]{urlString});
                    } else {
                        this.showTrackInfo(trackItem, TrackResult.empty());
                    }
                } else {
                    this.pendingItem = trackItem;
                    // Uses the tag title when present and the playlist title otherwise; missing
                    // info becomes empty strings, and the live-stream section is always empty for
                    // a local file.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            Audio233693.this.infoLoadTask = null;
                            Audio233693.this.pendingItem = null;
                            Audio233693.this.removeDialog(3);
                            if (info != null && info.title != null && info.title.length() > 0) {
                                Audio233693.this.trackInfoTitle = info.title;
                            } else {
                                Audio233693.this.trackInfoTitle = trackItem.title;
                            }

                            Audio233693.this.trackInfoAlbum = info != null ? info.album : "";
                            Audio233693.this.trackInfoArtist = info != null ? info.artist : "";
                            Audio233693.this.trackInfoYear = info != null ? info.year : "";
                            Audio233693.this.trackInfoShoutcast = "";
                            Audio233693.this.trackInfoDescription = trackItem.description;
                            Audio233693.this.trackInfoScrollY = 0;
                            Audio233693.this.showingTrackInfo = true;
                            Audio233693.this.showDialog(2);
                        }
                    };
                    // Assets are opened as file descriptors from the APK's assets, so their tags
                    // can be read without copying the file.
                    if (trackItem.isAsset()) {
                        MetadataTask folder = new MetadataTask(listener);
                        this.infoLoadTask = folder;

                        try {
                            String folder1 = this.playlist != null ? this.playlist.folder : null;
                            // The path is prefixed with the playlist folder when there is one; for
                            // example folder "music" and URI "a.mp3" give "music/a.mp3", while a
                            // null or empty folder leaves "a.mp3".
                            String path1 = folder1 != null && !"".equals(folder1) ? folder1 + "/" + urlString : urlString;
                            folder.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path1)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoLoadTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new UnknownTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Other files go through StreamInfoTask, whose result takes the same
                        // showTrackInfo path as live streams.
                        StreamInfoTask folder2 = new StreamInfoTask(result -> this.showTrackInfo(trackItem, result));
                        this.infoLoadTask = folder2;
                        folder2.execute(new String[]{urlString});
                    }
                }
            } else if (this.handler != null) {
                // No pending item, for example after recreation once the fetch had finished, so
                // there is nothing to load; the removal is posted and runs after this prepare call
                // returns.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio233693.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * True when the URI is non-null and differs from the last failed stream; for example "a" after
     * "b" failed gives true, "b" gives false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Fills the trackInfo fields for a live stream or a remote file. A null or empty result keeps
     * just the item's title. Artist, album and year are a remote file's tags, empty for a stream.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            // The platform line separator is used twice, putting a blank line between item title
            // and song title, for example "Radio One", empty line, "Song A".
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Five lines: online when online is non-zero, else offline; current and unique
            // listeners; peak listeners; maximum listeners; bitrate.
            this.trackInfoShoutcast = !item.source.isLive() ? "" : new StringBuilder()
                    .append(result.online != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        } else {
            // With no usable result the title falls back to the item's own, and the live-stream
            // section is cleared so text from an earlier track does not linger.
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year copy the result's fields whenever a result exists, so an empty
        // result supplies whatever those fields hold.
        this.trackInfoArtist = result != null ? result.artist : "";
        this.trackInfoAlbum = result != null ? result.album : "";
        this.trackInfoYear = result != null ? result.year : "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Forgets the running loader and its item without touching any dialog.
     */
    void stopTrackInfoLookup() {
        this.infoLoadTask = null;
        this.pendingItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Loader state is cleared at once. The dialog swap is posted to handler, so it runs on the
     * main thread even when called from a loader callback. A failed fetch (null result) only
     * removes dialog 3 and toasts.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        this.infoLoadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Dialog 3 is removed before dialog 2 is shown, so the progress dialog never stays on
            // top of the info.
            this.handler.post(result == null ? new Audio233693TrackInfoFailedRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    Audio233693.this.removeDialog(3);
                    Audio233693.this.fillTrackInfo(item, result);
                    Audio233693.this.trackInfoScrollY = 0;
                    Audio233693.this.showingTrackInfo = true;
                    Audio233693.this.showDialog(2);
                    Audio233693.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens, so they follow changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem reachedToday = menu.findItem(R.id.shuffle_mode);
        if (reachedToday != null) {
            SubMenu reached = reachedToday.getSubMenu();
            if (reached != null) {
                int reachedTomorrow = this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem times = reached.findItem(reachedTomorrow);
                if (times != null) {
                    times.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode trackNumber = this.loadRepeatMode();
                int menuId = 0;
                switch (trackNumber) {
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
                }

                MenuItem listActivityIntent = subMenu.findItem(menuId);
                if (listActivityIntent != null) {
                    listActivityIntent.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh first stores the scroll state, then re-expands the playlist from resources. bOk
     * stays false for the shuffle items, so the superclass still sees them, and repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bOk = false;
        int mid = item.getItemId();
        String status;
        switch (mid) {
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                status = getEventName();
                String text1 = this.getActivityTitleForAnalytics();
                bOk = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bOk = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bOk = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bOk = true;
                }
                break;
            // Prefers what the service plays: its now-playing text, unless empty or equal to
            // no_track, plus the URL for items that show it; else the local current item; else the
            // app-label sentence.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String intent = this.audioService.getNowPlayingText();
                    if (intent != null && intent.length() > 0 && !intent.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, intent);
                    }

                    AudioItem list = this.audioService.getCurrentItem();
                    if (list != null && list.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + list.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.nowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppLabel.get(this, this.shareLabelId));
                }

                Intent listActivityIntent = new Intent("android.intent.action.SEND");
                listActivityIntent.setType("text/plain");
                listActivityIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(listActivityIntent);
                bOk = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                bOk = true;
                break;
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bOk = true;
        }

        return bOk || super.onOptionsItemSelected(item);
    }

    /**
     * -1 takes the text color of the toolbar theme, when the attribute resolves, and any other
     * value is used as given. The inactive color is the theme's secondary color derived from the
     * active one; shuffle and repeat start inactive until their indicators are updated.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.activeColor = swatchColor;
        }

        this.inactiveColor = this.activeColor;
        int themeX = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeX != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeX), this.activeColor);
        }

        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        view = (ImageView) this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Enables seeking only while the service plays this activity's playlist. Max and position come
     * from the service, with -1 shown as "0:00". While playing, ProgressUpdater is scheduled one
     * second ahead, and user drags seek only this playlist.
     */
    private void updateProgressUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the cached view was dropped,
                    // after onStop or playTrackAt, which avoids overwriting newer text.
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int total = this.audioService.getDuration();
                    if (total != -1) {
                        this.setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio233693.this.audioService != null) {
                            if (Audio233693.this.isPlayingCurrentPlaylist()) {
                                Audio233693.this.audioService.seekTo(progress);
                            }

                            Audio233693.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Called after the listener is set and only in the branch where the service is
                // known to be non-null.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Null or empty messages are ignored; otherwise the one Toast is reused, so repeated taps
     * update its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * The pause button shows only when playing and the service plays this playlist; otherwise play
     * shows. 1010 and 1011 are just two local markers for those outcomes.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int isVisible = isPlaying && this.isPlayingCurrentPlaylist() ? 1010 : 1011;
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isVisible == 1010) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isVisible == 1010) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The single test for whether service broadcasts and controls concern this activity's list;
     * false while either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Shuffle tints the current drawable with the active color; sequential and any other mode
     * restore the plain icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon but tints it
     * active, and OFF tints it inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the receiver
     * comparisons still see the latest text.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Views are looked up lazily and kept; the current-time view is the one BlinkCallback toggles.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Asks the manager to read Audio233693_playlist.json if it is not older than maxAge. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver; the
     * latter triggers expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.action.LOAD", null, this, Audio233693_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233693_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * An empty playlist shell with the stored modes is placed in the manager's static slot before
     * the intent is sent, together with the four resource array ids. The manager saves the result
     * after expanding and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio233693_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio233693/playlist_715704_674155_233693";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio233693_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233693_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233693_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233693_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233693_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233693_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The playlist to save is placed in the manager's static slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.action.SAVE", null, this, Audio233693_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233693_playlist.json");
        Audio233693_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * position saved by savePlaylistState. A pending refresh plays track 0 when the service is
     * stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio233693));
            } else {
                adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstVisible);
                }
            }

            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean isServicePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrackAt(0);
                }

                this.refreshPending = false;
            }
        }

    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playback state
     * name and current index; commit writes synchronously, so the values exist before the activity
     * may be killed.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * Without the menu item the request is only remembered, and onCreateOptionsMenu starts the
     * animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation does not start a
     * stale animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and appending the URL for
     * items that show it, inside the listening_to string. For example "Song", "Band", "", "1999"
     * gives "Song (Band, 1999)". With no title the URI is used, and with neither the result is "".
     */
    private String nowPlayingText(AudioItem item) {
        String desc = "";
        if (item != null) {
            desc = item.title;
            if (desc == null || desc.length() <= 0) {
                desc = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }

                return desc.length() > 0 ? this.getString(R.string.listening_to, new Object[]{desc}) : "";
            }

            String artist = item.artist;
            boolean include_artist = artist != null && artist.length() > 0;
            String album = item.album;
            boolean include_album = album != null && album.length() > 0;
            String year = item.year;
            boolean include_year = year != null && year.length() > 0;
            if (include_artist || include_album || include_year) {
                desc = desc + " (";
                if (include_artist) {
                    desc = desc + artist;
                    if (include_album) {
                        desc = desc + ", " + album;
                    }

                    if (include_year) {
                        desc = desc + ", " + year;
                    }
                } else if (include_album) {
                    desc = desc + album;
                    if (include_year) {
                        desc = desc + ", " + year;
                    }
                } else if (include_year) {
                    desc = desc + year;
                }

                desc = desc + ")";
            }

            if (item.showsUrl()) {
                if (desc.length() > 0) {
                    desc = desc + " ";
                }

                desc = desc + item.uri;
            }
        }

        return this.getString(R.string.listening_to, new Object[]{desc});
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending request, then asks the user first; the positive button (-1) opens the
     * system write-settings screen for this package with code 50, and every other answer or a
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = index;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                        Audio233693.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                        Audio233693.this.pendingRequestCode = -1;
                        Audio233693.this.pendingRequestIndex = -1;
                        break;
                    default:
                        Audio233693.this.pendingRequestCode = -1;
                        Audio233693.this.pendingRequestIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio233693.this.pendingRequestCode = -1;
                Audio233693.this.pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value, -1 for positive
     * and -2 for negative.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. It explains first when the platform
     * suggests a rationale, or asks directly, with the request code doubling as the ringtone kind
     * for onRequestPermissionsResult. When already granted it sets the sound at once: kinds 1, 2,
     * 3 become RingtoneManager types 1, 2, 4.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio233693.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio233693.this.pendingRequestCode);
                                break;
                            case -2:
                                Audio233693.this.pendingRequestCode = -1;
                                Audio233693.this.pendingRequestIndex = -1;
                                break;
                            default:
                                Audio233693.this.pendingRequestCode = -1;
                                Audio233693.this.pendingRequestIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio233693.this.pendingRequestCode = -1;
                        Audio233693.this.pendingRequestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(index, 1);
                    break;
                case 2:
                    this.setAsRingtone(index, 2);
                    break;
                case 3:
                    this.setAsRingtone(index, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingRequestIndex = -1;
        }

    }

    /**
     * Needs mounted external storage, a playlist and a valid non-live item; a ringtone also needs
     * telephony. The item, playlist folder and type are then passed to SetRingtoneService, and
     * each failure ends in a toast instead.
     */
    private void setAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem track = null;
                if (this.playlist.isValidIndex(index)) {
                    track = this.playlist.getItem(index);
                }

                if (track == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (track.source.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getMediaTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getMediaTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Moves the local cursor, then takes the item from the adapter; without an item or a service
     * nothing is played. The service gets this playlist and a play intent for the index, and the
     * title view is dropped so it is refreshed from the service.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter hasItem = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;
        if (hasItem != null) {
            track = (AudioItem) hasItem.getItem(index);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent1 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent1.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
            this.startService(intent1);
            this.titleView = null;
            // If the connection is not up yet, the play intent is reused to bind, and the
            // connection callback refreshes the UI; otherwise it is refreshed right away.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent1, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateProgressUi();
            }
        }

    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * mode name under REPEAT_MODE, so loadRepeatMode and the next launch see it; the toast appears
     * only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Reads the stored mode name, defaulting to OFF. The playlist, the service and then OFF are
     * consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Shuffles the local playlist, then the service's playlist unless it already has the same
     * order, so a playlist shared with the service is not shuffled twice. The mode is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise only phone type 0,
     * PHONE_TYPE_NONE, means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Accepts only RingtoneManager types 1, 2 and 4, the ones setAsRingtone is called with; any
     * other value throws IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        String message;
        switch (type) {
            case 1:
                message = this.getString(R.string.ringtone);
                break;
            case 2:
                message = this.getString(R.string.notification_sound);
                break;
            case 4:
                message = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return message;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The cache service maps a URL to a local file path; the entry counts as available only when
     * that file exists.
     */
    private boolean isCachedFileAvailable(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getValue(url)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track when it plays a copy of it
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist falls
        // through and simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist differs from the activity's and is not the same
                // playlist as the new one, the method returns and the service keeps its own
                // playlist.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when the new playlist holds, at that
                    // index, the item the service reports as current. Otherwise the current item is
                    // looked up in the new playlist, first as the same item and then by URL.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4, but the new playlist holds another item
                    // there, so the current item is searched by identity and then by URI. If
                    // neither finds it, the index stays -1 and the new playlist's cursor is left
                    // unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes over the service's playback state so list rows show the
                // right state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, which then simply receives the new
            // one. trackIndex is reset to 0 on every hand-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results SetRingtoneService broadcasts, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's
     * playlist, PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean rememberCurrentTrack;
            Playlist.ShuffleMode sharedPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or plays the one this activity showed until now.
                rememberCurrentTrack = Audio233693.this.audioService != null && (Audio233693.this.audioService.getPlaylist() == null || Audio233693.this.audioService.getPlaylist().isSamePlaylist(Audio233693.this.playlist));
                Playlist.RepeatMode sharedPlaylist1 = Audio233693.this.loadRepeatMode();
                sharedPlaylist = Audio233693.this.loadShuffleMode();
                // The loaded playlist is taken from the manager's static slot and gets the stored
                // modes, which take precedence over those saved with it.
                Playlist sharedPlaylist2 = Audio233693_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist2 != null) {
                    Audio233693.this.playlist = sharedPlaylist2;
                    Audio233693.this.playlist.repeatMode = sharedPlaylist1;
                    Audio233693.this.playlist.shuffleMode = sharedPlaylist;
                    Audio233693.this.mergeServicePlaylist(Audio233693.this.playlist);
                    Audio233693.this.refreshList();
                    Audio233693.this.updateShuffleIndicator(Audio233693.this.loadShuffleMode());
                    Audio233693.this.updateRepeatIndicator(Audio233693.this.loadRepeatMode());
                    // Written back so the merged current index and modes are stored; the expanded
                    // path below skips this because the manager saves after expanding.
                    Audio233693.this.savePlaylist();
                    if (rememberCurrentTrack) {
                        Audio233693.this.audioService.setPlaylist(Audio233693.this.playlist);
                        Audio233693.this.audioService.trackIndex = 0;
                    }

                    Audio233693.this.updateProgressUi();
                    // A paused service on this playlist blinks the elapsed time, as after a fresh
                    // connection.
                    if (Audio233693.this.audioService != null && Audio233693.this.isPlayingCurrentPlaylist() && Audio233693.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio233693.this.blinker != null) {
                            Audio233693.this.blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio233693.this.expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                rememberCurrentTrack = Audio233693.this.audioService != null && (Audio233693.this.audioService.getPlaylist() == null || Audio233693.this.audioService.getPlaylist().isSamePlaylist(Audio233693.this.playlist));
                Playlist.RepeatMode sharedPlaylist3 = Audio233693.this.loadRepeatMode();
                sharedPlaylist = Audio233693.this.loadShuffleMode();
                Playlist sharedPlaylist4 = Audio233693_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist4 != null) {
                    Audio233693.this.playlist = sharedPlaylist4;
                    Audio233693.this.playlist.repeatMode = sharedPlaylist3;
                    Audio233693.this.playlist.shuffleMode = sharedPlaylist;
                    Audio233693.this.mergeServicePlaylist(Audio233693.this.playlist);
                    Audio233693.this.refreshList();
                    Audio233693.this.updateShuffleIndicator(Audio233693.this.loadShuffleMode());
                    Audio233693.this.updateRepeatIndicator(Audio233693.this.loadRepeatMode());
                    if (rememberCurrentTrack) {
                        Audio233693.this.audioService.setPlaylist(Audio233693.this.playlist);
                        Audio233693.this.audioService.trackIndex = 0;
                    }
                }

                // Expansion is finished, so the refresh animation stops whether or not a playlist
                // was available.
                Audio233693.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app715704.Audio233693.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect here.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus playlistStatus1 = PlaylistStatus.valueOf(playlistStatus);
                    switch (playlistStatus1) {
                        case ERROR_EXPANDING:
                            Audio233693.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. State changes
     * adjust buttons, seek bar and blink, then redraw the rows; position, now-playing text and
     * error broadcasts update the seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio233693.this.isPlayingCurrentPlaylist()) {
                return;
            }

            String event;
            if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                event = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                int iPlayerType = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                // STATE carries the name of an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(event)) {
                    // A new track is starting: title from the service, pause button shown, blink
                    // stopped with the time visible, and progress reset to 0:00.
                    case Preparing:
                        if (Audio233693.this.audioService != null) {
                            Audio233693.this.setTitleText(Audio233693.this.audioService.getNowPlayingText());
                        }

                        Audio233693.this.updatePlayPauseButtons(true);
                        if (Audio233693.this.blinker != null && Audio233693.this.currentTimeView != null) {
                            Audio233693.this.blinker.stop();
                            Audio233693.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Audio233693.this.seekBar != null) {
                            Audio233693.this.seekBar.setProgress(0);
                        }

                        Audio233693.this.setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been dropped in onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no_track string.
                    case Stopped:
                        if (Audio233693.this.seekBar == null) {
                            Audio233693.this.seekBar = (SeekBar) Audio233693.this.findViewById(R.id.seekbar);
                        }

                        if (Audio233693.this.seekBar != null) {
                            Audio233693.this.seekBar.setProgress(0);
                        }

                        Audio233693.this.setCurrentTimeText("0:00");
                        Audio233693.this.updatePlayPauseButtons(false);
                        if (Audio233693.this.blinker != null && Audio233693.this.currentTimeView != null) {
                            Audio233693.this.blinker.stop();
                            Audio233693.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Audio233693.this.statusText != null && !Audio233693.this.statusText.equals(Audio233693.this.getString(R.string.no_track))) {
                            Audio233693.this.setTitleText("");
                        }
                        break;
                    // updateProgressUi restarts the one-second ProgressUpdater loop.
                    case Playing:
                        Audio233693.this.updateProgressUi();
                        Audio233693.this.updatePlayPauseButtons(true);
                        if (Audio233693.this.blinker != null && Audio233693.this.currentTimeView != null) {
                            Audio233693.this.blinker.stop();
                            Audio233693.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and blinks the elapsed time until playback
                    // resumes or stops.
                    case Paused:
                        Audio233693.this.updatePlayPauseButtons(false);
                        if (Audio233693.this.blinker != null) {
                            Audio233693.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so per-track state follows the player.
                RecyclerView.Adapter adapter = Audio233693.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio233693.this.seekBar != null) {
                    int event1 = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                    Audio233693.this.seekBar.setProgress(event1);
                    Audio233693.this.setCurrentTimeText(TimeFormatter.format(event1));
                }
            } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; a non-empty text while stopped is
                // blanked unless the title shows no_track, matching the Stopped handling.
                event = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                if (event != null && event.length() != 0) {
                    if (Audio233693.this.audioService != null && Audio233693.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio233693.this.statusText != null && !Audio233693.this.statusText.equals(Audio233693.this.getString(R.string.no_track))) {
                        event = "";
                    }
                } else {
                    event = Audio233693.this.getString(R.string.no_track);
                }

                Audio233693.this.setTitleText(event);
            } else if (!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message leaves it
                // unchanged.
                event = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                if (event != null) {
                    Audio233693.this.setTitleText(event);
                }
            }
        }
    }

    /**
     * On connect the cache service is taken from the binder and asked to use the
     * Audio233693_cache.dat cache.
     */
    public class AudioCacheServiceConnection implements ServiceConnection {
        public AudioCacheServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio233693.this.cacheService = (AudioCacheService) binder.serviceReference.get();
            Audio233693.this.cacheBound = true;
            Audio233693.this.cacheService.requestCache("Audio233693_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio233693.this.cacheBound = false;
            Audio233693.this.cacheLoader = null;
        }
    }

    /**
     * After connecting, the UI is refreshed, blinking starts if the player is paused, and the two
     * sides agree on one playlist.
     */
    public class AudioServiceConnection implements ServiceConnection {
        public AudioServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio233693.this.audioService = (AudioService) binder.serviceReference.get();
            Audio233693.this.serviceBound = true;

            Audio233693.this.updateProgressUi();
            if (Audio233693.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio233693.this.blinker != null) {
                    Audio233693.this.blinker.start();
                }
            }

            // If the service holds a non-empty playlist that is the same as the activity's, the
            // activity adopts the service's object so both share cursor and order. If the
            // service's playlist is missing or empty, it receives the activity's; a different
            // non-empty playlist is left alone.
            if (Audio233693.this.playlist != null && Audio233693.this.audioService != null) {
                Playlist servicePlaylist = Audio233693.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio233693.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio233693.this.playlist = servicePlaylist;
                        Audio233693.this.audioService.trackIndex = 0;
                        Audio233693.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio233693.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio233693.this.audioService.setPlaylist(Audio233693.this.playlist);
                    Audio233693.this.audioService.trackIndex = 0;
                    Audio233693.this.audioService.setAutoPlay(false);
                }

                if (Audio233693.this.refreshPending) {
                    Audio233693.this.playTrackAt(0);
                    Audio233693.this.refreshPending = false;
                }
            }

            // Indicators are refreshed from stored preferences after the playlist hand-over.
            Audio233693.this.updateShuffleIndicator(Audio233693.this.loadShuffleMode());
            Audio233693.this.updateRepeatIndicator(Audio233693.this.loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio233693.this.serviceBound = false;
        }
    }

    /**
     * Repeats every 1000 ms while the service plays and the seek bar exists; onStop nulling the
     * seek bar or playback stopping ends the chain.
     */
    class ProgressUpdater implements Runnable {
        ProgressUpdater() {
        }

        @Override
        public void run() {
            if (Audio233693.this.audioService != null) {
                if (Audio233693.this.seekBar != null) {
                    int position = Audio233693.this.audioService.getPosition();
                    if (position != -1) {
                        Audio233693.this.seekBar.setProgress(position);
                        Audio233693.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio233693.this.seekBar.setProgress(position);
                        Audio233693.this.setCurrentTimeText("0:00");
                    }

                    if (Audio233693.this.audioService.isPlaying()) {
                        Audio233693.this.seekBar.postDelayed(this, 1000L);
                    }
                }

            }
        }
    }

    /**
     * Each run flips the elapsed-time view between visible and invisible; timing comes from
     * BlinkTimer, and nothing happens before the view has been looked up.
     */
    class BlinkCallback implements Runnable {
        BlinkCallback() {
        }

        @Override
        public void run() {
            if (Audio233693.this.currentTimeView != null) {
                if (Audio233693.this.blinkVisible) {
                    Audio233693.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio233693.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio233693.this.blinkVisible = !Audio233693.this.blinkVisible;
            }

        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and the player's state, one
     * pass over the playlist off the main thread. It returns whether anything changed, and
     * onPostExecute then redraws the rows. The activity field must be set before execute, since
     * doInBackground uses it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233693 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean deleteExpiredFiles = CacheSettings.isCacheEnabled();
                boolean queueAutoDownloads = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isServicePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item is used, which matches
                    // no track, so none of this playlist's tracks is treated as current.
                    AudioItem curItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUrl = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(curItem);
                            if (this.activity.cacheService.contains(trackUrl)) {
                                CacheItem cacheState = this.activity.cacheService.getItem(trackUrl);
                                // A cached entry is dropped unless expired-file deletion is on
                                // and the file is still on disk. With deletion off, every cached
                                // entry goes. With it on, only entries whose file is already gone
                                // are dropped.
                                if (cacheState.cached && !(deleteExpiredFiles && this.activity.isCachedFileAvailable(trackUrl))) {
                                    this.activity.cacheService.putBoolean(trackUrl, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state1 = cacheState.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // handed to the downloader; otherwise a PLAYING or STREAMING mark
                                // on a track that is no longer current becomes STOPPED.
                                if (queueAutoDownloads && state1 == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        this.activity.cacheService.downloadAudio(track.uri, false, false);
                                    }
                                } else if ((state1 == CacheItem.CacheState.PLAYING || state1 == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.putItem(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; a stopped player leaves its mark as it is.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.putItem(trackUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.putItem(trackUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.putItem(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track to mark, so only the cached
                    // flags are checked against the files.
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem curItem = this.activity.playlist.getItem(i);
                        if (curItem != null) {
                            String curUrl = curItem.uri;
                            if (this.activity.cacheService.contains(curUrl) && this.activity.cacheService.getItem(curUrl).cached
                                    && !(deleteExpiredFiles && this.activity.isCachedFileAvailable(curUrl))) {
                                this.activity.cacheService.putBoolean(curUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // The result is boxed for the untyped AsyncTask and unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
