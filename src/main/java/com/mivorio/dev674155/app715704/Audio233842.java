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
 * Main activity for the pre-recorded library part of the application.
 */
public class Audio233842 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so its value is shared by every instance of this activity in the process rather than
     * reset with each recreation.
     */
    private static boolean firstRun = true;

    /** Our status text view. */
    private TextView Versions;

    /** Our SeekBar for displaying and setting the current position. */
    private SeekBar seekBar;

    /** Our TextView for displaying the current position of the SeekBar. */
    private TextView currentTimeView;

    /** Our TextView for displaying the total duration of the stream. */
    private TextView totalTimeView;

    /** Our play button view. */
    private ImageButton playButton;

    /** Our pause button view. */
    private ImageButton pauseButton;

    /** Our RecyclerView widget. */
    protected RecyclerView recyclerView;

    /** Our menu reference for an animated item. */
    private MenuItem refreshMenuItem;

    /** Our list layout manager. */
    protected LinearLayoutManager layoutManager;

    /** Our playlist data. */
    private Playlist ServiceLocator;

    /** Indicates that playback should start once the playlist is available. */
    private boolean refreshPending;

    /**
     * Passed to AppLabel.get to build the fallback share text when an item or the current track
     * yields no description, in both the context menu share and the toolbar share paths.
     */
    int shareLabelId = -1;

    /** The pending permission request code. */
    private int pendingPermRequest = -1;

    /** The playlist position that goes with the pending permission request. */
    private int pendingPermRequestSub = -1;

    /** True while the activity instance is being retained across a configuration change. */
    private boolean retainingInstance;

    /** Application accent color. */
    private int accentColor = 0xdfffffff;

    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyColors first copies
     * the accent into it and then replaces it with the toolbar theme's secondary text color when
     * that theme resolves; until then it holds its initial value.
     */
    private int iconTintColor = 0xdfffffff;

    /** Toolbar color. This is used to fill in a spot behind the playback controls. */
    private int toolbarColor;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. playTrack binds
     * only when this is false, and onStart binds only when this and serviceStarting are both
     * false.
     */
    private boolean serviceBound = false;

    /**
     * Set whenever bindService is called and only reset in onStop. onStop unbinds when either flag
     * is set, so a bind whose connection callback has not arrived yet is still released, and
     * onStart does not issue a second bind while one is pending.
     */
    private boolean serviceStarting = false;

    /** A pending cache load, cleared when the cache service disconnects. */
    private CacheConnectionHandle pendingLoad;

    /**
     * Named preferences file holding the shuffle and repeat keys. It is separate from
     * getPreferences(MODE_PRIVATE), which savePlaybackState and refreshList use for the list
     * position and playback state.
     */
    private static final String PREFS_NAME = "com.mivorio.dev674155.app715704.AudioActivity";

    /**
     * Holds RepeatMode.name(). getRepeatMode reads it back with valueOf, so renaming an enum
     * constant would make a stored value throw on the next read.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Holds ShuffleMode.name() for getShuffleMode and setShuffleMode; read back with valueOf, so
     * the stored text must match a constant exactly.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /** Permission request codes. */
    static final int REQUEST_RINGTONE = 1;
    /**
     * Each REQUEST_* value is used both as the pendingPermRequest type and as the requestCode
     * given to ActivityCompat.requestPermissions, and onRequestPermissionsResult switches on the
     * same values to pick the TYPE_* to apply.
     */
    static final int REQUEST_NOTIFICATION = 2;
    static final int REQUEST_ALARM = 3;

    /** Ringtone types passed to the ringtone service. */
    static final int TYPE_RINGTONE = 1;
    /**
     * TYPE_* values go to SetRingtoneService as the RINGTONE_TYPE extra and to getTypeName for
     * messages; requestStoragePermission and onRequestPermissionsResult map REQUEST_RINGTONE,
     * REQUEST_NOTIFICATION and REQUEST_ALARM onto them one to one.
     */
    static final int TYPE_NOTIFICATION = 2;
    static final int TYPE_ALARM = 4;

    /**
     * Connection used by every bind to the playback service, from onStart and from playTrack; its
     * connect callback reconciles the service's playlist with ServiceLocator.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // On connect the service reference is stored, the seek bar and blink state are synced, and
        // the two playlists are reconciled: an empty service takes ServiceLocator, a service with
        // a matching playlist gives its own instance back to the activity, and a service holding
        // some other playlist is left alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the binder is a ServiceBinder whose serviceReference holds an AudioService. Any
            // other binder makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // From here on playTrack only refreshes the seek bar instead of binding again.
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen binds gets the same blinking time
            // display that a Paused broadcast would start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // Reconciliation needs both playlists. If ServiceLocator has not arrived yet,
            // PlaylistManagerReceiver performs the handover later through syncServicePlaylist.
            if ((ServiceLocator != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                // A null or empty service playlist takes ours, with the track index reset to 0 and
                // autoplay turned off.
                if ((playlist == null) || (playlist.size() == 0)) {
                    // Service has no playlist. Give it ours.
                    audioService.setPlaylist(ServiceLocator);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (ServiceLocator.isSamePlaylist(playlist)) {
                    // Service has a playlist that matches ours. Use the service's version.
                    ServiceLocator = playlist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's Playlist object, so the list and the
                    // service work on one instance after this; a missing adapter is skipped.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A refresh request that arrived before the connection starts track 0 here and
                // clears the flag; refreshList clears the same flag when the playlist arrives
                // after the service instead.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes after binding so they match the saved
            // preferences whatever the service held.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder cast as the playback connection; a binder of any other type makes it
            // throw ClassCastException.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file is requested by name as soon as the connection is up, so later cache
            // queries in CacheSyncTask and the context menu find it loaded.
            audioCacheService.requestCache("Audio233842_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /** Returns a description of the item. */
    private String describeItem(AudioItem item) {
        // Examples: title "Song", album "A", genre "Rock" gives "Song (A, Rock)". Title "Song"
        // with only a composer "C" gives "Song (C)", and a title alone gives "Song". A shareable
        // URI is appended after one space. With no title, the bare URI is used. A non-empty result
        // goes through R.string.listening_to; an empty one stays empty.
        String desc = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String albumTitle = item.album;
                String composer = item.artist;
                // The second part of the parenthesis comes from item.artist and the third from
                // item.year, both skipped when null or empty.
                String genre = item.year;
                boolean haveAlbum = ((albumTitle != null) && (albumTitle.length() > 0));
                boolean haveComposer = ((composer != null) && (composer.length() > 0));
                boolean haveGenre = ((genre != null) && (genre.length() > 0));
                if (haveAlbum || haveComposer || haveGenre) {
                    desc = title + " (";
                    if (haveAlbum) {
                        desc += albumTitle;
                        if (haveComposer) {
                            desc += ", " + composer;
                        }
                        if (haveGenre) {
                            desc += ", " + genre;
                        }
                    } else if (haveComposer) {
                        desc += composer;
                        if (haveGenre) {
                            desc += ", " + genre;
                        }
                    } else if (haveGenre) {
                        desc += genre;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                // showsUrl decides per item whether the URI is appended, so it also applies to a
                // title-only description.
                if (item.showsUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    desc = item.uri;
                }
            }
        }
        // Returning an empty string rather than a formatted one lets both share paths test
        // length() == 0 and switch to the app label text.
        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Requests permission to write to the external storage.
     * @param type The pending permission request type.
     * @param position The position of the item in the playlist.
     */
    private void requestStoragePermission(int type, final int position) {
        // Type and position are stored before any prompt because the answer arrives later, in a
        // dialog callback, in onRequestPermissionsResult or in onActivityResult, and those read
        // the pending values back.
        pendingPermRequest = type;
        pendingPermRequestSub = position;
        // WRITE_EXTERNAL_STORAGE is needed because setItemAs hands the item to SetRingtoneService
        // together with the playlist folder; if it is already granted, the action runs immediately
        // below.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why our app needs this permission.
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog requests permission on OK using pendingPermRequest as read
                // at click time; the negative button, any other button and a cancel all clear both
                // pending values so nothing stays waiting.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User elects to grant
                                ActivityCompat.requestPermissions(Audio233842.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User elects to deny
                                pendingPermRequest = -1;
                                pendingPermRequestSub = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermRequestSub = -1;
                    }
                });
            } else {
                // Ask for permission (result will come back in onRequestPermissionsResult)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Not needed
            switch (type) {
                // Permission already held: the REQUEST_* code maps directly to its TYPE_* value
                // and setItemAs runs at once; an unknown type does nothing.
                case REQUEST_RINGTONE:
                    setItemAs(position, TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setItemAs(position, TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setItemAs(position, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // A direct run leaves nothing pending, matching the state onRequestPermissionsResult
            // leaves after an asynchronous grant.
            pendingPermRequest = -1;
            pendingPermRequestSub = -1;
        }
    }

    /**
     * Loads the playlist from an external file. Called in {@link #onCreate(Bundle)} or
     * {@link #onRestart()}.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager service to load the named JSON playlist with a maximum age in
        // milliseconds; onCreate passes DateUtils.DAY_IN_MILLIS normally and 0 while the track
        // info dialog is showing or being fetched, and onRestart passes a day. The outcome arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.action.LOAD",
                null, this, Audio233842_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233842_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /** Our dialog contents view. */
    private View trackInfoView;

    /** The track info shown in the track info dialog. */
    int trackInfoScrollY;
    /**
     * These strings are filled by showTrackInfo, written to the bundle in onSaveInstanceState and
     * restored in onCreate, then read by onPrepareDialog each time the dialog is shown; a null or
     * empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics text, built only for live items and set to empty otherwise so
     * its dialog section is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Steps of the track info helpers (TrackInfoListenerImpl, Audio233842ShowTrackInfoRunnable):
    // the fetch has ended, and the dialog opens at the top.
    void stopTrackInfoLookup() {
        // Clearing both fields means the progress dialog's cancel listener has no task to cancel
        // and onSaveInstanceState stores no lookup in progress.
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A scroll of 0 makes the scrollTo that onPrepareDialog posts open the description at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Called back when task is complete or canceled. Shows the track info. */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The lookup is marked finished before the dialog work is posted, so a save of instance
        // state in between records no lookup in progress.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The callback may come from a loader task; the dialog work is posted to the Handler
            // created with the activity on the main thread. With no handler, nothing is shown. A
            // failed fetch (null) only removes the progress dialog and toasts.
            handler.post(result == null ? new Audio233842TrackInfoFailedRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackResult.empty() is compared by reference. Only that exact instance counts
                    // as "no result" and yields a title-only dialog.
                    if ((result != null) && (result != TrackResult.empty())) {
                        // Lines in the title and statistics text are joined with the platform line
                        // separator.
                        String s = System.getProperty("line.separator");
                        // Example: item title "Radio" with reported song title "Tune" gives
                        // "Radio", an empty line, then "Tune"; an empty song title leaves just
                        // "Radio".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + s + s
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Statistics are built as five lines from string resources: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate without a trailing separator.
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += ((result.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + s;
                        trackInfoShoutcast += getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + s;
                        trackInfoShoutcast += getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners) + s;
                        trackInfoShoutcast += getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners) + s;
                        trackInfoShoutcast += getString(
                                R.string.metadata_bitrate,
                                result.bitrate);
                        // A remote file has no stream statistics.
                        if (!item.source.isLive()) {
                            trackInfoShoutcast = "";
                        }
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are a remote file's tags; a stream has none, so
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = result.artist;
                    trackInfoAlbum = result.album;
                    trackInfoYear = result.year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo tells onPrepareDialog to fill the views and is saved across
                    // recreation; the dialog's OK button and cancel clear it.
                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog on first use and runs
                    // onPrepareDialog on every show, which is where the fields set above reach the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other mode reload the shuffle icon and tint it with the inactive icon color. A layout
     * without the indicator is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on ServiceLocator and on the service's playlist, redraws the indicator, stores
     * the mode in preferences, and toasts only when toast text is given; the menu entries pass
     * null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (ServiceLocator != null) {
            ServiceLocator.shuffleMode = mode;
            // ServiceLocator is reshuffled each time shuffle is switched on, even when it was
            // already on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                ServiceLocator.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        // The service playlist gets the mode as well, but is reshuffled only when hasSameOrder
        // reports that it does not match ServiceLocator; with no ServiceLocator it is always
        // reshuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matching = false;
                if (ServiceLocator != null) {
                    matching = playlist.hasSameOrder(ServiceLocator);
                }
                if (!matching) {
                    // The playlist is new or has changed.
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously. getShuffleMode reads this value back first, so the
        // preference rather than either playlist decides the next toggle in onClick.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Null or empty text means no toast, which is how the options menu entries change the mode
        // silently.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF and any unknown mode use the plain repeat icon with the inactive tint; ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS to the plain icon, both ending with the
     * accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setRepeatMode method, while ServiceLocator's field is
     * set directly; the mode is then drawn, stored and optionally toasted just as in
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (ServiceLocator != null) {
            ServiceLocator.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Stored synchronously so getRepeatMode returns the new mode to the next repeat button
        // press, which cycles from it.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shows a yes/no confirm dialog.
     * @param message The prompt message.
     * @param clickListener The listener for clicks on positive/negative (yes/no) buttons.
     * @param cancelListener The listener for when the dialog is canceled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; a
        // cancel goes to the cancel listener instead, so callers must reset their pending state in
        // both places.
        android.support.v7.app.AlertDialog.Builder alertBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    /** Our BlinkTimer. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips blinkOn and shows or hides the current time view. Starting from blinkOn
        // false, the first tick hides the time and the second shows it again, so it flashes while
        // paused; a missing view makes the tick do nothing.
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /** Updates the playback/pause buttons based on where the current selection is and
     *  whether we are playing or not.
     * @param playing Whether we are playing or not.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service holds our playlist; otherwise play
        // shows. Example: the service playing some other playlist gives playing true but
        // playingPlaylist false, so play stays visible.
        boolean playingPlaylist = playing && isPlayingPlaylist();
        // Buttons are looked up lazily and cached in their fields; a layout without them is
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns true if the cache service has an existing file for the given URI. */
    private boolean cachedFileExists(String uri) {
        // The short-circuit order keeps getValue from being called without a service or with a
        // null or empty URI; the value it returns is treated as a file path and checked on disk.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getValue(uri)).exists();
    }

    /** Checks the HTML string against the last known bad string; returns true if different. */
    private boolean isNewHtml(String html) {
        // Called with an item URI: onPrepareDialog skips the network fetch for a live item whose
        // URI equals lastBadHtml. A null argument counts as not new.
        return ((html != null) && (!(html.equals(lastBadHtml))));
    }

    /**
     * Requests permission to change device settings.
     * @param type The pending permission request type.
     * @param position The position of the item in the playlist.
     */
    private void requestWriteSettings(int type, final int position) {
        // The type and position are stored before prompting. On OK the system write-settings
        // screen opens for this package with request code 50, and onActivityResult continues to
        // the storage permission step if the permission was granted; negative or cancel clears the
        // pending values.
        pendingPermRequest = type;
        pendingPermRequestSub = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User elects to grant
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User elects to deny
                        pendingPermRequest = -1;
                        pendingPermRequestSub = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermRequestSub = -1;
            }
        });
    }

    /** Hands the loaded playlist to the service, keeping the service's current track. */
    private void syncServicePlaylist(Playlist playlist) {
        // Installs a freshly loaded playlist in the service while keeping the track the service is
        // on; nothing happens without a service or playlist.
        if ((audioService != null) && (playlist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // With no service playlist the new one is installed directly, with no index matching
            // and no state copied.
            if (oldPlaylist != null) {
                // If the service playlist matches ServiceLocator, only its playback state is
                // copied below. Otherwise a service playing a different playlist returns early
                // without any handover.
                if (!(oldPlaylist.matches(ServiceLocator))) {
                    if (!(oldPlaylist.isSamePlaylist(playlist))) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The service's index is trusted only when the new playlist holds the item the
                    // service is actually playing there. Otherwise the item is looked up in the
                    // new playlist, first by identity and then by URI. The result is -1 if neither
                    // matches or the service has no current item.
                    if ((index == -1)
                            || (!(AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())))) {
                        // Our indices don't match. Find it by item or URI.
                        AudioItem item = audioService.getCurrentItem();
                        // Example: the service is on index 3 playing URI u, and the reloaded
                        // playlist holds that track at 5. getItem(3) is a different item, so the
                        // index check fails; indexOf looks for the item itself and, failing that,
                        // indexOfUri(u) finds 5.
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new playlist leaves its current index as
                    // loaded.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so it reports the state
                // the service is already in.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // trackIndex is reset to 0 on every handover, including the early-match path.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    /** Our reusable toast. */
    private Toast toast = null;
    /**
     * One Toast is created lazily and reused, with new text set on each call rather than a toast
     * being created per message; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Apply colors related to the toolbar theme.
     * @param accentColor The accent color from the toolbar theme or -1 if we should
     *                    use the resource from the theme.
     */
    private void applyColors(int accentColor) {
        // -1 means the accent comes from the toolbar theme's text color; when that theme attribute
        // does not resolve, the accent keeps its previous value, starting with the field's initial
        // one.
        if (accentColor == -1) {
            int t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (t != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, t));
            }
        } else {
            this.accentColor = accentColor;
        }

        // Set icon tint.
        this.iconTintColor = this.accentColor;
        int t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (t != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, t);
            int iconColor = ThemeUtils.getSecondaryTextColor(toolbarTheme, this.accentColor);
            this.iconTintColor = iconColor;
        }

        // Play, pause, previous and next buttons, the title and both time views take the accent;
        // the shuffle and repeat indicators take the icon tint. Any view missing from the layout
        // is skipped.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Sets the playlist item as something other than a music file.
     * @param position The position of the item in the playlist.
     * @param type How the item should be set.
     */
    private void setItemAs(int position, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid position
        // holding an item, the item not live, and for ringtones a phone radio; each failure shows
        // a long toast and stops there.
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (ServiceLocator != null) {
                AudioItem audioItem = null;
                if (ServiceLocator.isValidIndex(position)) {
                    audioItem = ServiceLocator.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // We don't currently support saving streams.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!isCellularCapable()) && (type == TYPE_RINGTONE)) {
                            // Cannot potentially wake device, silly to set ringtone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the TYPE_* value;
                            // it reports back with RINGTONE_SET or ERROR broadcasts, which
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER",
                                    ServiceLocator.folder);
                            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeName knows only the three TYPE_* values, so an unknown type throws here
            // instead of toasting.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; a layout without a total time view makes this a
     * no-op.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * ServiceLocator's current index moves first, so the play button in onClick later sends the
     * same index. Playback itself only starts through a connected service.
     */
    private void playTrack(int index) {
        if (ServiceLocator != null) {
            ServiceLocator.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, before onStart binds the service or any row can be
        // clicked. The adapter must return an item at index or nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        // Without a service reference the call only moves ServiceLocator's current index.
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(ServiceLocator);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
                startService(intent);
                // Versions is cleared so the next updateSeekBar looks up the title view again and
                // writes the service's now-playing text into it.
                Versions = null;
                // When not bound, the same play intent is used to bind; serviceStarting keeps
                // onStart from binding a second time while this bind is pending.
                if (!(serviceBound)) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Maps a TYPE_* value to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState and the Stopped
     * and NOW_PLAYING_TEXT_CHANGED handlers see the last text set.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (Versions == null) {
            Versions = (TextView)findViewById(R.id.track_title);
        }
        if (Versions != null) {
            Versions.setText(s);
        }
    }

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title gets blanked.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * These three flags start false and gate both the entries added in onCreateTrackContextMenu
     * and the matching cases in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * Gates the share context menu entry and its handler.
     */
    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * True when the resource playlist has to go through the manager service. It decides whether
     * onRestart reloads or re-expands and whether onStop saves, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /** Resets the playlist from originals. */
    private void expandPlaylist() {
        // Builds a template playlist with the storage key, stored modes and owner class but
        // without the resource arrays, hands it to the manager, and asks the manager to fill it
        // from the four arrays and save the result to the JSON file.
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233842_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233842/playlist_715704_674155_233842";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The template playlist is handed over through setCurrentPlaylist before the service
        // starts. The receiver later reads the result back with getCurrentPlaylist.
        Audio233842_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233842_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233842_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233842_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233842_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233842_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows at once; a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with
        // ERROR_EXPANDING hides it again.
        showRefreshAction();
    }

    /** Refreshes or resets the adapter, as needed, and restores the scroll position. */
    private void refreshList() {
        // The first call creates the adapter with this activity as the click and context menu
        // listener and the row layout; later calls hand the current ServiceLocator to the existing
        // adapter. Nothing happens before recyclerView is set.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // No adapter, set one up.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        ServiceLocator, R.layout.audio_list_row_audio233842));
            } else {
                // Adapter exists, refresh.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(ServiceLocator);
                }
            }

            // Restore position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(PREF_LISTINDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start playing if we got the request before we got the playlist.
            if (refreshPending && (ServiceLocator != null) && (audioService != null)) {
                // Track 0 starts only when the service is stopped, or paused on a different
                // playlist; a service paused on this playlist is left as it is. The flag is
                // cleared whether or not playback started.
                boolean matching = ServiceLocator.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!matching))) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /** Gets the saved repeat mode for the playlist, or the one loaded from
     *  the saved playlist, or the one from our service. */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins, with OFF as the default when nothing is stored; valueOf throws
        // IllegalArgumentException for a stored name that is not a RepeatMode constant.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (ServiceLocator != null) {
                mode = ServiceLocator.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /** Gets the saved shuffle mode for the playlist, or the one loaded from
     *  the saved playlist, or the one from our service. */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode with SEQUENTIAL as the default; onClick and
        // onPrepareOptionsMenu both rely on it to reflect the latest setShuffleMode call.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (ServiceLocator != null) {
                mode = ServiceLocator.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Static, so one checker serves every instance of the activity.
     */
    private static MivorioActivity.ParentChecker sMivorioHelper = new MivorioActivity.ParentChecker();

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sMivorioHelper.isReachable(this, "material");
    }

    /** Whether this activity wants to set its own window color. */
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
        return getString(R.string.Audio233842_activity_title);
    }

    /** Indicates whether this is a detail activity. */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Indicates whether this child activity should use the toolbar. */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Sets our layout. */
    @Override
    protected void setContentView() {
        // Overrides the base activity's layout hook. The layout must contain R.id.recycler, which
        // onCreate uses without a null check; the other views looked up by ID are optional.
        setContentView(R.layout.audio_main);
    }

    /** Called to do the initial creation of our instance. */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio233842_activity_title);

        // Add our toolbar controls if we have a layout for this.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Setting the inflated ID to NO_ID lets the inflated controls keep their own ID, which
        // onToolbarSwatchReady looks up as R.id.music_controls; if inflation returns nothing the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign button callbacks.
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
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so
        // notifyDataSetChanged calls need not relayout the whole screen.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        int folderResId = R.array.Audio233842_track_files;
        boolean restoringTrackInfo;
        // A saved bundle restores the track info dialog state, the status text and the refresh
        // flags. A saved lookup item counts as restoring track info, which makes the playlist load
        // below use a maximum age of 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            lastBadHtml = bundle.getString(INSTANCE_LAST_BAD_HTML);
            pendingItem = (AudioItem) bundle.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                // We are getting track info.
                restoringTrackInfo = true;
            } else {
                restoringTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = bundle.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(INSTANCE_TRACK_INFO_DESC);
            trackInfoScrollY = bundle.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(INSTANCE_STATUS_TEXT);
            // Restored status text is written to the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(INSTANCE_START_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;
        // While the playlist manager is not loading or expanding, an expandable playlist is
        // loaded through it; any other is built here from the resource arrays and shown at once.
        if (!(Audio233842_PlaylistManager.isLoading(this))) {
            // We will need an external playlist to show our music.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233842_track_types, folderResId);
            if (playlistExpandable) {
                // We will need to do an initial refresh to get the data.
                needRefreshAction = true;
                // Example: a fresh launch, or a recreation with neither flag set, passes
                // DAY_IN_MILLIS; a recreation that was showing or fetching track info passes 0.
                startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously with the same storage key and
                // stored modes, so refreshList can show it before any service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233842/playlist_715704_674155_233842";
                expander = expander.withResources(this, folderResId, R.array.Audio233842_track_titles,
                        R.array.Audio233842_track_descriptions,
                        R.array.Audio233842_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                ServiceLocator = expander.build();
                refreshList();
            }
        } else {
            // While the manager is already busy, a fresh launch still works out expandability, and
            // a recreated instance keeps the flags restored from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233842_track_types,
                        R.array.Audio233842_track_files);
                needRefreshAction = playlistExpandable;
            }
            // We already have a saved external playlist to load, show the progress icon.
            if (Audio233842_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adContainer);

        // displayRotation keeps -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors are applied after the control stub is inflated so the inflated buttons get
        // tinted; -1 reads the accent from the theme until onToolbarSwatchReady supplies a color.
        applyColors(-1);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's ID; a null view or an unknown ID does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play installs ServiceLocator in the service and sends the play action with
                // ServiceLocator's current index, or 0 without a playlist, and player type 0.
                // Without a service reference the click does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(ServiceLocator);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (ServiceLocator != null) {
                        trackIndex = ServiceLocator.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only need the service reference; they act on whatever the service
                // is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays our playlist, previous and next go to the service;
                // otherwise they only move ServiceLocator's current index and redraw the list,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (ServiceLocator != null) {
                        ServiceLocator.previous();
                        // Update UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio233842.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (ServiceLocator != null) {
                        ServiceLocator.advance(Playlist.AdvanceReason.MANUAL);
                        // Update UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio233842.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode; setShuffleMode
                // persists the new mode and toasts it.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other
                // mode is left unchanged.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                    default: // Don't change anything
                        break;
                }
            }
        }
    }

    /** The key for storing playback state in preferences. */
    private static final String PREF_PLAYER_STATE = "playerState";

    /** The key for storing our current track index in preferences. */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /** The key for storing our list view scroll position in preferences. */
    private static final String PREF_LISTINDEX = "listIndex";

    /** Saves our playback state. */
    private void savePlaybackState() {
        // Nothing is written without a layout manager. The first fully visible row is saved, and
        // NO_POSITION, as with an empty list or no row fully visible, is saved as 0.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, index);
                    // Playback state, stored by enum name, and the current index are written only
                    // when a playlist exists.
                    if (ServiceLocator != null) {
                        editor.putString(PREF_PLAYER_STATE, ServiceLocator.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, ServiceLocator.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** True if the refresh action should show progress as soon as it is available. */
    private boolean startProgressWhenReady;

    /** True if for some reason this instance needs a refresh button. */
    private boolean needRefreshAction;

    /** Shows the loading progress action. */
    private void showRefreshAction() {
        // If the menu has not been built yet, the request is remembered in startProgressWhenReady
        // and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Hides the loading progress action. */
    private void hideRefreshAction() {
        // Clearing startProgressWhenReady as well keeps a later menu build from showing progress
        // again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Returns true if the service is playing our playlist. */
    private boolean isPlayingPlaylist() {
        // Gate used by the broadcast receiver, the seek bar and the transport buttons; a null
        // service or ServiceLocator counts as not playing ours.
        return (audioService != null) && (ServiceLocator != null)
                && ServiceLocator.isSamePlaylist(audioService.getPlaylist());
    }

    /** A pending task to get track info. */
    TrackInfoTask pendingTask;

    /**
     * The item whose info is being fetched. It is set before the progress dialog shows, read by
     * onPrepareDialog to choose a loader, and saved as a Parcelable so a recreated activity can
     * fetch again.
     */
    AudioItem pendingItem;

    /** The last HTML we could not get valid track info from. */
    volatile String lastBadHtml;

    /** Indicates that the track info dialog should show itself. */
    boolean showingTrackInfo;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; each must match on both
     * sides or that value is lost on restore.
     */
    static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String INSTANCE_TRACK_INFO_DESC = "TrackInfoDescription";
    static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String INSTANCE_STATUS_TEXT = "StatusText";

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A lookup in progress is saved by its item only; the task itself is not kept, and the
        // fetch is started again from the item.
        if (pendingItem != null) {
            bundle.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // scroll value is saved and onCreate reads the default 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
           // Save the scroll position.
           View scrollView = trackInfoView.findViewById(R.id.scrollview);
           if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
           }
        }
        bundle.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(INSTANCE_TRACK_INFO_DESC, trackInfoDescription);
        bundle.putBoolean(INSTANCE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Managed dialog IDs for showDialog and removeDialog; onCreateDialog builds each dialog once
     * and onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheBound;

    /** Handler object for UI updates. */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int actionBackgroundColor) {
        // A background of -1 means no swatch color, so the controls keep their layout background;
        // the action color goes to applyColors, where -1 also falls back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(actionBackgroundColor);
    }

    /** Called on return from another activity. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings starts. The result code is not used;
        // canWriteSettings is checked directly. With permission, the saved type and position
        // continue to the storage step; without, both are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermRequest != -1) && (pendingPermRequestSub != -1)) {
                    requestStoragePermission(pendingPermRequest, pendingPermRequestSub);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermRequestSub = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Called when the user indicates they want to go back. */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /** Called when the activity will start interacting with the user. */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    private boolean canWriteSettings() {
        // Below API 23 no runtime grant exists for writing settings, so the answer is true; from
        // API 23 on, Settings.System.canWrite decides.
        return (Build.VERSION.SDK_INT < 23) ? true : Settings.System.canWrite(this);
    }

    /**
     * Example: "Audio" lower-cased gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /** Returns true unless the device reports that it has no phone radio. */
    private boolean isCellularCapable() {
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false, which
        // hides the ringtone menu entry and blocks setting a ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Brings the cache states of the playlist items in line with the service and the cached files. */
    final class CacheSyncTask extends AsyncTask {

        Audio233842 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // True once any item's cache entry is changed, so onPostExecute knows to redraw the
            // list.
            boolean resultData = false;
            if ((ServiceLocator != null) && (audioCacheService != null)) {
                // doInBackground runs off the main thread and reads the outer activity's
                // ServiceLocator, audioService and audioCacheService fields directly.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The service's current item is used only when it plays our playlist;
                    // otherwise every item is compared with AudioItem.empty().
                    boolean servicePlaylist = ServiceLocator.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = (servicePlaylist)
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = ServiceLocator.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; (i < size) && (!(isCancelled())); i++) {
                        AudioItem item = ServiceLocator.getItem(i);
                        if (item != null) {
                            boolean dirty = false;
                            String uri = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cItem = audioCacheService.getItem(uri);
                                // A cached entry is unmarked when caching is off or its file is
                                // gone. Example: cached true, caching enabled, file deleted gives
                                // cachedFileExists false, so the entry is set to not cached and
                                // the list is marked dirty.
                                if (cItem.cached && !(cacheEnabled && cachedFileExists(uri))) {
                                    // Mark the item as not cached.
                                    audioCacheService.putBoolean(uri, false);
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cItem.state;
                                // With auto download on, a QUEUED item that is downloadable and
                                // not live is passed to downloadAudio; otherwise an entry marked
                                // PLAYING or STREAMING that is not the service's current track is
                                // reset to STOPPED.
                                if ((autoDownload)
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!(item.source.isLive()))) {
                                        audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && ((!servicePlaylist) || (!current))) {
                                    // Stop playing if we aren't supposed to be.
                                    audioCacheService.putItem(uri,
                                            CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track then mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // entry as it was.
                            if ((servicePlaylist) && (current)) {
                                // Mirror the service's state for the current track.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putItem(uri,
                                                CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        audioCacheService.putItem(uri,
                                                CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putItem(uri,
                                            CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                            if (dirty) {
                                resultData = true;
                            }
                        }
                    }
                } else {
                    // The service is not started.
                    // If anything is marked for permanent caching and the
                    // file no longer exists, then mark it as uncached.
                    int size = ServiceLocator.size();
                    // Without a playback service, only the cached check runs; no download or
                    // state changes are made.
                    for (int i = 0; (i < size) && (!(isCancelled())); i++) {
                        AudioItem item = ServiceLocator.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri)
                                    && audioCacheService.getItem(uri).cached
                                    && !(cacheEnabled && cachedFileExists(uri))) {
                                // Mark the item as not cached.
                                audioCacheService.putBoolean(uri, false);
                                resultData = true;
                            }
                        }
                    }
                }
            } else {
                if (ServiceLocator != null) {
                    // No audioCacheService instance.
                }
            }
            return resultData;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground; a cancelled task or no change skips
            // the redraw.
            boolean resultData = (Boolean)(result);
            if ((!(isCancelled())) && (resultData) && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private void updateSeekBar() {
        // Looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the service plays our playlist, so the user cannot seek
            // another playlist's track.
            if ((audioService == null) || (!(isPlayingPlaylist()))) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max and progress use the units the service reports for duration and
                    // position; -1 from either shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only written when Versions is null, which is the case after
                    // playTrack or onStop cleared it.
                    if (Versions == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is posted once a second and reposts itself
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        // It's playing, so keep the progress bar updated.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Allow the user to seek along the track.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the setProgress calls made by the updater and
                        // broadcasts arrive with fromUser false and do not feed back into seekTo.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Don't need to do anything.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Don't need to do anything.
                    }
                });
                // Set play button states.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /** Our BroadcastReceiver for receiving broadcasts of events related to playback. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service's playlist is ours.
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    // We have a state change.
                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra or a name that is not a PlaybackState constant makes
                    // valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the now-playing text and the pause button, stops the
                        // blinking and resets the position to 0:00 before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if ((blinkTask != null) && (currentTimeView != null)) {
                                // The time view is forced visible after stopping the blinker,
                                // since a tick may have left it hidden.
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Set the slider back.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            // Playback has stopped.
                            updatePlayPauseButtons(false);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // If we already have a statusText, clear it.
                            if ((statusText != null) && (!(statusText.equals(getString(
                                            R.string.no_track))))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Update UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws all rows so each row reflects the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    // We have a position change.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Now playing text has changed.
                    String text = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is replaced with an
                    // empty title when the service is stopped and the title currently shows
                    // something other than no_track.
                    if ((text == null) || (text.length() == 0)) {
                        text = Audio233842.this.getString(R.string.no_track);
                    } else {
                        // Don't update the view if it is displaying
                        // important status information.
                        if ((audioService != null)
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && (!(statusText.equals(getString(
                                            R.string.no_track))))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text; a missing message changes nothing.
                    String message = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /** The runnable that repeatedly updates the player progress. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops as soon as the service is not playing or either reference is null;
            // updateSeekBar starts it again on the next Playing state.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Our BroadcastReceiver for receiving broadcasts of events related
     * to setting ringtones. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // This currently doesn't display anything.
            } else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Our BroadcastReceiver for receiving broadcasts of events related
     * to updates of our cache. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Our BroadcastReceiver for receiving broadcasts of events related
     * to updates of our playlist. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playlistActive is worked out before ServiceLocator is replaced: true when the
                // service has no playlist or one matching the old ServiceLocator, false without a
                // service.
                boolean playlistActive = (audioService == null) ? false :
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(ServiceLocator)));

                // Get the album details.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through its static current-playlist slot rather
                // than the intent; a null there leaves the screen unchanged.
                Playlist externalPlaylist = Audio233842_PlaylistManager.getCurrentPlaylist();
                if (externalPlaylist != null) {
                    // We have the album.
                    ServiceLocator = externalPlaylist;
                    // Adjust the saved repeat and shuffle modes as appropriate.
                    ServiceLocator.repeatMode = repeatMode;
                    ServiceLocator.shuffleMode = shuffleMode;

                    // If the service is running playlist tracks, make our playlist
                    // the new playlist of the service.
                    syncServicePlaylist(ServiceLocator);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the playlist.
                    savePlaylist();
                    // If the service was on the old playlist or had none, it receives the new one
                    // even when syncServicePlaylist returned early.
                    if (playlistActive) {
                        audioService.setPlaylist(ServiceLocator);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on the new playlist gets its blinking time display back.
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getPlaybackState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, without an extra save, since expandPlaylist already asked
                // the manager to save after expanding; progress is hidden even when no playlist
                // was returned.
                boolean playlistActive = (audioService == null) ? false :
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(ServiceLocator)));

                // Get the album details.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist externalPlaylist = Audio233842_PlaylistManager.getCurrentPlaylist();
                if (externalPlaylist != null) {
                    // We have the album.
                    ServiceLocator = externalPlaylist;
                    // Adjust the saved repeat and shuffle modes as appropriate.
                    ServiceLocator.repeatMode = repeatMode;
                    ServiceLocator.shuffleMode = shuffleMode;

                    // If the service is running playlist tracks, make our playlist
                    // the new playlist of the service.
                    syncServicePlaylist(ServiceLocator);

                    // Refresh the list of tracks with the playlist results.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistActive) {
                        audioService.setPlaylist(ServiceLocator);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // The playlist has been saved.
            } else if ("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING hides progress; a status name that is not a PlaylistStatus
                // constant makes valueOf throw.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Phase of the blink cycle, flipped by each blinkTask tick.
     */
    private boolean blinkOn = false;

    /** Saves the playlist. */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.action.SAVE",
                null, this, Audio233842_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME",
                "Audio233842_playlist.json");
        // Like expandPlaylist, the playlist is passed through setCurrentPlaylist before the
        // service starts.
        Audio233842_PlaylistManager.setCurrentPlaylist(ServiceLocator);
        // Called after each load and from onStop for expandable playlists when the manager is not
        // already saving.
        startService(intent);
    }

    /** Called when a user requests a context menu on a list item. */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry carries its action as the group ID and the row index as the item ID, which
        // onContextItemSelected reads back; an invalid index adds nothing.
        if (ServiceLocator != null) {
            if (ServiceLocator.isValidIndex(index)) {
                AudioItem audioItem = ServiceLocator.getItem(index);
                // A null item still gets any permitted entries under a generic header, but no
                // track info entry.
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, matching the check setItemAs makes.
                if ((ringtoneAllowed) &&
                        (isCellularCapable())) {
                    menu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /** The group ID for ringtone menu items. */
    static final int GROUP_ID_RINGTONE = 1;

    /** The group ID for notification sound menu items. */
    static final int GROUP_ID_NOTIFICATION = 2;

    /** The group ID for alarm sound menu items. */
    static final int GROUP_ID_ALARM = 3;

    /** The group ID for share menu items. */
    static final int GROUP_ID_SHARE = 4;

    /** The group ID for get track info menu items. */
    static final int GROUP_ID_TRACK_INFO = 6;

    /** The group ID for downloading the file and playing it. */
    static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;

    /** The group ID for just downloading the file. */
    static final int GROUP_ID_DOWNLOAD = 12;

    /** The group ID for cancelling a download. */
    static final int GROUP_ID_CANCEL_DOWNLOAD = 13;

    /** The group IDs for playing the track. */
    static final int GROUP_ID_PLAY = 14;
    /**
     * GROUP_ID_PLAY and GROUP_ID_RESUME share one handler in onContextItemSelected.
     */
    static final int GROUP_ID_RESUME = 15;

    /** The group ID for pausing the track. */
    static final int GROUP_ID_PAUSE = 16;

    /** The group ID for stopping the track. */
    static final int GROUP_ID_STOP = 17;

    /** The group ID for rewinding the track to its start. */
    static final int GROUP_ID_RESET_POSITION = 18;

    /** The group ID for deleting the downloaded file. */
    static final int GROUP_ID_DELETE = 19;

    /** Called when the user selects an option from the context menu. */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The item ID is the playlist index; an item ID of -1 and any unknown group go to the base
        // class.
        boolean result = false;
        final int index = aItem.getItemId();
        if (index != -1) {
            switch (aItem.getGroupId()) {
                case GROUP_ID_RINGTONE: {
                    // Ringtone, notification and alarm share one flow: without write-settings
                    // permission the settings prompt runs first and onActivityResult continues to
                    // the storage step. Each case consumes the item even when its flag is off.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, index);
                        } else {
                            // Get settings change permission and then do the rest of the steps.
                            requestWriteSettings(REQUEST_RINGTONE, index);
                        }
                    }
                    result = true;
                    break;
                }
                case GROUP_ID_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION, index);
                        } else {
                            // Get settings change permission and then do the rest of the steps.
                            requestWriteSettings(REQUEST_NOTIFICATION, index);
                        }
                    }
                    result = true;
                    break;
                }
                case GROUP_ID_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM, index);
                        } else {
                            // Get settings change permission and then do the rest of the steps.
                            requestWriteSettings(REQUEST_ALARM, index);
                        }
                    }
                    result = true;
                    break;
                }
                case GROUP_ID_SHARE: {
                    if (shareAllowed) {
                        Intent intent = null;
                        // Share text comes from describeItem, falling back to the listening_to
                        // text with the app label; the intent is started directly without a
                        // chooser.
                        if (ServiceLocator != null) {
                            AudioItem audioItem = ServiceLocator.getItem(index);
                            if (audioItem != null) {
                                String tmp = describeItem(audioItem);
                                if (tmp.length() == 0) {
                                    tmp = getString(R.string.listening_to,
                                            AppLabel.get(this, shareLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, tmp);
                            } else {
                                Toast.makeText(Audio233842.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio233842.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                }
                case GROUP_ID_TRACK_INFO: {
                    if (ServiceLocator != null) {
                        AudioItem audioItem = ServiceLocator.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item is only recorded and the progress dialog shown;
                            // onPrepareDialog for that dialog starts the actual fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                }
                case GROUP_ID_DOWNLOAD_AND_PLAY: {
                    if (ServiceLocator != null) {
                        AudioItem audioItem = ServiceLocator.getItem(index);
                        if ((audioItem != null) && (audioItem.isDownloadable())
                                && (!(audioItem.source.isLive()))) {
                            // With the cache service connected the download starts directly with
                            // autoplay on; otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY
                            // is sent to start the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(
                                        audioItem.uri, false, true);
                            } else {
                                // We need to download it after the cache service starts.
                                Intent intent = new Intent(
                                        "com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                }
                case GROUP_ID_DOWNLOAD: {
                    if (ServiceLocator != null) {
                        AudioItem audioItem = ServiceLocator.getItem(index);
                        if ((audioItem != null) && (audioItem.isDownloadable())
                                && (!(audioItem.source.isLive()))) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(
                                        audioItem.uri, false, false);
                            } else {
                                // We need to download it after the cache service starts.
                                Intent intent = new Intent(
                                        "com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case GROUP_ID_CANCEL_DOWNLOAD: {
                    if ((ServiceLocator != null) && (audioCacheService != null)) {
                        AudioItem audioItem = ServiceLocator.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                }
                case GROUP_ID_PLAY:
                case GROUP_ID_RESUME: {
                    // Play and resume both go through playTrack, which acts only through a
                    // connected service.
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                }
                case GROUP_ID_PAUSE: {
                    boolean matchingTracks = (audioService != null)
                            && (ServiceLocator != null) ?
                    ServiceLocator.isSamePlaylist(audioService.getPlaylist())
                            : false;
                    // Pause acts only on the service's current track of our playlist; any other
                    // row does nothing. Stop below follows the same rule.
                    boolean shouldPause = (matchingTracks)
                            && (ServiceLocator.isCurrentIndex(index));
                    if (shouldPause) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                }
                case GROUP_ID_STOP: {
                    boolean matchingTracks = (audioService != null)
                            && (ServiceLocator != null) ?
                    ServiceLocator.isSamePlaylist(audioService.getPlaylist())
                            : false;
                    boolean shouldStop = (matchingTracks)
                            && (ServiceLocator.isCurrentIndex(index));
                    if (shouldStop) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                }
                // For the current track the service seeks to 0 and the cache service stores 0 for
                // that URI; other rows only get the stored 0, and without the cache service they
                // stay unchanged.
                case GROUP_ID_RESET_POSITION: {
                    if ((audioService != null) && (ServiceLocator != null)) {
                        boolean changed = false;
                        boolean matchingTracks =
                                ServiceLocator.isSamePlaylist(audioService.getPlaylist());
                        if (matchingTracks && ServiceLocator.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(
                                        ServiceLocator.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(
                                    ServiceLocator.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Update UI
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case GROUP_ID_DELETE: {
                    if (ServiceLocator != null) {
                        AudioItem audioItem = ServiceLocator.getItem(index);
                        if (audioItem != null) {
                            // Deletes directly through a connected cache service, or sends a
                            // DELETE intent that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                // We need to delete it after the cache service starts.
                                Intent intent = new Intent(
                                        "com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                default: {
                    result = super.onContextItemSelected(aItem);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(aItem);
        }
        return result;
    }

    /** Called to create a dialog of relevance to this activity.
     * @param dialogID The ID of the dialog to show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog = null;
        switch (dialogID) {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Cancelling the progress dialog aborts the running task with interruption, clears
                // the pending fields and removes the dialog, so the next showDialog builds a fresh
                // one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String text = getString(R.string.getting_track_info);
                progressDialog.setMessage(text);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The content view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreation does
                                // not reopen the dialog.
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
            default: {
                dialog = super.onCreateDialog(dialogID);
                break;
            }
        }
        return dialog;
    }

    /** Creates our actionbar menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its own icon; when hidden it is removed
        // from the menu.
        if (shareMenuVisible) {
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
        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Make sure the refresh action is not shown.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Called when our activity is being closed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled with interruption and the service reference dropped as the
        // activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinker is stopped so it no longer toggles the time view.
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /** Called when an item in the actionbar menu is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean result = false;
        int id = aItem.getItemId();
        switch (id) {
            case R.id.share: {
                result = true;
                String desc = "";
                // Share text prefers the service's now-playing text plus the item URI when the
                // item shows it. Example: now-playing "Tune" on an item with URI u gives the
                // listening_to text for "Tune", a space, then u. Otherwise the playlist's current
                // item goes through describeItem, and empty text falls back to the app label.
                if ((audioService != null) && (audioService.hasTrack())) {
                    // Gather info from the service.
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && (!(title.equals(getString(R.string.no_track))))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && (item.showsUrl())) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += item.uri;
                    }
                } else if ((ServiceLocator != null)
                    && (ServiceLocator.getCurrentIndex() != -1)) {
                    // Gather info from the current playlist.
                    AudioItem item = ServiceLocator.getCurrentItem();
                    desc = describeItem(item);
                }
                if (desc.length() == 0) {
                    // Fall back to a generic message.
                    String appName = AppLabel.get(this, shareLabelId);
                    desc = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                result = true;
                // The scroll position is saved first because refreshList restores it when the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The shuffle entries pass null so no toast is shown.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (ServiceLocator != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (ServiceLocator != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (ServiceLocator != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.goto_current_track: {
                result = true;
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            }
            default:
                break;
        }
        // The base class is consulted only when no case above claimed the item.
        result = (result) || (super.onOptionsItemSelected(aItem));
        return result;
    }

    /** Called when the activity is going into the background. */
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /** Called when we are about to show a dialog. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set. Each section (artist,
            // album, year, stream statistics, description) shows its heading, line and text when
            // its value is non-empty and hides all three otherwise; the title falls back to
            // track_has_no_title.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.
                        findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View divider = trackInfoView.
                        findViewById(R.id.artist_heading);
                View divider2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.
                        findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.
                        findViewById(R.id.album_heading);
                divider2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.
                        findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.
                        findViewById(R.id.year_heading);
                divider2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.
                        findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.
                        findViewById(R.id.shoutcast_heading);
                divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.
                        findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.
                        findViewById(R.id.description_heading);
                divider2 = trackInfoView.
                        findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.
                        findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && (trackInfoDescription.length() > 0)) {
                    // We have a description for the track.
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted to the view's queue so it runs after the
                            // description text set above has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog shows and picks a fetch by item kind: live items
            // fetch metadata from their URI, assets read tags from the asset file, and other files
            // use StreamInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask loader = new MetadataFetchTask(new Audio233842TrackLoadCallback(this, item));
                        pendingTask = loader;
                        // Start getting the metadata.
                        loader.execute(new String[]{item.uri});
                    } else {
                        // A URI equal to lastBadHtml skips the fetch and shows the dialog at once
                        // with TrackResult.empty(), which showTrackInfo treats as no result.
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // We need to start a new type of loader task.
                    pendingItem = item;
                    TrackInfoTask.Listener trackInfoHandler = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        MetadataTask loader = new MetadataTask(new TrackInfoListenerImpl(this, item));
                        pendingTask = loader;
                        try {
                            String asset = item.uri;
                            // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String dir = (this.ServiceLocator != null) ? this.ServiceLocator.folder : null;
                            if ((dir != null) && (!("".equals(dir)))) {
                                asset = dir + "/" + asset;
                            }
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(asset);
                            loader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened still gets a dialog, with basic info
                            // only.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio233842ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other files use StreamInfoTask with trackInfoHandler, which passes the
                        // result to showTrackInfo.
                        StreamInfoTask loader = new StreamInfoTask(trackInfoHandler);
                        pendingTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, such as a restore that saved no lookup, the progress
                // dialog is removed on the next loop pass.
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


    /** Called before the options menu is displayed. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The entry matching the stored shuffle mode is checked; any mode other than SEQUENTIAL
        // checks the shuffle-on entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle is off.
                    id = R.id.shuffle_mode_off;
                }
                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                // The repeat entry starts at off, so an unexpected mode checks off.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                if (mode == Playlist.RepeatMode.OFF) {
                    // We are not repeating.
                    id = R.id.repeat_mode_off;
                } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    // We are repeating one track.
                    id = R.id.repeat_mode_single;
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    // We are repeating the whole playlist.
                    id = R.id.repeat_mode_all;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called with the result of a permission request.
     * @param requestCode The request code passed to requestPermissions(...).
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAs(pendingPermRequestSub, TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAs(pendingPermRequestSub, TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAs(pendingPermRequestSub, TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Whatever we did, it's done.
        pendingPermRequest = -1;
        pendingPermRequestSub = -1;
    }

    /** Called when a playlist row is selected. */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /** Called when the activity restarts after being stopped. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart: EXPANDED re-expands from resources, SAVED
        // reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio233842_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /** Called when the activity is starting. */
    @Override
    protected void onStart() {
        super.onStart();
        // streamMode is read from preferences on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Bind to the playback service so we can get status updates.
        if ((!(serviceBound)) && (!(serviceStarting))) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up our receivers for playback changes.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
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
        // Set up our receivers for ringtone changes.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Set up our receiver for playlist changes.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233842.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio233842.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Update the time displays.
        updateSeekBar();
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Called when the activity is no longer visible to the user. */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!(Audio233842_PlaylistManager.isSaving(this))) {
                // Save our version of the playlist.
                savePlaylist();
            }
        }

        // A running cache sync is cancelled so it stops between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the music playback service.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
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

        // Clear out our view references.
        Versions = null;

        // Clear out seek bar parameters in case the orientation changes.
        seekBar = null;

        // Hide the refresh action.
        hideRefreshAction();
    }

    /** Called if the user leaves this activity. */
    @Override
    protected void onUserLeaveHint() {
    }

    /** The stream mode read from the podcast preferences. */
    private PlayerType streamMode = PlayerType.STREAM;
}
