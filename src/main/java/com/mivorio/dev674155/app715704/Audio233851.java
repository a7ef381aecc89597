/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService. onCreate
 * either builds the list straight from resource arrays or asks Audio233851_PlaylistManager to load
 * or expand a saved JSON copy, whose broadcasts PlaylistManagerReceiver turns into the new list
 * and syncs with the service's list. Playback commands go to AudioService as intents with actions
 * it supplies; its state broadcasts return to AudioServiceReceiver, which drives the seek bar,
 * times, title and play/pause buttons. Shuffle and repeat modes live in shared preferences and are
 * copied onto both lists. Per-track context actions cover track info, caching, sharing and
 * ringtone setting.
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
 * The activity is its own button click listener and its own PlaylistAdapter track click and
 * context menu listener; refreshPlaylistView passes this for the adapter's first three constructor
 * arguments.
 */
public class Audio233851 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Callers check it
     * for null before use; with no service, playback commands are simply not sent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. When it is null, the download and delete context actions fall back
     * to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheStatusTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * URL compared by isDifferentFromLastHtml. A live track whose URL equals it skips the network
     * fetch in onPrepareDialog and is shown with an empty result. Saved under LastBad7Html and
     * restored in onCreate.
     */
    volatile String lastBadHtml;

    private int toolbarColor;

    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager broadcasts a
     * loaded or expanded list, and onServiceConnected swaps in the service's own instance when
     * both have the same content, so from then on both sides work on one object.
     */
    private Playlist playlist;
    /**
     * Passed to AppLabel.get to build the share text when no track text is available.
     */
    int shareLabelId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * showingTrackInfo and the trackInfo strings below hold what dialog 2 displays.
     * onSaveInstanceState writes them all and onCreate reads them back, so after recreation
     * onPrepareDialog can refill the dialog without a new lookup.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is fetching; non-null while a lookup is pending. It is
     * parcelled under GettingTrackInfo, and a non-null value after restore makes onCreate load the
     * playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so cancelling dialog 3 or destroying the activity can stop it.
     */
    TrackInfoTask trackInfoTask;

    private CacheStore pendingDialog;
    /**
     * pendingPermissionType (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType (the
     * playlist index) carry a ringtone request across the write settings screen and the storage
     * permission prompt. -1 in both means nothing is pending; the handlers reset both once a
     * request ends.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneType = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * normalColor tints the transport buttons, title and time text; accentColor tints the shuffle
     * and repeat indicators in their off state. applyToolbarColors overwrites both.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is absent. It is saved
     * as StatusText, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * True only between onServiceConnected and a disconnect or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * When true, the next onServiceConnected or refreshPlaylistView that finds both a list and a
     * service starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can show the
     * progress later. Both survive recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * The refresh item found in onCreateOptionsMenu, or null before the menu is built or when the
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays are expanded by Audio233851_PlaylistManager rather than built in
     * place. It decides whether onStop saves the JSON file and whether onRestart reloads or
     * re-expands the list.
     */
    private boolean playlistExpandable;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoComponent1;
    /**
     * Vertical scroll of the track info text, restored after the dialog is laid out and reset to 0
     * for each new result.
     */
    int trackInfoScrollY;

    /**
     * Context menu entries for ringtone, notification and alarm sounds appear only when the
     * matching flag is true; onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    private static boolean initialFlag = true;
    /**
     * Static, so one checker serves every instance of the activity.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * shareMenuEnabled adds a share entry to each track's context menu; shareActionEnabled keeps
     * the toolbar share item as an always-shown action instead of removing it.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean retainingInstance;

    /**
     * Blink phase: when true the next tick makes the time view visible, when false it hides it.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks.
     * The Stopped, Preparing and Playing broadcasts start the timer; Paused, onDestroy and a
     * service found paused on connect stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Screen rotation captured in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one track. Example: title "Song", artist "Band", year "1999" gives
     * "Song (Band, 1999)"; with only album "LP" it gives "Song (LP)". A track without a title
     * falls back to its URL or to an empty string. showsUrl appends the URL after a space. A
     * non-empty result passes through the listening_to format; a null item gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses hold the non-empty fields in artist, album, year order, comma
                // separated; album and year alone give "Song (LP, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) nowPlaying += ", " + album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An untitled track never gets the URL suffix; its URL, when present, is the whole
                // text.
                nowPlaying = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty text stays empty rather than being formatted, so callers can test its length
        // and substitute the app label.
        String text = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return text;
    }

    /**
     * A titleBarTextColor of -1 means take the text colour of the toolbar_theme attribute; any
     * other value is used directly. Called with -1 from onCreate and again from
     * onToolbarSwatchReady with the colour found there.
     */
    private void applyToolbarColors(int titleBarTextColor) {

        if (titleBarTextColor == -1) {
            int resolvedId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolvedId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolvedId));
            }
        } else {
            normalColor = titleBarTextColor;
        }

        // The accent starts equal to the normal colour, so it is defined even when toolbar_theme
        // does not resolve.
        accentColor = normalColor;

        // The theme attribute is resolved a second time to derive the accent from the theme's
        // secondary text colour, with normalColor handed to getSecondaryTextColor.
        int resolvedId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolvedId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resolvedId), normalColor);
        }

        // Each view is looked up by id and skipped when absent, so a layout lacking some controls
        // does not throw here.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Only the shuffle and repeat indicators take the accent; updateShuffleIndicator and
        // updateRepeatIndicator switch them to normalColor when their mode is on.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(normalColor);
        }
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether a parent is reachable, passing the fixed key
        // "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Installs audio_main; onCreate relies on R.id.recycler from it, which it uses without a
        // null check.
        setContentView(R.layout.audio_main);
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
    protected void onStart() {
        super.onStart();

        // The preference is read before binding, so each start sees its current value.
        playbackType = PodcastPreferences.getPlayerType(this);

        // Two flags guard binding. bindRequested stays true from bindService until onStop unbinds,
        // so an onStart that runs again before the connection arrives does not bind a second time.
        // onStop clears both flags whenever a bind was requested or made.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action carries PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if
            // needed, and the service object arrives later in serviceConnection.
            Intent serviceIntent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so every start and stop pair registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // If the service is not connected yet this disables the seek bar; onServiceConnected calls
        // it again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The JSON copy is written only for expandable lists, and not while the manager reports
        // that it is saving or expanding.
        if (playlistExpandable && !Audio233851_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet, which still has
        // to be undone.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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

        // Cleared so they are looked up again: setTrackTitleText and updateSeekBar find the views
        // afresh, and a null titleView makes the next updateSeekBar reload the title from the
        // service.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and drops any deferred request to show it.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a running lookup so its result does not open a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Only the field is cleared; the unbind itself already happened in onStop.
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list scroll, playback state and current index to the activity's own preferences.
        savePlaybackPosition();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from a stopped state an expandable list re-reads the manager's status:
        // EXPANDED triggers a fresh expand, SAVED a load that accepts a file up to a day old;
        // other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio233851_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Overridden with an empty body, so the base activity's version does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is in progress; onCreate treats its
        // presence as a reason to restore track info.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live dialog only while it is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoComponent1 != null) {
            View scrollview = trackInfoComponent1.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // onCreate reads these same keys back, so a key renamed here must change there too.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Asks the manager service to LOAD Audio233851_playlist.json with the given maximum age;
     * onCreate passes 0 when track info was open and a day otherwise. The manager's answer arrives
     * at PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.action.LOAD",
                null, this, Audio233851_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233851_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233851_activity_title);

        // Inflates the music_controls layout into the stub. setInflatedId(NO_ID) lets the inflated
        // root keep the id from its own layout, which onToolbarSwatchReady looks up as
        // music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next and both indicators are routed to onClick; the play and
        // pause buttons are cached for updatePlayPauseButtons.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // initTrackInfo becomes true when the saved state shows the track info dialog open or a
        // lookup pending, which forces a fresh playlist load below.
        boolean initTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            initTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before the service reconnects.
            if (statusText != null) setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When no manager job is running, the list is decided here: expandable arrays go through
        // the manager (showing the refresh progress), others are built directly from the four
        // resource arrays with the stored modes and shown at once.
        if (!Audio233851_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233851_track_types, R.array.Audio233851_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 when track info is involved, so the file is reloaded rather
                // than reused; otherwise one day.
                startPlaylistLoad(showingTrackInfo || initTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The direct path stores the list under the same storage key that expandPlaylist
                // uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio233851/playlist_715704_674155_233851";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio233851_track_files,
                        R.array.Audio233851_track_titles,
                        R.array.Audio233851_track_descriptions,
                        R.array.Audio233851_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadPlaylistMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A manager job already runs, so its broadcast will deliver the list. The expandable
            // flag is recomputed only without saved state, since saved state carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233851_track_types, R.array.Audio233851_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand in progress shows the refresh progress again, possibly deferred until the
            // menu exists.
            if (Audio233851_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display can be absent, in which case displayRotation stays -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme colours now; palette colours may arrive later through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Stores the first fully visible row under listIndex, and with a list also the playback state
     * name and current index. refreshPlaylistView scrolls back to listIndex when the list is
     * shown.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list, so 0 is stored
            // instead.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when connected and the service's list has the same content as this one. It gates
     * seeking, previous and next, the play/pause buttons and every AudioServiceReceiver update.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the write settings permission has no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when there is no TelephonyManager; otherwise false only for PHONE_TYPE_NONE. It hides
     * the ringtone entry and refuses ringtones on devices without a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telm != null) {
            hasTelephony = telm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is kept
     * for onCreateOptionsMenu.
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
     * Also drops any deferred request, so a menu built later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Posted on the seek bar by updateSeekBar; each run moves the bar and time text to the service
     * position and re-posts itself a second later while playing. The chain ends when playback
     * stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means unknown and shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disabled while there is no service or it plays another list, so the user cannot seek
            // into unrelated playback.
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
            } else {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so progress values and seekTo use the
                    // same unit the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded only after titleView was cleared, by onStop or
                    // playTrackAt.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    // -1 from getPosition or getDuration shows "0:00" rather than formatting the
                    // sentinel.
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count; the seek goes to the service only while it holds
                        // this list, but the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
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

                // Runs after every enabled refresh so the buttons match the service's current
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Steps of the track info helpers (TrackInfoCallback, ShowTrackInfoRunnable): the lookup has ended, and the dialog opens at
    // the top.
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URL or one equal to lastBadHtml, true otherwise.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called with a finished track-info result. The work is posted to handler, which belongs to
     * the thread that created the activity, so the dialog calls run there. A null result, or the
     * very instance returned by TrackResult.empty(), shows just the title and an empty stream
     * block. A failed fetch (null) only removes the progress dialog and toasts.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(result == null ? new Audio233851TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the progress dialog, so the next showDialog(3) builds
                    // a new one.
                    removeDialog(3);

                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A found song title is added after a blank line: item "Station" and song
                        // "Tune" give "Station", two separators, then "Tune".
                        String delim = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + delim + delim + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        String isOnline;
                        if (result.online != 0) isOnline = getString(R.string.metadata_status_online);
                        else isOnline = getString(R.string.metadata_status_offline);
                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak, max, bitrate; a remote file has none.
                        trackInfoShoutcast = !item.source.isLive() ? "" : isOnline + delim +
                                currentListeners + delim +
                                peakListeners + delim +
                                maxListeners + delim +
                                bitrate;
                    }
                    // A remote file's tags; empty for a stream.
                    trackInfoArtist = result != null ? result.artist : "";
                    trackInfoAlbum = result != null ? result.album : "";
                    trackInfoYear = result != null ? result.year : "";
                    trackInfoDescription = item.description;
                    // Reset so the new result opens at the top.
                    trackInfoScrollY = 0;

                    // showDialog(2) builds the dialog once through onCreateDialog; onPrepareDialog
                    // then fills it from the fields set above.
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF;
     * setRepeatMode writes the same key.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws IllegalArgumentException when the stored name matches no constant.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // With no stored value the fallback order is the local list, then the service, then OFF.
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
     * Reads PLAYLIST_MODE from the same preferences, defaulting to SEQUENTIAL; setShuffleMode
     * writes it. The fallback order matches loadRepeatMode.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * SEQUENTIAL and unknown modes draw the shuffle icon in the accent colour; SHUFFLE keeps the
     * current drawable and tints it normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in accent; ONE_TRACK uses the repeat-one
     * icon and ALL_TRACKS the plain icon, both in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles this list. The service list is reshuffled only when there is no local list or
     * hasSameOrder is false for it. The mode is persisted under PLAYLIST_MODE, which
     * loadPlaylistMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null and stays silent; the indicator click passes a message to
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service, the local list, the indicator and REPEAT_MODE in that order,
     * then toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The one listener serves both OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request and asks the user to grant write settings. OK opens the system
     * screen for this package with request code 50, answered in onActivityResult; Cancel or
     * dismissal clears the pending values.
     */
    private void requestWriteSettingsFor(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingRingtoneType = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Stores the request, then either prompts for storage permission or, when already granted,
     * sets the sound immediately. The permission request code equals type, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void requestStoragePermissionFor(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingRingtoneType = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // With a rationale due, a confirm dialog explains first and the system prompt follows
            // only on OK; otherwise the prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system permission request dialog.
                                        ActivityCompat.requestPermissions(Audio233851.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
                // other type sets nothing.
                case 1: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionFor; the index is taken from
     * pendingRingtoneType since the callback carries none. A denial or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both pending values are cleared for every request code, including those passed to super.
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the write settings screen; its result code is ignored and the permission is
        // checked directly. When granted with a request pending, the flow continues with the
        // storage permission step.
        if (requestCode == 50) {
            // check whether the settings permission has actually been granted
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingRingtoneType != -1) {
                    requestStoragePermissionFor(pendingPermissionType, pendingRingtoneType);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the bind started in onStart or playTrackAt; the service object arrives only here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which is unwrapped and cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Now that the service exists, the seek bar can be enabled and filled.
            updateSeekBar();

            // A service already paused on connect gets no blinking time.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes this activity's list.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // With the same content the service's instance replaces the local one, and the
                    // adapter is pointed at it. With different content the service keeps its list
                    // and this screen keeps its own.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // A pending refresh starts track 0 once the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators come from stored preferences rather than the service, so they match the
            // options menu checks.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache is requested under Audio233851_cache.dat once the connection arrives.
            cacheService.requestCache("Audio233851_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an always-visible action with its icon, or removed from the
        // menu entirely.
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

        // The refresh item is kept only for expandable lists; a progress request deferred by
        // showRefreshAction is honoured now.
        if (needRefreshAction) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The current scroll and state are saved before a new expand replaces the list.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Sends the stop action as an intent even though the service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The share text prefers the service's now-playing text, unless it equals no_track,
            // followed by the URL for items that show it. Otherwise the local current item goes
            // through buildNowPlayingText, and an empty result falls back to the app label.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item2);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // Shuffle entries leave handled false, so the result comes from
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat entries act only when a local list exists.
            case R.id.repeat_mode_off: {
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
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                // Marks the submenu entry matching the stored shuffle mode each time the menu is
                // prepared.
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // Unknown repeat modes check the off entry, matching updateRepeatIndicator.
                switch (repeatMode) {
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
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns "audio_event": the lowercased label followed by "_event".
     */
    private static String getEventName() {
        String eventLabel = "Audio";
        return eventLabel.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio233851_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds a list shell with the storage key and stored modes, hands it to the manager, then
     * sends EXPAND with the four resource array ids and the JSON file name. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh progress stays visible until then.
     */
    private void expandPlaylist() {

        final String PLAYLIST_FILENAME = "Audio233851_playlist.json";
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233851_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio233851/playlist_715704_674155_233851";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlistBuilt = builder.build();

        // The shell travels through the manager's static slot, not the intent, so it is set before
        // the request goes out.
        Audio233851_PlaylistManager.setCurrentPlaylist(playlistBuilt);

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233851_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233851_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233851_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233851_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to the file; onStop and PLAYLIST_LOADED save
        // it again later.
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only points it at the current list, then scrolls to
     * the row stored under listIndex.
     */
    private void refreshPlaylistView() {
        int resId = R.layout.audio_list_row_audio233851;
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, resId);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int position = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(svcPlaylist);

                // With a refresh pending, track 0 starts when the service is stopped, or paused on
                // a different list; a paused same list or a playing service is left alone.
                boolean resetPlaylist = audioService.isStopped() ||
                        audioService.isPaused() && !sameList;

                if (resetPlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service plays this
     * list; a service playing another list shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playActive = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog progressDialog = null;

        switch (id) {
            // Dialog 2 shows the track info view; OK and cancel both clear showingTrackInfo so a
            // later save does not record it as open.
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoComponent1 = inflater.inflate(R.layout.audio_track_info, null);

                progressDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoComponent1)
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
            }
            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the lookup and
            // removes the dialog, so the next showDialog(3) builds a fresh one and starts a new
            // lookup.
            case 3: {
                progressDialog = new ProgressDialog(this);
                ((ProgressDialog) progressDialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) progressDialog).setIndeterminate(true);
                ((ProgressDialog) progressDialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                progressDialog = super.onCreateDialog(id);
                break;
            }
        }
        return progressDialog;
    }

    /**
     * Managed dialogs call this on every show, so dialog 2 is refilled from the fields each time
     * and dialog 3 starts its lookup each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of the artist, album, year, trackInfoShoutcast and description sections shows
            // its heading, rule and text only when its string is non-empty; the title always
            // shows, with track_has_no_title as fallback.
            if (showingTrackInfo && trackInfoComponent1 != null) {
                View subview = trackInfoComponent1.findViewById(R.id.title_text);
                if (subview != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        ((TextView) subview).setText(trackInfoTitle);
                    } else {
                        ((TextView) subview).setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoComponent1.findViewById(R.id.artist_heading);
                View artistComponent1 = trackInfoComponent1.findViewById(R.id.artist_line);
                subview = trackInfoComponent1.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistComponent1 != null) {
                        artistComponent1.setVisibility(View.VISIBLE);
                    }
                    if (subview != null) {
                        ((TextView) subview).setText(trackInfoArtist);
                        subview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistComponent1 != null) {
                        artistComponent1.setVisibility(View.GONE);
                    }
                    if (subview != null) {
                        subview.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoComponent1.findViewById(R.id.album_heading);
                View albumComponent1 = trackInfoComponent1.findViewById(R.id.album_line);
                subview = trackInfoComponent1.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumComponent1 != null) {
                        albumComponent1.setVisibility(View.VISIBLE);
                    }
                    if (subview != null) {
                        ((TextView) subview).setText(trackInfoAlbum);
                        subview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumComponent1 != null) {
                        albumComponent1.setVisibility(View.GONE);
                    }
                    if (subview != null) {
                        subview.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoComponent1.findViewById(R.id.year_heading);
                View yearComponent1 = trackInfoComponent1.findViewById(R.id.year_line);
                subview = trackInfoComponent1.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearComponent1 != null) {
                        yearComponent1.setVisibility(View.VISIBLE);
                    }
                    if (subview != null) {
                        ((TextView) subview).setText(trackInfoYear);
                        subview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearComponent1 != null) {
                        yearComponent1.setVisibility(View.GONE);
                    }
                    if (subview != null) {
                        subview.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoComponent1.findViewById(R.id.shoutcast_heading);
                View shoutcastComponent1 = trackInfoComponent1.findViewById(R.id.shoutcast_line);
                subview = trackInfoComponent1.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastComponent1 != null) {
                        shoutcastComponent1.setVisibility(View.VISIBLE);
                    }
                    if (subview != null) {
                        ((TextView) subview).setText(trackInfoShoutcast);
                        subview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastComponent1 != null) {
                        shoutcastComponent1.setVisibility(View.GONE);
                    }
                    if (subview != null) {
                        subview.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoComponent1.findViewById(R.id.description_heading);
                View descriptionComponent1 = trackInfoComponent1.findViewById(R.id.description_line);
                subview = trackInfoComponent1.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionComponent1 != null) {
                        descriptionComponent1.setVisibility(View.VISIBLE);
                    }
                    if (subview != null) {
                        ((TextView) subview).setText(trackInfoDescription);
                        subview.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // scrolling earlier would have no content height to move through.
                        final ScrollView scrollView = (ScrollView) trackInfoComponent1.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionComponent1 != null) {
                        descriptionComponent1.setVisibility(View.GONE);
                    }
                    if (subview != null) {
                        subview.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The lookup path follows the item: live with a new URL uses MetadataFetchTask, live
            // with lastBadHtml's URL shows an empty result at once, assets use MetadataTask, and
            // other files use StreamInfoTask.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Audio233851TrackLoadCallback listener = new Audio233851TrackLoadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    Audio233851TrackInfoCallback listener = new Audio233851TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            // The asset path gets the playlist folder as prefix: folder "tracks"
                            // and URI "a.mp3" open "tracks/a.mp3"; a null or empty folder leaves
                            // the URI alone.
                            String assetFilename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetFilename);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // An asset that cannot be opened ends the lookup and posts the
                            // fallback runnable instead.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio233851ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Its callback goes straight to showTrackInfoDialog, which posts the
                        // dialog work to handler.
                        StreamInfoTask task = new StreamInfoTask(info -> showTrackInfoDialog(item, info));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Dialog 3 shown with no pending item posts the error runnable.
                if (handler != null) {
                    handler.post(new Audio233851TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Sends the current list to the manager's static slot, then asks it to SAVE to
     * Audio233851_playlist.json; the result is the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.action.SAVE",
                null, this, Audio233851_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233851_playlist.json");
        Audio233851_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices, such as a click on no valid row, are ignored.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id is the track index put there by onCreateTrackContextMenu; -1 goes to super.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // Stores the item and shows dialog 3, whose onPrepareDialog starts the lookup.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download only items that are downloadable and not live; they
                // differ in the autoplay flag, true for 11 and false for 12.
                case 11: { // cache to device and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: { // cache to device only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 14: // play
                // Play from the menu goes through playTrackAt like a row click.
                case 15: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this list's content and
                        // the index can be selected. trackIndex and autoplay are reset as in
                        // every other hand-over to the service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // When the service is on this track, it seeks to 0 and the stored offset is
                // cleared; otherwise only the stored offset is cleared through the cache service.
                // Rows are redrawn when anything changed.
                case 18: { // reset playback position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            changed = true;
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            // Without a matching service track, only the cache's stored position
                            // is reset.
                            cacheService.putInt(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete from device
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // The write settings permission is checked first; requestStoragePermissionFor then
                // handles storage permission and the setting itself.
                case 1: { // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, index);
                        } else {
                            requestWriteSettingsFor(1, index);
                        }
                    }
                    break;
                }
                case 2: { // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, index);
                        } else {
                            requestWriteSettingsFor(2, index);
                        }
                    }
                    break;
                }
                case 3: { // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, index);
                        } else {
                            requestWriteSettingsFor(3, index);
                        }
                    }
                    break;
                }
                // An empty share text falls back to the app label, as in the options menu.
                case 4: { // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Unknown groups return super's answer directly.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets the local current index, then hands the whole list to the service and sends PLAY with
     * TRACK_INDEX. Nothing is sent without an adapter row at index or without a service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing titleView makes the next updateSeekBar reload the now-playing title.
                titleView = null;

                // The PLAY intent doubles as the bind intent when not bound; once bound, the seek
                // bar refreshes at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play restarts from the local current index, or index 0 without a list, and
                    // hands the whole list to the service first.
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list; otherwise they
                // only move the local current index and redraw the rows.
                if (isPlaybackActive()) {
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
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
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
            } else if (id == R.id.indicator_shuffle) {

                // The indicator toggles between SEQUENTIAL and SHUFFLE based on the stored mode,
                // and toasts the new state.
                Playlist.ShuffleMode playlistMode = loadPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a list, a valid index, a non-live item, and
     * telephony for ringtones; each failure toasts its own message. On success SetRingtoneService
     * gets the item, folder and type, and reports back to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // proceed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so saved state carries the text even when no
     * title view exists.
     */
    private void setTrackTitleText(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A single Toast is reused with its text replaced on each call; empty and null messages are
     * skipped.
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

    // Hands the loaded playlist to the audio service, keeping its current track in sync.
    private void syncPlaylistWithService(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                // if we have identical list objects, no index sync is needed
                if (!svcList.matches(playlist)) {
                    // When the service's list holds different content, this returns before handing
                    // anything over, so the service keeps playing its own list.
                    if (!svcList.isSamePlaylist(loadedList)) {
                        return;
                    }
                    int currentIndex = svcList.getCurrentIndex();
                    // If the service list has no current index, or the loaded list's item there is
                    // not the service's current item, the index is looked up in the loaded list. It
                    // stays unset when no track matches.
                    if (currentIndex == -1 || !AudioItem.areSame(loadedList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // fall back to matching the track by its URL
                                currentIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the loaded list's current index as
                    // it was.
                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's playback state before replacing the
                // service's list.
                loadedList.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no list, which then simply takes the loaded one.
            audioService.setPlaylist(loadedList);
            audioService.trackIndex = 0;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int textColor) {

        // A titleColor of -1 means no colour, so the controls' background is left as it is.
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Recognises both ringtone service results but does nothing further with either.
     */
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
     * Applies the manager's results. LOADED and EXPANDED replace the list, copy the stored modes
     * onto it, sync it with the service and redraw; NOT_LOADED starts an expand; ERROR with
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old list before it is replaced: true when the service has no
                // list or the same content. It is true only with a non-null service, so the
                // setPlaylist call below always has one.
                boolean matchingListLoaded = false;
                if (audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    matchingListLoaded = svcList == null || svcList.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadPlaylistMode();

                Playlist loadedList = Audio233851_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Syncs the service's current index into the new list before the views redraw
                    // from it.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is written back to the file right away.
                    savePlaylistFile();

                    if (matchingListLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Refreshes the seek bar for the new list; a paused service also stops the
                    // blink.
                    updateSeekBar();

                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded leads to a fresh expand from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingListLoaded = false;
                if (audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    matchingListLoaded = svcList == null || svcList.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadPlaylistMode();

                Playlist loadedList = Audio233851_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (matchingListLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The progress goes away even when the manager had no list to return.
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    // valueOf throws when STATUS holds a name not in PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this list, so another screen's
            // playback never changes these views.
            if (isPlaybackActive()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // STATE holds an enum name; valueOf throws on an unknown or missing one.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                    switch (playbackState) {
                        // Stopped rewinds the bar and time, shows play, starts the blink and
                        // blanks the title unless it already reads no_track.
                        case Stopped: {

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }

                            break;
                        }
                        // Preparing shows the service's title and the pause button while the time
                        // resets to "0:00".
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }
                        // Playing restarts the one-second polling through updateSeekBar.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        // Paused shows play and stops the blink; the time view keeps whatever
                        // visibility it had.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }

                            break;
                        }
                        default:
                            break;
                    }

                    // Rows are redrawn after any state change, so per-track state icons follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar only while a seek bar view is held.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title becomes no_track. A real title is blanked while
                    // the service is stopped and the status shows something other than no_track.
                    if (title != null && title.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }

                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitleText(title);
                } else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title until the next title update.
                    String error = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with playback off the main thread and returns a Boolean saying
     * whether rows need redrawing. activity must be set before execute, since doInBackground
     * dereferences it.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {

        Audio233851 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateLayout = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean confirmDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaybackPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of its current item.
                    AudioItem currentAudio = isPlaybackPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentAudio);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // check for orphaned data
                                boolean staleData = cacheItem.cached;
                                // A cached entry gets putBoolean(url, false) unless the
                                // remove-stale setting is on and a file exists at its cached path.
                                if (staleData) {
                                    boolean deleted = false;
                                    if (confirmDelete && activity.cacheService != null && url != null && url.length() > 0) {
                                        deleted = new File(activity.cacheService.getValue(url)).exists();
                                    }
                                    if (!deleted) {
                                        activity.cacheService.putBoolean(url, false);
                                        updateLayout = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Entries in QUEUED state are downloaded when auto download is on
                                // and the item is downloadable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaybackPlaylist || !isCurrentTrack) {
                                        activity.cacheService.putItem(url, CacheItem.CacheState.STOPPED);
                                        updateLayout = true;
                                    }
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while the
                            // service plays, PAUSED while it is paused, and no change when
                            // stopped.
                            if (isPlaybackPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItem(url, CacheItem.CacheState.STREAMING);
                                        updateLayout = true;
                                    } else {
                                        activity.cacheService.putItem(url, CacheItem.CacheState.PLAYING);
                                        updateLayout = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putItem(url, CacheItem.CacheState.PAUSED);
                                    updateLayout = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached check runs.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // check for orphaned data
                                boolean staleData = cacheItem.cached;
                                if (staleData) {
                                    boolean deleted = false;
                                    if (confirmDelete && activity.cacheService != null && url != null && url.length() > 0) {
                                        deleted = new File(activity.cacheService.getValue(url)).exists();
                                    }
                                    if (!deleted) {
                                        activity.cacheService.putBoolean(url, false);
                                        updateLayout = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed as Object because the task's result type is Object.
            return new Boolean(updateLayout);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateLayout = (Boolean) result;
            // Rows are redrawn only for a task that was not cancelled and changed something.
            if (!isCancelled() && updateLayout && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
