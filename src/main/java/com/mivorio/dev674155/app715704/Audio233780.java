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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for the control buttons (View.OnClickListener) and for row taps
 * and row context menus coming from PlaylistAdapter, so the adapter is built with this activity
 * passed in for both listener roles.
 */
@SuppressWarnings({"WeakerAccess", "Convert2Diamond", "SameParameterValue"})
public class Audio233780
    extends MivorioActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackContextMenuListener
{
    // Cache file name handed to AudioCacheService.requestCache as soon as cacheConnection reports
    // the cache service as connected.
    static final String AUDIO_CACHE_FILENAME  = "Audio233780_cache.dat";

    /***** Broadcast Receivers *****/

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Every service broadcast is ignored unless the bound service is playing a list that
            // isSamePlaylist reports as this screen's playlist, so playback of some other list
            // never changes these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    // PlaybackState.valueOf throws IllegalArgumentException for a name that is not
                    // a constant and NullPointerException when the STATE extra is absent, so the
                    // service is expected to always send a valid state name.
                    final String stateStr = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    switch (state) {
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast after a restart
                            // looks the view up again before resetting it to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stopping the blinker can leave the time text hidden halfway through
                            // a blink, so the view is forced back to VISIBLE after every stop.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no-track
                            // text, so the no-track message set by a NOW_PLAYING_TEXT_CHANGED
                            // broadcast is not wiped out.
                            if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // While preparing, the title comes straight from the service and the pause
                        // button is shown; position and elapsed time restart at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar reads duration and position from the service and, while
                        // playing, posts progressUpdater, which then keeps the bar moving once a
                        // second.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // On pause only the buttons change and the elapsed time starts blinking;
                        // the seek bar keeps its last position.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows draw playback state from the playlist, so the whole list is redrawn
                    // after any state change; recyclerView is set in onCreate and assumed non-null
                    // here.
                    final RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is written straight into the seek bar, whose maximum
                    // updateSeekBar sets from getDuration, so both values have to be in the same
                    // unit.
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no-track string. A non-empty text that
                    // arrives while the service is Stopped becomes blank, unless the title already
                    // shows the no-track string, in which case the new text is shown. Example:
                    // stopped, title "Song A", text "Song B" gives a blank title.
                    String text = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    // The condition before this branch reduces to the action being ERROR;
                    // TRACK_CHANGED matches no branch and changes nothing on screen. A missing
                    // message leaves the title as it is.
                    final String message = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    // Handles the replies of Audio233780_PlaylistManager: a loaded or expanded playlist replaces
    // the local one, a playlist that could not be loaded triggers an expansion, and an expansion
    // error collapses the refresh progress.
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced: true when the service has no playlist
                // yet or still holds the list that is about to be replaced, so the service should
                // move on to the new list.
                final boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are applied over whatever modes the manager's playlist carries,
                // so a reload never changes the user's shuffle or repeat choice.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Update playlist
                final Playlist newPlaylist = Audio233780_PlaylistManager.getCurrentPlaylist();
                // The manager passes its result through its static current playlist rather than
                // the intent; a null result leaves the screen as it was.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field assignment because syncServicePlaylist compares the
                    // service list with the playlist field.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Only the loaded path writes the list back through a SAVE request; the
                    // expanded path relies on the SAVE_AFTER_EXPANDING extra that expandPlaylist
                    // sends.
                    savePlaylist();

                    // When the service was playing the old list, it is handed the new instance and
                    // its trackIndex is reset to 0, as every other place that sets the service
                    // playlist also does.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Re-reads position and duration and enables or disables the seek bar for the
                    // new list.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so the list is rebuilt from the resource arrays;
                // the answer comes back as another broadcast.
                expandPlaylist();
            }
            else if ("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded path except that nothing is saved here, and the refresh
                // progress is collapsed at the end even when no playlist was delivered.
                final boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Update playlist
                final Playlist newPlaylist = Audio233780_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING collapses
                // the refresh progress, so other errors leave it running.
                final String statusName = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Implements a client binder to the selected AudioService.
     **/
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // The binder is cast to ServiceBinder and its weak-style serviceReference is read; a
        // binder of another type would throw a ClassCastException here.
        @Override
        public void onServiceConnected(final ComponentName classname, final IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused when the screen binds starts the blink straight
            // away, matching the Paused broadcast handling.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: a service with no or empty list gets the local list without autoplay; a
            // service on the same list has its own instance adopted here and given to the adapter,
            // so both sides share one list; a service on a different list is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending refresh starts the first track once and clears the flag so a later
                // reconnect does not restart playback.
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }

            }

            // The indicators are refreshed on every connect because the service may hold modes set
            // by another screen, while the saved preferences are what they show.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName classname)
        {
            // Only the flag is cleared; audioService keeps its reference, which onDestroy clears.
            serviceBound = false;
        }
    };

    /**
     * Implements a client binder to the AudioCacheService.
     **/
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName classname, final IBinder service)
        {
            // Same binder pattern as playerConnection; the cache is asked to load its data from
            // AUDIO_CACHE_FILENAME as soon as the connection exists.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.requestCache(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(final ComponentName classname)
        {
            cacheBound = false;
            // Dropping cacheTask with the connection stops any later use of the cache store from a
            // service that is gone.
            cacheTask = null;
        }
    };

    /**
     * Asynchronous task that brings the cache state of each track in line with the player.
     **/
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute: doInBackground and onPostExecute dereference it without a
         * null check.
         */
        Audio233780 activity;

        /**
         * Runs on a worker thread and reconciles the cache service's entry for each track with
         * reality, returning whether any entry was rewritten. Without a bound cache service or
         * playlist nothing is checked and the result is false.
         */
        final protected Object doInBackground(final Object... params)
        {
            boolean anyChanged = false;
            boolean usePrivateStorage;
            boolean autoDownload;
            boolean playingThisPlaylist;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled isCachedFile is never consulted and counts as false, so
                // every entry still flagged as cached gets its flag cleared.
                usePrivateStorage = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Find out what's going on with the audio service
                    playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Update each track cache state so it matches what's really in it
                    final AudioItem currentItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once, so a playlist swapped in on the UI thread during the
                    // loop is not picked up until the next run.
                    final int playlistSize = activity.playlist.size();
                    // isCancelled is checked before each track so cancel(true) from onStop ends
                    // the loop promptly instead of finishing the whole list.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                final boolean isCachedFile = usePrivateStorage &&
                                    activity.isCachedFile(itemUri);

                                // An entry flagged as cached whose file no longer exists is
                                // corrected. Example: cache enabled, cached true, file deleted
                                // gives putBoolean(uri, false) and a list refresh.
                                if (cacheItem.cached && !isCachedFile) {
                                    activity.audioCacheService.putBoolean(itemUri, false);
                                    anyChanged = true;
                                }
                                // Update playback state
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto download starts only entries waiting in QUEUED, and only
                                // for downloadable items that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is reset to STOPPED, which clears state left
                                    // by an earlier track.
                                    if (!(playingThisPlaylist && isCurrentItem)) {
                                        activity.audioCacheService.putItem(itemUri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current track's entry is rewritten on each run while it plays or
                            // is paused, so anyChanged is true then even if the state did not
                            // change; a stopped current track is left as it is.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(itemUri, CacheItem.CacheState.STREAMING);
                                        anyChanged = true;
                                    }
                                    else {
                                        activity.audioCacheService.putItem(itemUri, CacheItem.CacheState.PLAYING);
                                        anyChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()){
                                    activity.audioCacheService.putItem(itemUri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Back end service disconnected, indifferent state
                    final int playlistSize = activity.playlist.size();
                    // Without a bound player only the cached-file flags are corrected; playback
                    // states are left as they are.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            if (activity.audioCacheService.contains(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                final boolean isCachedFile = usePrivateStorage &&
                                    activity.isCachedFile(itemUri);

                                if (cacheItem.cached && !isCachedFile) {
                                    activity.audioCacheService.putBoolean(itemUri, false);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the generic AsyncTask result type can carry it; onPostExecute unboxes it.
            return new Boolean(anyChanged);
        }

        @SuppressWarnings("UnusedParameters")
        protected final void onPostExecute(final Object result)
        {
            // Runs on the UI thread; the list is redrawn only when something changed, and not at
            // all after cancel(true).
            if (!isCancelled()) {
                final boolean anyChanged = ((Boolean)result).booleanValue();
                if (anyChanged) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        protected final void onCancelled()
        {
        }
    }

    // Static, so one checker is shared by every instance of this activity; isParentReachable
    // passes it "material".
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    //** Names for analytics
    static private String getAnalyticsEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio233780_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of the activities treated as parents come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int titleColor, final int bodyColor)
    {
        // A title color of -1 means none was provided, so the controls keep their background;
        // applyToolbarColors treats -1 the same way for the body color.
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyColor);
    }

    // Passed to AppLabel.get to build the share text when nothing is known about the track.
    int shareLabelId = -1;
    private int toolbarColor;
    // Mirrors the last text given to setTrackTitle, even when no title view exists; it is saved in
    // the instance state and compared with the no-track string by the service receiver.
    private String statusText;

    /***** Constants *****/

    private static final int PERMISSION_REQUEST_SAVE_RINGTONE_FILE  = 1;
    // The three request codes double as pendingPermissionType values and as the cases that
    // setTrackAsSound and onRequestPermissionsResult dispatch on.
    private static final int PERMISSION_REQUEST_SAVE_NOTIF_FILE     = 2;
    private static final int PERMISSION_REQUEST_SAVE_ALARM_FILE     = 3;

    /***** Private variables *****/

    private int pendingPermissionType = -1;
    // Keep the requested sound type and track across the asynchronous permission and settings
    // round trips; -1 in either means nothing is pending.
    private int pendingTrackIndex = -1;

    private static boolean sessionStarted           = true;
    // Same file name is passed to the manager by load, expand and save requests so they all work
    // on one stored playlist.
    private static final String PLAYLIST_FILENAME   = "Audio233780_playlist.json";
    // Filled by showTrackInfo, read by onPrepareDialog for dialog 2 and saved in the instance
    // state so a rotated info dialog can be refilled without a new lookup.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Re-read from PodcastPreferences in every onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // One toast object is reused, so a new message replaces the one on screen instead of queuing
    // behind it.
    private Toast toast = null;
    private int accentColor 			= 0xDFFFFFFF;
    private int secondaryColor          = 0xDFFFFFFF;
    // May be replaced by the service's own instance in onServiceConnected, after which changes to
    // it also change what the service plays.
    private Playlist playlist;
    // The views here are looked up lazily and cached; trackTitleView is also set to null by
    // playTrackAt and onStop, and a null value makes updateSeekBar take the title from the
    // service.
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Set when the player connects, cleared only in onDestroy; every use checks it for null.
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	// serviceBinding is set before bindService so onStart does not bind twice while a connection
	// is still pending; onStop clears both after unbinding.
	private boolean serviceBound 		= false;
    private boolean serviceBinding      = false;
    private boolean cacheBound;

	// The ringtone, notification and alarm entries start disabled, so onCreateTrackContextMenu
	// does not add them and onContextItemSelected ignores their groups; both share options start
	// enabled.
	private boolean showRingtoneOption  = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption     = false;
    private boolean showShareContextOption  = true;
    private boolean showShareOption     = true;

    // When true, the next refreshPlaylistView or service connection starts track 0 and clears it;
    // onCreate resets it to false.
    private boolean refreshOnResume;

    // True between onRetainCustomNonConfigurationInstance and the next onPause.
    private boolean retainingInstance;

    /***** Private inner classes *****/

    private boolean blinkVisible = false;
    // Created with the activity on the UI thread, so work posted to it from task callbacks runs on
    // that thread.
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the elapsed time between visible and invisible; blinkVisible holds the
        // state the next tick applies, and the tick rate is set inside BlinkTimer.
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Assigned in onCreate and used without null checks by the receivers and click handlers.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Updates the playback progress information on the UI from the back-end Player.
     **/
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself on the seek bar every 1000 ms while the service reports playing. The
        // chain ends once playback stops, or once audioService or seekBar is null, which onStop
        // causes by clearing seekBar.
        public void run() {
            if (null == audioService) {
                return;
            }

            if (null == seekBar) {
                return;
            }

            // The service reports -1 when no position is known yet, so the time text shows 0:00
            // instead of a formatted value.
            final int current = audioService.getPosition();

            if (current != -1) {
                // Playback is already in progress
                seekBar.setProgress(current);
                setCurrentTimeText(TimeFormatter.format(current));
            }
            else {
                // Playback is just starting
                seekBar.setProgress(current);
                setCurrentTimeText("0:00");
            }

            // Keep updating until playback is stopped
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // For track info dialog
    private View trackInfoView;
    // Read from the dialog's scroll view in onSaveInstanceState and reapplied in onPrepareDialog;
    // the track info runnable resets it to 0 for each new lookup.
    int trackInfoScrollY;
    // Item whose track info is being fetched; dialog 3 reads it to start the lookup and
    // onSaveInstanceState stores it as a Parcelable so the lookup can restart after recreation.
    AudioItem pendingTrackItem;
    // Lookup in progress; cancelled by onDestroy or by cancelling dialog 3, and cleared when its
    // result is handed to showTrackInfoDialog.
    TrackInfoTask trackInfoTask;
    // volatile because it may be read from a worker thread; isNewHtml compares a track URI against
    // it, and it survives recreation through the instance state.
    volatile String lastBadHtml;
    // True while dialog 2 shows; onPrepareDialog only fills the dialog when it is set, and OK or
    // cancel clear it.
    boolean showingTrackInfo;

    // Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
    // playlist can be expanded.
    private boolean needRefreshAction;
    // Result of Playlist.isExpandable; drives loading in onCreate, reloading in onRestart and
    // saving in onStop.
    private boolean playlistExpandable;
    // The refresh action can be requested before the options menu exists, so this flag defers
    // expandActionView until onCreateOptionsMenu finds the menu item.
    private boolean startProgressPending;
    private SeekBar seekBar;
    // onStop cancels it.
    private CacheSyncTask metadataTask;
    private CacheStore cacheTask;

    /***** Inner classes **********/

    private String buildNowPlayingText(final AudioItem item)
    {
        // Result starts empty, so a null item or an item with neither title nor URI yields an
        // empty string; callers treat an empty string as "use the fallback text".
        String metadata = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Extras are joined in album, artist, year order inside brackets. Example: title
                // "Song", album "LP", no artist, year "Y" gives "Song (LP, Y)"; title "Song" with
                // only artist "Band" gives "Song (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    // At least one extra item
                    metadata = title + " (";
                    if (hasAlbum) {
                        metadata += album;
                        if (hasArtist) {
                            metadata += ", " + artist;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        metadata += artist;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                else {
                    // No extra items, just title
                    metadata = title;
                }
                // Items that show their URL get it appended after a space, but only when they have
                // a title.
                if (item.showsUrl()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += item.uri;
                }
            }
            else {
                // No title
                final String uri = item.uri;
                // Without a title the bare URI is used, whether or not the item normally shows its
                // URL.
                if (uri != null && uri.length() > 0) {
                    metadata = item.uri;
                }
            }
        }

        // A null item or one without title and URI gives an empty string.
        final String nowPlayingText = metadata.length() > 0 ? getString(R.string.listening_to, metadata) : "";
        return nowPlayingText;
    }

    // Sets a track as ringtone, notification or alarm sound once external storage writing is
    // allowed. The request code equals the type, so onRequestPermissionsResult can finish the same
    // work after the system dialog.
    private void setTrackAsSound(final int type, final int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        // Without the permission, an explanation dialog is shown first when the system asks for a
        // rationale; otherwise the system prompt is shown directly.
        final int permissionStatus = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type is used as the request code, so the result
                                    // comes back to the matching case in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio233780.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // The request code is the type, and pendingTrackIndex already holds the track for
                // when the result arrives.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Maps each request code to its RingtoneManager type; an unknown type does nothing.
            switch (type) {
                case PERMISSION_REQUEST_SAVE_RINGTONE_FILE:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SAVE_NOTIF_FILE:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SAVE_ALARM_FILE:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No permission callback follows this path, so the pending values are cleared here.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
         }
    }

    // The manager is started with the playlist file and a maximum age; the outcome arrives later
    // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    private void startPlaylistLoad(final long maxBundledAge)
    {
        // Load current playlist
        final Intent intent = new Intent(this, Audio233780_PlaylistManager.class);
        intent.setAction("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Callers pass 0 when a track info lookup or dialog is being restored and one day in
        // milliseconds otherwise (24*60*60*1000 = 86,400,000 in onRestart).
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxBundledAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final TrackResult metadata)
    {
        // The comparison is by identity, so only the exact instance from TrackResult.empty() counts
        // as "no metadata".
        if (metadata != null && metadata != TrackResult.empty()) {
            // With metadata, the title stacks the item title and the song title with a blank line
            // between. Example: "Station" and "Tune" give "Station", empty line, "Tune".
            final String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            StringBuilder builder = new StringBuilder();
            // The online flag is an int; any non-zero value reads as online.
            builder.append(
                (metadata.online != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
                .append(separator);
            builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator);
            builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator);
            builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator);
            builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            // A remote file has no stream details.
            trackInfoShoutcast = !item.source.isLive() ? "" : builder.toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are a remote file's tags; empty for a stream, so dialog 2 hides
        // those sections.
        trackInfoArtist = metadata != null ? metadata.artist : "";
        trackInfoAlbum = metadata != null ? metadata.album : "";
        trackInfoYear = metadata != null ? metadata.year : "";
        trackInfoDescription = item.description;
    }

    // Steps of the track info helpers: the fetch state is cleared before the fields are filled,
    // and the dialog opens scrolled to the top.
    void stopTrackInfoLookup()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    // Posting to the handler, created on the UI thread with the activity, keeps dialog calls on
    // that thread whatever thread delivers the result. A failed fetch (null metadata) only
    // removes dialog 3 and shows a toast.
    void showTrackInfoDialog(final AudioItem item, final TrackResult metadata)
    {
        // The lookup state is cleared before the post, so a second lookup can start even before
        // the dialog is shown.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // removeDialog(3) drops the progress dialog first, and showingTrackInfo is set before
            // showDialog(2) because onPrepareDialog fills the info dialog only when that flag is
            // true.
            handler.post(metadata == null ? new Audio233780TrackInfoErrorRunnable(this) :
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        showTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    // Shuffle on keeps the current icon and only changes its tint to the accent; every other mode
    // restores the plain shuffle icon with the secondary tint.
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton modeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (modeButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // The local list is shuffled in place. The service's list is shuffled separately only when
    // hasSameOrder says it differs from the local one, or when there is no local list.
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message)
    {
        // Choosing SHUFFLE reshuffles the local list each time, even when shuffle was already on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service copy is shuffled on its own unless it already has the same order as the
        // local list, which is the case when both share one instance.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Same preferences file that getSavedShuffleMode reads; commit writes synchronously, so
        // the new mode is readable at once.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Repeat-one gets its own icon; OFF and unknown modes use the secondary tint, while ONE_TRACK
    // and ALL_TRACKS end tinted with the accent.
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView countButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (countButton != null) {
            switch (mode) {
                case OFF:
                    countButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    countButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    countButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    countButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    countButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    countButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    countButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    countButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    countButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Unlike shuffle, repeat is set on the service object itself and on the local list, then saved
    // under REPEAT_MODE.
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Both buttons share one listener, which tells them apart by the which argument; the cancel
    // listener covers back presses and taps outside.
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(final boolean active)
    {
        // The pause button shows only when active is true and the service plays this list;
        // otherwise play shows. Example: active true while another list plays gives the play
        // button.
        boolean visible = active && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFile(final String uri)
    {
        // The cache service maps a track URI to a file path, and the track counts as cached only
        // if that file exists; also called from CacheSyncTask on its worker thread.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getValue(uri)).exists();
    }

    private boolean isNewHtml(final String html)
    {
        // Any non-null value differing from lastBadHtml counts as new, so every track is new while
        // lastBadHtml is null.
        final boolean changed = html != null && !html.equals(lastBadHtml);
        return changed;
    }

    // Opens the system screen that grants this package permission to change system settings; the
    // return lands in onActivityResult with request code 50, where the pending type and track are
    // picked up.
    private void requestWriteSettings(final int type, final int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI makes the settings screen open on this app's entry.
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(final DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void showToast(final String message)
    {
        // Null or empty messages are skipped; the toast is created once with empty text and its
        // text replaced for each message.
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

    private void setTotalTimeText(final String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Accent and secondary colors are derived here and applied to the controls; later indicator
    // updates reuse the same two fields.
    private void applyToolbarColors(final int color)
    {
        // -1 means no color was provided, so the accent is the text color of the toolbar theme; if
        // no theme resolves, the previous accent stays.
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            accentColor = color;
        }

        // The secondary color starts as the accent and is replaced by the theme's secondary text
        // color when a toolbar theme exists.
        secondaryColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }
        
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    private void setRingtoneForTrack(final int expandedIndex, final int type)
    {
        // Checks run in this order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and telephony for the ringtone type only; each failure shows a long
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(expandedIndex)) {
                    item = playlist.getItem(expandedIndex);
                }
                if (item != null) {
                    // Live streams are refused for every sound type.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    }
                    else {
                        // Notification and alarm sounds are allowed without telephony; ringtones
                        // need it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent toneIntent = new Intent(this, SetRingtoneService.class);
                            toneIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                            toneIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            toneIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(toneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Sets the current time display in the UI.
     *
     * @param text formatted time text info
     */
    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Requests the player service to play the item at the specified index.
     *
     * @param listIndex index of the track to play
     */
    private void playTrackAt(final int listIndex)
    {
        // The local cursor moves to the index first, then the item is taken from the adapter
        // rather than from the playlist.
        final Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(listIndex);
        }
        // The cast assumes the adapter installed by refreshPlaylistView; without an adapter
        // nothing is played.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(listIndex) : null;

        if (item != null) {
            if (audioService != null) {
                // The service gets the local list before the play intent, whose TRACK_INDEX extra
                // carries the requested index.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", listIndex);
                startService(intent);

                // Cleared so the next updateSeekBar call takes the title from the service for the
                // new track.
                trackTitleView = null;

                // Bind to playback service (if not already bound)
                if (!serviceBound) {
                    // The bind reuses the play intent when not yet bound; the connection callback
                    // then updates the seek bar, as updateSeekBar does directly for an existing
                    // connection.
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private String getRingtoneTypeName(final int type)
    {
        // Callers pass RingtoneManager types only; any other value throws
        // IllegalArgumentException.
        String name = "";
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackTitle(final String text)
    {
        // Stored before the view lookup so the text survives in saved state even when the layout
        // has no title view.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // Expand the playlist
        final Intent wizardIntent = new Intent(getApplicationContext(), Audio233780_PlaylistManager.class);
        wizardIntent.setAction("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.action.EXPAND");

        // The expander is built without resource arrays and published as the manager's current
        // playlist; the arrays travel with the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233780/playlist_715704_674155_233780";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        final Playlist wizardPlaylist = expander.build();

        Audio233780_PlaylistManager.setCurrentPlaylist(wizardPlaylist);

        //noinspection UnnecessaryLocalVariable
        final Intent intent = wizardIntent;
        // Resource ids of the file, title, description and type arrays from which the manager
        // builds the tracks; the result is saved afterwards because SAVE_AFTER_EXPANDING is true.
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233780_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233780_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233780_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233780_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress until the manager's PLAYLIST_EXPANDED or ERROR broadcast collapses it;
        // with no menu yet, the request waits in startProgressPending.
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        // The adapter is created once with this activity as context and as both listeners; later
        // calls only give it the new playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final PlaylistAdapter adapter =
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio233780);
                recyclerView.setAdapter(adapter);
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set scroll index
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Restores the first fully visible row saved by savePlaylistState under listIndex in
            // the activity's own preferences.
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // different list; in every case the flag is then cleared.
            if (refreshOnResume && playlist != null && audioService != null) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Gives the service the new playlist while trying to keep its current track. If the
        // service's playlist does not match the new one, the early return leaves the service's
        // playlist untouched, and setPlaylist is never reached. Callers assign the new playlist to
        // the field first, so the matches check below compares against the new list.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Are the playlists really different?
                if (!servicePlaylist.matches(playlist)) {
                    // Is the new playlist similar to current service playlist?
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Maintain current track
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    //noinspection SimplifiableIfStatement
                    if (currentIndex == -1 || !AudioItem.areSame(
                        newPlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())
                        ) {
                        // The service's index is kept when it still points at the same track in
                        // the new list; otherwise the track is searched by item, then by URI.
                        // Example: service on index 3 playing X, X now at index 5, so index 5 is
                        // used.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // Update current playlist to same as service playlist
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // An index of -1 or out of range leaves the new list's cursor where it
                        // was.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied even when the lists match, so rows render
                // the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service without a list simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    // Get saved playlist mode or else current or default
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // getString falls back to "OFF", so valueOf never yields null; it throws for a stored name
        // that is not a constant. The later fallbacks run only when getSharedPreferences returns
        // null.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Get saved playlist mode or else current or default
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Same pattern as getSavedRepeatMode, with SEQUENTIAL as the stored default and
        // PLAYLIST_MODE as the key.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistState()
    {
        // Nothing is saved before onCreate sets the layout manager.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), e.g. an empty list or a row taller than the screen, is stored as 0
            // so the restore scrolls to the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playbackState is assumed non-null here; the state name and current index
                        // go into the same activity preferences as the scroll index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Same-playlist test used throughout to decide whether controls talk to the service or
        // only move the local cursor.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; older systems grant the write settings
        // permission at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;    // Unable to check, allow all
        }
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Set by onCreateOptionsMenu when the refresh action is kept, null otherwise.
    private MenuItem refreshMenuItem;

    // Expands the refresh item's action view as progress; if the menu is not built yet the request
    // is remembered and replayed by onCreateOptionsMenu.
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    // Clears the pending flag as well, so a later menu build does not show progress that already
    // finished.
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void updateSeekBar()
    {
        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service plays this list; otherwise it is disabled
            // and left as it is.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration, so progress values are positions in the
                    // service's units.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress updates while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; only user drags seek, and only while
                // this list is playing, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onStopTrackingTouch(final SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStartTrackingTouch(final SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                        {
                            if (fromUser) {
                                if (null == audioService) {
                                    return;
                                }

                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                );

                // audioService is non-null here because of the enclosing check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist()
    {
        // Save current now playing list
        final Intent saveIntent = new Intent(this, Audio233780_PlaylistManager.class);
        saveIntent.setAction("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.action.SAVE");
        saveIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the list to save from its static current playlist, so it is published
        // before the SAVE request starts.
        Audio233780_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Callbacks and runnables for the track info dialog
    class TrackLoadCallback
        implements TrackInfoTask.Listener
    {
        Audio233780 activity;
        AudioItem item;

        /**
         * Keeps the activity and the item so onTrackInfo can pass both to showTrackInfoDialog,
         * which posts the dialog work to the UI thread.
         */
        public TrackLoadCallback(final Audio233780 parentActivity, final AudioItem fromItem)
        {
            activity = parentActivity;
            item = fromItem;
        }

        @Override
        public void onTrackInfo(final TrackResult info)
        {
            if (activity != null) {
                activity.showTrackInfoDialog(item, info);
            }
        }
    }

    class TrackInfoReadyListener
        implements TrackInfoTask.Listener
    {
        Audio233780 activity;
        AudioItem item;

        /**
         * Same forwarding as TrackLoadCallback; dialog 3 uses it for lookups on tracks that are
         * not live.
         */
        public TrackInfoReadyListener(final Audio233780 parentActivity, final AudioItem fromItem)
        {
            activity = parentActivity;
            item = fromItem;
        }

        @Override
        public void onTrackInfo(final TrackResult info)
        {
            if (activity != null) {
                activity.showTrackInfoDialog(item, info);
            }
        }
    }

    class ResetInfoRunnable
        implements Runnable
    {
        Audio233780 activity;
        AudioItem item;

        /**
         * Posted when opening an asset for a lookup fails; it only removes the progress dialog.
         */
        public ResetInfoRunnable(final Audio233780 parentActivity, final AudioItem fromItem)
        {
            activity = parentActivity;
            item = fromItem;
        }

        public void run()
        {
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    class TrackInfoErrorRunnable
        implements Runnable
    {
        Audio233780 activity;

        /**
         * Posted when dialog 3 is prepared with no pending item, so the progress dialog does not
         * stay on screen.
         */
        public TrackInfoErrorRunnable(final Audio233780 parentActivity)
        {
            activity = parentActivity;
        }

        public void run()
        {
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

/***** Action handlers *****/

	@Override
	public void onTrackClick(final int position)
	{
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int listIndex)
    {
        // Each entry uses the list index as item id and an action code as group id;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            final AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 opens the track info lookup and is added only for an existing item.
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneForTrack.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareContextOption) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = true;
        // The item id is the list index set in onCreateTrackContextMenu; -1 is passed on to the
        // superclass.
        final int position = item.getItemId();
        AudioItem audioItem;

        if (position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first need permission to write system settings and then go
                    // through setTrackAsSound, which handles storage permission.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setTrackAsSound(PERMISSION_REQUEST_SAVE_RINGTONE_FILE, position);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_SAVE_RINGTONE_FILE, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setTrackAsSound(PERMISSION_REQUEST_SAVE_NOTIF_FILE, position);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_SAVE_NOTIF_FILE, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setTrackAsSound(PERMISSION_REQUEST_SAVE_ALARM_FILE, position);
                        }
                        else {
                            requestWriteSettings(PERMISSION_REQUEST_SAVE_ALARM_FILE, position);
                        }
                    }
                    break;
                case 4:
                    Intent sendIntent = null;
                    if (showShareContextOption) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // An item without title or URI falls back to the share text built
                                // from the app label.
                                if (nowPlayingText.length() == 0) {
                                    // Fallback text when nothing is known about the track
                                    final String message = AppLabel.get(this, shareLabelId);
                                    nowPlayingText = getString(R.string.listening_to, message);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // The item is stored first because onPrepareDialog for dialog 3 reads
                // pendingTrackItem to start the lookup.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                //** Cache Requests
                case 11:
                    // Groups 11 and 12 request a download of a downloadable, non-live track,
                    // calling the bound cache service directly or starting it with a DOWNLOAD
                    // intent; they differ in the flag and AUTOPLAY value passed.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            }
                            else {
                                // Send request intent
                                final Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                            }
                            else {
                                // Send request intent
                                final Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play from the given row.
                case 14:
                    // Start playing at beginning
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Start playing
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause - using AudioService
                    if (audioService != null && playlist!= null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        // Pause (group 16) and stop (group 17) act only on the row that is the
                        // current track of the list the service is playing.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop - using AudioService
                    if (audioService != null && playlist!= null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Group 18 stores 0 for the track's URI in the cache service; for the current
                    // track of this list the service also seeks to 0. The list is redrawn when
                    // either happened.
                    if (audioService != null && playlist!= null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            final RecyclerView.Adapter audAdapter = recyclerView.getAdapter();
                            if (audAdapter != null) {
                                audAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the cached audio, calling the bound cache service or
                    // starting it with a DELETE intent.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            }
                            else {
                                // Send request intent
                                final Intent cacheIntent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        else {
            handled = false;
        }

        // Unhandled groups, and a position of -1, go to the superclass.
        return handled ? handled : super.onContextItemSelected(item);
    }

    @Override
	public void onClick(final View view)
	{
		Intent intent;

		if (view != null) {
            final int id = view.getId();
			if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local list to the service and plays its current index, or 0
                    // without a list; nothing happens while the service is unbound.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
			}
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another list, previous and next only move the local
                // cursor and redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist's, so it stays consistent with
                // the indicator.
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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
                    default:
                        break;
                }
            }
		}
	}

    @Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;

		switch(item.getItemId()) {
			case R.id.share:
                String nowPlayingText = "";
				// With a loaded track the service's now-playing text is used, unless it is the
				// no-track string, followed by the URL when the item shows it; otherwise the text
				// is built from the local current item.
				if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
				}
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item1);
                }
                // The fallback is built from the app label so the shared text is never empty.
                if (nowPlayingText.length() == 0) {
                    // Fallback text when nothing is playing
                    final String message = AppLabel.get(this, shareLabelId);
                    nowPlayingText = getString(R.string.listening_to, message);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can scroll
                // back to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also
            // receives them after the mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

		return handled;
	}

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Checks the submenu entries that match the saved modes each time the menu is prepared.
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                final MenuItem modeItem = submenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on
                );
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int resId;
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatItem = repeatSubmenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233780_activity_title);

        // The controls stub is inflated from music_controls; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        final ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in their fields; all control buttons route their
        // clicks to onClick.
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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used below without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spellings must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a lookup was in progress, which makes the playlist
            // load below use a maximum age of 0.
            gettingInfo |= pendingTrackItem != null;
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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared for every creation, restored or not.
        refreshOnResume = false;

        // When the manager is idle, an expandable list is loaded through the manager and a static
        // one is built here from the resource arrays and shown at once.
        if (!Audio233780_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if it needs to be rebuilt when opening
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio233780_track_types, R.array.Audio233780_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(gettingInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Use static track list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233780/playlist_715704_674155_233780";
                // withResources returns the expander to keep using; the arrays supply files,
                // titles, descriptions and types.
                expander = expander.withResources(this,
                    R.array.Audio233780_track_files, R.array.Audio233780_track_titles,
                    R.array.Audio233780_track_descriptions, R.array.Audio233780_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, its broadcast delivers the list once onStart registers
            // the receiver; expandability is recomputed only on a first creation, since a restored
            // state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233780_track_types, R.array.Audio233780_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio233780_PlaylistManager.isExpanding(this)){
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display when the activity is created.
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies colors.
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled so its result is not delivered to a destroyed activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves scroll position, playback state and current index whenever the screen leaves the
        // foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

/***** Lifecycle methods ******/

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		// The scroll offset is taken from the open info dialog at save time, so a rotated dialog
		// reopens at the same place.
		super.onSaveInstanceState(savedState);

        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(final Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Coming back from the system settings screen, the stored type and track
                    // resume the flow, which may then ask for storage permission; without the
                    // grant both are cleared.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setTrackAsSound(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
    {
        // Every case uses pendingTrackIndex saved before the request; a denial does nothing.
        switch(requestCode) {
            case PERMISSION_REQUEST_SAVE_RINGTONE_FILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SAVE_NOTIF_FILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SAVE_ALARM_FILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every result, including request codes handled by the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown as an action with the share icon when sharing is enabled and
		// removed from the menu otherwise.
		if (showShareOption) {
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        // Keeps the refresh item only for an expandable list and replays a progress request made
        // before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

        // The player type is re-read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a bind already exists or is pending, so
        // onServiceConnected runs once per start.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop ensures by
        // unregistering and clearing it.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233780.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

        // Refreshes the seek bar straight away; before the connection arrives audioService is
        // null, so the bar is disabled.
        updateSeekBar();
	}

    @Override
	protected void onRestart()
	{
		super.onRestart();

        // After a restart an expandable list is rebuilt when the manager's stored status is
        // EXPANDED and reloaded with a one-day maximum age when it is SAVED; any other status does
        // nothing.
        if (playlistExpandable) {
            // Rebuild track list if appropriate
            AdManager.refresh();
            PlaylistStatus status = Audio233780_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24*60*60*1000);
            }
        }
	}

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save current now playing list
        if (playlistExpandable && (!(Audio233780_PlaylistManager.isSavingOrExpanding(this)))) {
            // Saves only when the manager is not already saving or expanding, so a save does not
            // overlap a running job.
            savePlaylist();
        }

        // cancel(true) makes CacheSyncTask stop at its next isCancelled check and skips its
        // onPostExecute.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // onServiceConnected starts the blink again after the next bind if still paused.
        if (blinker != null) {
            blinker.stop();
        }

        // Unbinds even while the bind is still pending, so a connection that has not arrived yet
        // is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the seek bar ends any queued progressUpdater chain, and both views are looked
        // up again after the next start.
        trackTitleView  = null;
        seekBar         = null;

        hideRefreshAction();
    }

    // Manual calls to private dialog
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Dialog 2 shows the track info and dialog 3 is the progress dialog during a lookup; any
        // other id goes to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i)
                            {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // filled or restored again after closing.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case 3:
                // An indeterminate progress dialog whose cancel stops the lookup.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface)
                        {
                            // Only a running lookup is cancelled and the dialog removed; the
                            // lookup's own result path removes it otherwise.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask     = null;
                                pendingTrackItem  = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView view;
        View topView;
        View midView;
        View bottomView;
        // For dialog 2 each section (heading, divider, text) is shown when its field is non-empty
        // and hidden otherwise, and the title falls back to a "no title" string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    }
                    else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                topView = trackInfoView.findViewById(R.id.artist_heading);
                midView = trackInfoView.findViewById(R.id.artist_line);
                view    = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (topView != null) {
                        topView.setVisibility(View.VISIBLE);
                    }
                    if (midView != null) {
                        midView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (topView != null) {
                        topView.setVisibility(View.GONE);
                    }
                    if (midView != null) {
                        midView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                topView = trackInfoView.findViewById(R.id.album_heading);
                midView = trackInfoView.findViewById(R.id.album_line);
                view    = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (topView != null) {
                        topView.setVisibility(View.VISIBLE);
                    }
                    if (midView != null) {
                        midView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (topView != null) {
                        topView.setVisibility(View.GONE);
                    }
                    if (midView != null) {
                        midView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                topView = trackInfoView.findViewById(R.id.year_heading);
                midView = trackInfoView.findViewById(R.id.year_line);
                view    = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (topView != null) {
                        topView.setVisibility(View.VISIBLE);
                    }
                    if (midView != null) {
                        midView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (topView != null) {
                        topView.setVisibility(View.GONE);
                    }
                    if (midView != null) {
                        midView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                topView = trackInfoView.findViewById(R.id.shoutcast_heading);
                midView = trackInfoView.findViewById(R.id.shoutcast_line);
                view    = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (topView != null) {
                        topView.setVisibility(View.VISIBLE);
                    }
                    if (midView != null) {
                        midView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (topView != null) {
                        topView.setVisibility(View.GONE);
                    }
                    if (midView != null) {
                        midView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                // The description section takes the view as a plain View, so hiding it needs no
                // cast; the cast is made only when text is set.
                topView     = trackInfoView.findViewById(R.id.description_heading);
                midView     = trackInfoView.findViewById(R.id.description_line);
                bottomView  = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (topView != null) {
                        topView.setVisibility(View.VISIBLE);
                    }
                    if (midView != null) {
                        midView.setVisibility(View.VISIBLE);
                    }
                    if (bottomView != null) {
                        view = (TextView)bottomView;
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The stored scroll offset is applied only when there is a description.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            final ScrollView scrollView = scroll;
                            // Posted so the scroll runs after the dialog is laid out; scrolling
                            // earlier would have no content height to scroll within.
                            scrollView.post(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    if (topView != null) {
                        topView.setVisibility(View.GONE);
                    }
                    if (midView != null) {
                        midView.setVisibility(View.GONE);
                    }
                    if (bottomView != null) {
                        bottomView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Get track info
            final AudioItem track = pendingTrackItem;
            // Dialog 3 starts the lookup for the pending item; with none, the error runnable
            // removes the progress dialog.
            if (track != null) {
                // Live streams are looked up by URL through MetadataFetchTask unless isNewHtml
                // reports the URI as matching lastBadHtml, in which case the info dialog opens
                // straight away with no metadata.
                if (track.source.isLive()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        Audio233780TrackLoadCallback parser = new Audio233780TrackLoadCallback(this, track);
                        MetadataFetchTask task = new MetadataFetchTask(parser);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                    else {
                        // TrackResult.empty() is the instance showTrackInfo tests by identity, so
                        // the dialog is filled from the item alone.
                        showTrackInfoDialog(track, TrackResult.empty());
                    }
                }
                else {
                    // Read metadata from the track itself
                    pendingTrackItem = track;
                    // Tracks that are not live get their tags read from the audio: bundled assets
                    // through MetadataTask and an asset file descriptor, others through
                    // StreamInfoTask with the URI.
                    TrackInfoReadyListener listener = new TrackInfoReadyListener(this, track);

                    if (track.isAsset()) {
                        final MetadataTask task = new MetadataTask(new Audio233780TrackInfoReadyListener(this, track));
                        trackInfoTask = task;
                        try {
                            String fileName = track.uri;
                            // Add folder to file name
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                // Assets live under the playlist folder when one is set. Example:
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                fileName = playlist.folder + "/" + fileName;
                            }
                            // Get file descriptor
                            final AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and
                            // ResetInfoRunnable removes the progress dialog on the UI thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new ResetInfoRunnable(this, track));
                            }
                        }
                    }
                    else {
                        // The non-asset lookup reports through the inner TrackInfoReadyListener
                        // created above.
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            }
            else {
                // Posted rather than run directly, so the dialog is not removed while it is still
                // being prepared.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }
}
