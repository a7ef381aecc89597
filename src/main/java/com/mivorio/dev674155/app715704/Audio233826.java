/*
 * Runs one screen of an audio player: a list of playlist tracks, a transport bar with a seek bar,
 * shuffle and repeat indicators, and per-track actions for details, sharing, system sounds and
 * caching. The playlist is either built straight from resource arrays or requested from the
 * Audio233826_PlaylistManager service, which answers load, expand and save requests with
 * broadcasts handled by PlaylistManagerReceiver. The chosen list is kept in playlist, shown
 * through a PlaylistAdapter and handed to the bound AudioService. Playback is driven by intents
 * sent to that service, and its state comes back through AudioServiceReceiver broadcasts and a
 * once-per-second position poll. onStart binds the service and registers the receivers and onStop
 * undoes both, so service-driven updates reach the views only while the activity is started.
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
import android.graphics.drawable.Drawable;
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

public class Audio233826 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts a metadata fetch,
     * and DIALOG_TRACK_INFO shows the fetched details once a fetch finishes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The track list. Its adapter is created lazily in refreshPlaylistAdapter and cast back to
     * PlaylistAdapter in several places, so any other adapter type set here would break those
     * casts.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so index and mode changes made here can then
     * reach the list the service is playing.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Nearly every
     * control checks it for null because clicks and menu picks can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. The download and delete actions fall back to sending an intent
     * to AudioCacheService when this is null, while cancel and restart simply do nothing without
     * it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHandle cacheTracker;
    /**
     * These receivers are created and registered in onStart and unregistered and set to null in
     * onStop; the null checks in onStart keep each from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, which also makes its background loop stop between items.
     */
    private CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Holds the refresh menu item only when onCreateOptionsMenu kept it; showRefreshButton falls
     * back to setting startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Passed to AppLabel.get to build the share text when a track or the service yields no text of
     * its own.
     */
    int fallbackSourceId = -1;
    /**
     * A pending ringtone, notification or alarm request (1, 2 or 3) and the list position of its
     * track, kept while permission dialogs and the system settings screen are open. The value -1
     * means nothing is pending, and every path that finishes or abandons a request resets both
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private static boolean firstLaunch = true;

    /**
     * The last text put into the title view, kept even when the view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a stop or a
     * now-playing update should blank the title.
     */
    private String statusText;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private Toast toast = null;
    /**
     * Both tints start as the same color and are replaced in applyToolbarColors. The active tint
     * marks the transport controls and any mode that is on; the inactive tint marks shuffle or
     * repeat when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int swatchColor;
    /**
     * The inflated content of the track info dialog, created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog. They live in fields so onPrepareDialog can fill the
     * view on every display and onSaveInstanceState can carry them across recreation; the scroll
     * offset lets a long description reopen where it was.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be on screen; the OK button and cancel clear it, and
     * onCreate uses it to choose a zero maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound is true only between a connection and its loss or onStop. bindRequested marks
     * that bindService was already called, so onStart and playTrackAt don't bind twice, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh progress should be shown once the refresh menu item exists;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. playlistIsExpandable gates
     * the playlist save in onStop and the reload in onRestart.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * Switches for the track context menu and the share action. Nothing in this class reassigns
     * them, so with these values the context menu offers only the info and share entries, and the
     * share action stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the next blink tick applies.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, and used to post dialog
     * and toast work from task callbacks back to it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastDisplayRotation = -1;

    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Receives the playback service. On connect it takes the service instance from the binder's
     * reference, refreshes the seek bar, restarts the blink for a paused track, reconciles the
     * activity's playlist with the service's, runs any pending refresh and redraws the mode
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Runs after audioService and serviceBound are set because updateSeekBar reads the
            // service to size and fill the bar.
            updateSeekBar();
            // A service that is already paused gets the same blinking elapsed time as a Paused
            // broadcast would start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // The service has no playlist; set it
                    audioService.setPlaylist(playlist);
                    // The handover steps setPlaylist, trackIndex = 0 and setAutoPlay(false) recur
                    // wherever this activity gives the service a playlist.
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A refresh requested before the service was bound starts playback at track 0 now
                // that the service exists.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn on every connection from the stored modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. On connect the service is taken from the binder and asked to
     * load this screen's cache file; on disconnect the flag and the cache tracker are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.requestCache("Audio233826_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheTracker = null;
        }
    };

    /**
     * Example: title "Song", album "LP", artist "Band", year "1999" give "Song (LP, Band, 1999)".
     * With only artist and year the result is "Song (Band, 1999)", and with none it is "Song". A
     * track that shows its URL appends it after a space. Without a title the URL alone is used;
     * without either, or for a null track, the result is "".
     */
    private String buildListeningText(AudioItem track) {
        String result;

        String trackTitle;

        if (track != null) {
            // Only a non-null, non-empty title takes this branch; otherwise the uri, and then an
            // empty string, stand in.
            if ((track.title != null) && (track.title.length() > 0)) {
                trackTitle = track.title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean albumValid = ((album != null) && (album.length() > 0));
                boolean artistValid = ((artist != null) && (artist.length() > 0));
                boolean yearValid = ((year != null) && (year.length() > 0));

                // Only fields that are non-null and non-empty count. Starting at the first present
                // field keeps a leading comma out, for example artist "Band" alone gives "Song
                // (Band)".
                if (albumValid || artistValid || yearValid) {
                    trackTitle += " (";
                    if (albumValid) {
                        trackTitle += album;
                        if (artistValid) {
                            trackTitle += ", " + artist;
                        }
                        if (yearValid) {
                            trackTitle += ", " + year;
                        }
                    } else if (artistValid) {
                        trackTitle += artist;
                        if (yearValid) {
                            trackTitle += ", " + year;
                        }
                    } else if (yearValid) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // In this branch the title is never empty, so a space always separates it from the
                // appended uri.
                if (track.showsUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
            } else if ((track.uri != null) && (track.uri.length() > 0)) {
                trackTitle = track.uri;
            } else
                trackTitle = "";
        } else {
            trackTitle = "";
        }

        // The text is wrapped in the listening_to format string; an empty result stays empty so
        // callers can substitute the app label instead.
        result = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return result;
    }

    /**
     * Polls the service once a second while it plays. Each run reposts itself only when isPlaying
     * is true, so the loop ends at the first pause or stop, or when the service or seek bar is
     * gone; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar so the next poll runs on the main thread with the
                        // views it updates.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Toggles the elapsed-time view on each tick so it blinks while playback is paused. Every
     * place that stops the timer also sets the view VISIBLE, because stopping can leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flag flips after it is applied; since it starts false, the first tick hides
                // the view and the next shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns "audio_event"; the lowercase conversion uses the default locale.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the mode from the shared preferences file that setRepeatMode writes, defaulting to OFF
     * when nothing is stored. Enum.valueOf throws IllegalArgumentException for a stored name the
     * enum lacks. A successful read never yields null, so the playlist, service and OFF fallbacks
     * run only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key and SEQUENTIAL as the default;
     * the playlist and service fallbacks again apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The text goes into statusText even when no view is found, so it still reaches the saved
     * state. The view is looked up lazily because playTrackAt and onStop drop the cached
     * reference.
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
     * Caches the elapsed-time view after the first successful lookup; onStop does not clear this
     * one.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Caches the total-time view the same way as the elapsed-time view.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Adapter callback for a row tap. Negative positions, such as RecyclerView.NO_POSITION (-1),
     * are ignored.
     */
    @Override public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id picks the action in onContextItemSelected and its item id carries the
     * track position. Group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4
     * share. An invalid position or a missing playlist leaves the menu empty.
     */
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A null item at a valid index gets a generic header and no info entry, but
                    // the sound and share entries are still considered.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A ringtone also needs a phone radio, so devices without one never see that
                // entry.
                if (ringtoneEnabled && hasCellularRadio()) {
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
    }

    /**
     * Treats a missing TelephonyManager as having a radio. Only a device reporting
     * PHONE_TYPE_NONE, such as a tablet without telephony, gets false.
     */
    private boolean hasCellularRadio() {
        boolean result;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position holds an item, that the item is not a live stream, and that a ringtone has a phone
     * radio. Each failure shows a long toast. On success the item, the playlist's folder and the
     * RingtoneManager type go to SetRingtoneService as intent extras. contextItemId is the track's
     * list position.
     */
    private void setRingtone(int contextItemId, int ringtoneType) {
        if (!android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeName throws for any other type, so ringtoneType must be one of the
            // three RingtoneManager constants even on this error path.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(contextItemId)) {
                selectedItem = playlist.getItem(contextItemId);
            }
            if (selectedItem != null) {
                if (selectedItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_ALARM and TYPE_NOTIFICATION to display names; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Marks index as current in the playlist, then, if the adapter has an item there and the
     * service object exists, hands the service the playlist and sends its play action with the
     * index as an extra. Nothing is sent when audioService is null.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;
        // recyclerView is set in onCreate, so it is present once the activity is created.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) selectedItem = (AudioItem) adapter.getItem(index);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
                // startService keeps the service running on its own, apart from the binding.
                startService(playIntent);
                // Dropping the cached title view makes updateSeekBar set the title from the
                // service's now-playing text, since it only does that while the reference is null.
                trackTitleView = null;
                // audioService can remain set after onStop clears serviceBound, so this path binds
                // again with the play intent.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Builds an empty playlist template (storage key, expand mode, stored modes, owner class) and
     * publishes it through the manager's static current playlist. The manager service is then
     * asked to expand it from four resource arrays and save the result to the JSON file. The
     * outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast, while the refresh progress shows
     * in the meantime.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233826_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233826/playlist_715704_674155_233826";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The template travels through the manager's static slot; the intent carries only resource
        // ids, the file name and the save flag.
        Audio233826_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233826_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233826_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233826_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233826_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233826_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        showRefreshButton();
    }

    /**
     * Creates the adapter on the first call, with the activity as context and both listeners, and
     * later only swaps the playlist into it. It then scrolls to the position saved by
     * savePlaybackPosition in the activity's own preferences, which are separate from the shared
     * modes file.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233826);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            int listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh restarts at track 0 only when the service is stopped, or paused on
            // a different playlist. For example, a service paused on this same playlist is left
            // alone, but the flag is still cleared.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean sameAlbum = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAlbum)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void savePlaybackPosition() {
        // Remember the first fully visible list position
        if (layoutManager != null) {
            // This returns -1 when no row is fully visible, for example with an empty list, and
            // that case is stored as 0.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        // The playback state and current track are stored only when a playlist
                        // exists; commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Handles the transport bar by view id. Play, pause and stop are sent to the service as its
     * own actions through startService. Previous and next go to the service only while it holds
     * this playlist, otherwise they move the list's current index locally and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent whichever playlist the service is playing.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying only checks that the service holds this playlist, so it is
                // true while paused or stopped too.
                if (isPlaylistPlaying()) {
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
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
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
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // For example, OFF becomes ONE_TRACK with the repeating_current_song toast, and
                // ALL_TRACKS wraps back to OFF.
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
     * The item id is the track position, and -1 goes to the superclass. The group number selects
     * the action. For the sound groups 1 to 3 the write-settings grant is handled first and
     * storage permission second; the group number doubles as the permission request code and the
     * position travels as the second argument. Every listed group returns true, and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Without write-settings access the system settings screen is opened first, and
                // onActivityResult resumes with the storage step; ringtoneEnabled gates the group
                // as well as the menu entry.
                case 1:  // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:  // Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:  // Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:  // Share
                {
                    // An item whose text comes out empty is shared as listening_to with the app
                    // label instead.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = buildListeningText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppLabel.get(Audio233826.this, fallbackSourceId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                }
                break;
                // Groups 14 and 15 both play the chosen track through playTrackAt.
                case 14:  // Play after stop
                {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15:  // Resume
                {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
                // The chosen item becomes pendingTrackItem and the progress dialog is shown;
                // onPrepareDialog then starts the actual fetch.
                case 6:  // Get Track Info
                {
                    AudioItem track = null;
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            track.source.isLive();
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                case 16:  // Pause
                {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing; a tap on any other row does nothing.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
                case 17:  // Stop
                {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                // If the row is the service's current track, playback seeks to 0 and the cache
                // service stores 0 for the track's uri. Otherwise only that stored 0 is written,
                // which needs a bound cache service. The list is redrawn when either write
                // happened.
                case 18:  // Restart at beginning
                {
                    boolean itemChanged = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String url = playlist.getUri(position);
                                audioCacheService.putInt(url, 0);
                            }
                            itemChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                String url = playlist.getUri(position);
                                audioCacheService.putInt(url, 0);
                                itemChanged = true;
                            }
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Only downloadable, non-live items are downloaded. The direct call's third
                // argument is true here and false in group 12, matching the AUTOPLAY extra each
                // fallback intent carries.
                case 11:  // Download and play audio
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isDownloadable()) {
                            boolean isLive = selectedItem.source.isLive();
                            if (!isLive) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
                case 12:  // Download audio
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isDownloadable()) {
                            boolean isLive = selectedItem.source.isLive();
                            if (!isLive) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent fallback.
                case 13:  // Remove audio from cache
                {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
                // Deletes the cached audio for the track, directly or through a DELETE intent to
                // AudioCacheService.
                case 19:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, stores it, updates the
     * indicator and toasts when text is given; menu picks pass null, so they show no toast.
     * Turning shuffle off only sets the mode and does not reorder either list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingList = null;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        }
        if (playingList != null) {
            playingList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled unless hasSameOrder reports it already follows
                // the activity's freshly shuffled list; with no activity list it is always
                // shuffled.
                boolean shouldShuffle = playlist != null ? !playingList.hasSameOrder(playlist) : true;
                if (shouldShuffle) {
                    playingList.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service through its setter and on the activity's list directly, then
     * redraws, stores and optionally toasts, like setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL, and any other value through the default label, resets the icon and uses the
     * inactive tint. SHUFFLE only switches to the active tint and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active. The ONE_TRACK icon has to be swapped back in both other
     * cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Drawable drawable;
            switch (repeatMode) {
                default:
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Points the service at the given playlist, carrying over the current track and playback state
     * when the service is already playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list already matches the activity's current list, the index
                // step is skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing an unrelated playlist keeps it; the method returns before
                    // handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // object and then by uri. For example, a service on uri U at index 3, with U
                    // at index 5 in the new list, gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list can show play or pause marks for the
                // adopted track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist; the new list is then handed over with
            // no index or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Wires the controls and the list, restores dialog and refresh state from the bundle, then
     * loads or builds the playlist. If the manager is not busy, an expandable playlist is
     * requested from it and a fixed one is built at once from resources. If the manager is busy,
     * the result arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233826_activity_title);

        ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
        if (toolbarStub != null) {
            // Replace ViewStub with contents
            toolbarStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout file instead of taking
            // one from the stub.
            toolbarStub.setInflatedId(View.NO_ID);
            View importedView = toolbarStub.inflate();
            // A failed inflation hides the stub so it takes no space.
            if (importedView == null) {
                toolbarStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the next line dereferences it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes don't alter the list's own size, so row updates skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredInstance = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog counts as restored state, which makes the
            // load below pass a maximum age of 0 instead of a day.
            restoredInstance = (pendingTrackItem != null) ? true : showingTrackInfo;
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
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared even after recreation, so a restored activity never auto-starts track 0.
        pendingRefresh = false;

        if (Audio233826_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Set a flag for the menu items to display the refresh action
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio233826_track_types, R.array.Audio233826_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 24 hours
                if (showingTrackInfo || restoredInstance) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233826/playlist_715704_674155_233826";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio233826_track_files,
                        R.array.Audio233826_track_titles, R.array.Audio233826_track_descriptions,
                        R.array.Audio233826_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability; a restored
            // activity keeps the flags it saved.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio233826_track_types, R.array.Audio233826_track_files);
            }

            // An expansion already running shows the refresh progress, deferred until the menu
            // exists if needed.
            if (Audio233826_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad if enabled
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastDisplayRotation = defaultDisplay.getRotation();
        }

        // -1 means no toolbar text color is known yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMillis. The result comes
     * back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.action.LOAD", null, this, Audio233826_PlaylistManager.class);

        playlistManagerIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233826_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0: Write settings is like a special permission
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel, back, or any other button clears the pending request. The second parameter carries
     * the track position.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Request for storage permission, which is a dangerous permission
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        // If storage access is already granted the request runs now: codes 1, 2 and 3 map to
        // ringtone, notification and alarm, and the second argument reaches setRingtone as the
        // track position. Otherwise a rationale dialog or a direct system request follows, and
        // onRequestPermissionsResult finishes it under the same code.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The user has previously granted the permission
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user, then request the permission if they agree
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The listener runs later, so it reads the stored pending code
                                    // rather than the parameter.
                                    ActivityCompat.requestPermissions(Audio233826.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * For codes 1 to 3 a grant continues with setRingtone, using the stored position. Other codes
     * go to the superclass. The pending state is cleared in every case, including a denial or an
     * empty result array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Continue request to set the ringtone
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. The grant is checked again with
     * canWriteSettings and resultCode is not consulted; on success the stored request moves on to
     * the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
            {
                if (canWriteSettings()) {
                    // Continue any request that was waiting for the write settings permission
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
            break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the superclass.
        super.onBackPressed();
    }

    /**
     * The info dialog inflates a fresh view each time it is created and keeps it in trackInfoView
     * for later filling; OK or cancel clears showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it interrupts any running fetch and forgets the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                result = new ProgressDialog(this);
                ((ProgressDialog) result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog drops the managed dialog, so it is not restored after
                            // recreation and the next showDialog builds and prepares it again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * For the info dialog, fills the title and five optional sections from the stored fields. For
     * the progress dialog, starts the fetch for pendingTrackItem. Live streams use
     * MetadataFetchTask, unless their uri equals lastBadHtml, in which case the dialog opens with
     * an empty result. Assets read through MetadataTask on an asset descriptor, and other files
     * use StreamInfoTask. With no pending item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Runs on every showDialog, including the redisplay after recreation, so the view
            // always shows the current field values.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text; all three are
                // shown with a non-empty value and gone otherwise, so an absent field leaves no
                // empty row.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; a
                            // restored offset would otherwise be applied to the old content
                            // height.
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = this.pendingTrackItem;
            if (track != null) {
                boolean isLive = track.source.isLive();
                if (isLive) {
                    // hasNewHtml is false only when the uri equals lastBadHtml, which skips the
                    // network request.
                    if (hasNewHtml(track.uri)) {
                        this.pendingTrackItem = track;

                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio233826TrackLoadCallback(this, track));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackResult.empty());
                    }
                } else {
                    this.pendingTrackItem = track;

                    // Only the StreamInfoTask path uses this listener; the asset path uses its own
                    // callback object.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onLoadCanceled() {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                        // The fields are cleared at once, while removing the dialog and toasting
                        // are posted to the main thread; a null or empty message removes the
                        // dialog without a toast.
                        public void onError(final Exception ex) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String message = ex.getMessage();
                                        if ((message != null) && (message.length() > 0)) {
                                            Toast.makeText(Audio233826.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfo(TrackResult trackInfo) {
                            showTrackInfo(track, trackInfo);
                        }
                    };
                    boolean isAsset = track.isAsset();
                    if (isAsset) {
                        MetadataTask metadataTask = new MetadataTask(new Audio233826TrackInfoCallback(this, track));
                        trackInfoTask = metadataTask;
                        try {
                            String htmlFilename = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder uses the uri alone.
                            if ((folder != null) && !"".equals(folder)) {
                                // Append asset subfolder
                                htmlFilename = folder + "/" + htmlFilename;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(htmlFilename);
                            metadataTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio233826ShowTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Without a pending item, for example after a cancel, the dialog is removed on a
                // later pass of the message loop.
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
    }

    /**
     * Reuses one Toast, so repeated mode changes replace the shown text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio233826.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Clears the fetch state at once and posts the view work. The title, the status lines of a live
     * stream, a remote file's artist, album and year, and the description get values; empty ones
     * hide their rows. A failed fetch (null info) only removes the progress dialog and toasts.
     */
    void showTrackInfo(final AudioItem track, final TrackResult trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // A null result posts Audio233826TrackInfoErrorRunnable; every other result goes
            // through the runnable below.
            handler.post(trackInfo == null ? new Audio233826TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // This is a reference comparison. Only the object returned by
                    // TrackResult.empty() takes the plain branch, so that method must keep
                    // returning one shared instance.
                    if ((trackInfo != null) && (trackInfo != TrackResult.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // For example, title "Show" and song "Tune" give "Show", a blank line,
                            // then "Tune".
                            trackInfoTitle = track.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // The status block has five lines: online or offline (any non-zero online
                        // value counts as online), current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate. A remote file has none.
                        trackInfoShoutcast = !track.source.isLive() ? "" : (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // An empty result still supplies artist, album and year, while the description
                    // always comes from the playlist item.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = track.description;
                    // The scroll offset is reset so newly fetched details open at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * The track whose details are being fetched. It is saved as "GettingTrackInfo" and cleared by
     * every completion, error and cancel path.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in flight; the progress dialog's cancel and onDestroy cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri compared against in hasNewHtml and carried in instance state.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false; with
     * lastBadHtml null, any non-null uri gives true.
     */
    private boolean hasNewHtml(String url) {
        boolean result = ((url != null) && !(url.equals(lastBadHtml)));
        return result;
    }

    /**
     * Walks the playlist and brings the cache entries in line with the service. Cached entries
     * are unflagged unless keepCached is set and their file exists. Queued entries start
     * downloading when autoDownload is set. Stale PLAYING or STREAMING entries become STOPPED. The
     * current track gets STREAMING, PLAYING or PAUSED. Returns Boolean true when any entry was
     * written, which makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read without a null check in doInBackground and onPostExecute, so it must be set before
         * execute.
         */
        Audio233826 activity;

        @Override
        protected final Object doInBackground(Object[] urls) {
            boolean result;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isValid = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // In case another playlist happens to be playing
                    AudioItem currentTrack = isValid ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    result = false;
                    // isCancelled is checked on each pass, so onStop's cancel ends the walk
                    // between items.
                    for (int i = 0; ((i < playlistSize) && !isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isTheCurrentTrack = audioItem.isSameTrack(currentTrack);

                            if (activity.audioCacheService.contains(audioUri)) {
                                CacheItem cacheedItem = activity.audioCacheService.getItem(audioUri);

                                // For example, a cached entry is unflagged when keepCached is off,
                                // or when it is on but the file is missing; it stays flagged only
                                // with keepCached on and the file present.
                                if (cacheedItem.cached && !(keepCached && activity.hasCachedFile(audioUri))) {
                                    activity.audioCacheService.putBoolean(audioUri, false);
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheedItem.state;
                                // Queued entries are downloaded only when they are downloadable
                                // and not live; auto-download takes priority over the stale-state
                                // check for that entry.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isValid || !isTheCurrentTrack)) {
                                    activity.audioCacheService.putItem(audioUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row is rewritten on every pass, so the result is true
                            // whenever the service is playing or paused on this playlist.
                            if (isValid && isTheCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(audioUri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.putItem(audioUri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(audioUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled; play states are left
                    // as they are.
                    int playlistSize = activity.playlist.size();
                    result = false;
                    for (int i = 0; ((i < playlistSize) && !isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.audioCacheService.contains(audioUri)
                                    && activity.audioCacheService.getItem(audioUri).cached
                                    && !(keepCached && activity.hasCachedFile(audioUri))) {
                                activity.audioCacheService.putBoolean(audioUri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                result = false;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground; a cancelled task skips the redraw.
            boolean cacheChanged = ((Boolean) result).booleanValue();

            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Treats the cache service's stored value for the uri as a file path. Gives false for a null
     * or empty uri or when no cache service is bound.
     */
    private boolean hasCachedFile(String audioUri) {
        return (audioCacheService != null) && (audioUri != null) && (audioUri.length() > 0)
                && new File(audioCacheService.getValue(audioUri)).exists();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Acts only while the service holds this playlist. STATE_CHANGED updates the buttons, title,
     * times and blink, then redraws the list; POSITION_CHANGED moves the bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the state name is missing or unknown.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                    switch (playbackState) {
                        // A new track is starting: the title comes from the service, pause is
                        // shown, and the time restarts at 0:00 with the blink stopped.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again since onStop may have dropped it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The play button returns and the elapsed time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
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
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // This local shadows the field, which is reached as
                    // Audio233826.this.statusText.
                    String statusText = "";
                    if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                        statusText = nowPlaying;
                        // Text arriving while stopped blanks the title unless it already shows
                        // no_track; an empty or missing text shows no_track instead.
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (Audio233826.this.statusText != null) && !Audio233826.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    } else {
                        statusText = getString(R.string.no_track);
                    }
                    setTrackTitle(statusText);
                } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, apply the stored modes, sync the
     * service, redraw the list and indicators, and hand over the list if the service's list
     * matched. LOADED also saves the list, and EXPANDED hides the progress. NOT_LOADED starts an
     * expansion, and an ERROR_EXPANDING status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous activity list; a service with no list also counts as matching.
                boolean playlistMatchesService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio233826_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The input file doesn't know how the user wants to repeat or shuffle
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Publishes the adopted list again and asks the manager to write it to the
                    // JSON file.
                    savePlaylist();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on the newly adopted list resumes the blinking time.
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio233826_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // The input file doesn't know how the user wants to repeat or shuffle
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Hidden even when the manager returned no playlist.
                hideRefreshButton();
            } else if ("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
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

    /**
     * Pins share to the action bar with its icon when showShareAction is set. Keeps refresh only
     * when needed, and replays a progress request made before the menu existed. Otherwise it
     * removes refresh and forgets the item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item matching each stored mode whenever the menu opens. Any shuffle mode
     * other than SEQUENTIAL counts as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, refresh, share, go-to-track and the shuffle and repeat choices. Share returns
     * right away. Shuffle picks leave handled false, so the superclass sees them after the mode is
     * applied, and repeat picks count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored first so refreshPlaylistAdapter can return the
                // list to it after the expansion.
                savePlaybackPosition();

                // Reload and refresh the playlist
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With a service track the text is built from the now-playing text, plus the uri
                // when the item shows it. For example, "Song" and uri "u" give
                // listening_to("Song") followed by " u". Otherwise the playlist's current item is
                // used, and an empty result falls back to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    AudioItem nowPlayingItem;
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) && nowPlayingItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareText = buildListeningText(currentTrack);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.get(Audio233826.this, fallbackSourceId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * save it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.action.SAVE", null, this, Audio233826_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233826_playlist.json");
        Audio233826_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later shows no progress.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233826_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // -1 means no swatch was found, so the control bar keeps its background.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    /**
     * The active tint comes from the argument, or from the themed toolbar text color when the
     * argument is -1. The inactive tint is the theme's secondary text color, or the active tint
     * when no toolbar theme resolves. Controls and times get the active tint, and both indicators
     * start inactive until their update methods tint them.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and a -1 argument, the active tint keeps its previous value.
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = toolbarTextColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // On return to an expandable playlist, an EXPANDED status triggers another expansion and a
        // SAVED status reloads the file with a one-day maximum age; any other status does nothing.
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio233826_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 24 hours
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the fetch, dialog and refresh state under the keys onCreate reads. The scroll offset
     * is read from the live dialog view only while the info dialog is meant to show; otherwise no
     * offset is stored and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only delegates; the state is read back in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already requested, so repeated starts don't stack
        // bindings.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The service class responds to a custom action, so supply that action here
                Intent bindIntent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to all three filters, so broadcasts that name categories
            // must include it to match.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233826.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a bound service yet this disables the bar; onServiceConnected refreshes it again
        // once binding completes.
        updateSeekBar();
    }

    /**
     * Looks up the bar on every call. It is enabled only while the service holds this playlist: it
     * then gets the duration as its maximum, the current position and times, a one-second poll
     * while playing, a seek listener and matching play and pause buttons. Otherwise it is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only while the cached title view is null, which playTrackAt
                    // and onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int trackDur = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (trackDur != -1) {
                        setTotalTime(TimeFormatter.format(trackDur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser screens out the programmatic setProgress calls from the poll
                        // and broadcasts, so only drags seek; the time text follows the thumb even
                        // when no seek is sent.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String currentTimeStr = TimeFormatter.format(progress);
                            setCurrentTime(currentTimeStr);
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when the service holds the same playlist as the activity, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean result = (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * A true playVisible hides the play button and shows pause. It stays true only when running is
     * set and the service holds this playlist; for example, running with another playlist in the
     * service shows play.
     */
    private void updatePlayPauseButtons(boolean running) {
        boolean playVisible = running;
        if (playVisible) {
            playVisible = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is saving or expanding, then cancels the
        // cache sync. It unbinds when bound or a bind is pending, and unregisters all three
        // receivers so no broadcast handling happens while stopped. Last, it drops cached views
        // and collapses the refresh progress.
        super.onStop();

        if (playlistIsExpandable && !Audio233826_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        hideRefreshButton();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position, playback state and current track.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch and stops the blink timer so neither touches the views after
        // destruction; the service reference is dropped too.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is torn down for a configuration change; the flag stays set
        // until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
