/*
 * Drives an audio player screen that lists a playlist and controls playback through a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist is built
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio233814_PlaylistManager, whose broadcasts hand it back through the manager's current
 * playlist. onStart binds and registers receivers, onServiceConnected reconciles the activity's
 * playlist with the service's, and onStop saves, unbinds and unregisters. Shuffle and repeat modes
 * persist in private preferences. Row context menus offer sharing, a track info dialog, cache
 * downloads and setting a sound after write-settings and storage permission steps.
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
 * Acts as click listener for every player control wired in onCreate, and as the playlist adapter's
 * row tap and row context menu listener, so button clicks, row taps and menu choices all reach the
 * handlers below and share the playlist and service fields.
 */
public class Audio233814 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Passed to AppLabel.get to build the fallback share text when an item yields no description;
     * no code in this class assigns it another value.
     */
    int shareLabelId = -1;
    /**
     * Context menu group of a sound request waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm, or -1 when nothing waits. The same number doubles as the permission
     * request code, which is how onRequestPermissionsResult knows the sound type.
     */
    private int pendingPermRequest = -1;
    /**
     * Playlist row index that belongs to pendingPermRequest, or -1; onActivityResult resumes the
     * chain only when both fields are set, and the ends of the chain reset both.
     */
    private int pendingPermRequestSub = -1;
    private static boolean sStartPending = true;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlayerType streamingType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private static ParentChecker sHelper = new ParentChecker();
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next, the title and time texts, and for active shuffle and
     * repeat indicators; the initial value is replaced by applyThemeColor, which onCreate calls.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColor sets it to the toolbar
     * theme's secondary text color, or to accentColor when that theme attribute is missing.
     */
    private int iconTintColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt uses it to
     * choose between binding again and only refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called, before the connection arrives; with serviceBound it
     * keeps onStart from binding twice and makes onStop unbind even if the connection never
     * arrived.
     */
    private boolean serviceStarting = false;
    /**
     * Taken from the binder in onServiceConnected; it stays set after a disconnect and is cleared
     * only in onDestroy, so handlers test it for null rather than testing serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when audioCacheConnection connects; the download and delete menu actions call it
     * directly when present and otherwise start AudioCacheService with an intent, while cancel and
     * position reset need it to be set.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text given to setTrackTitle; saved in the instance state, re-applied in onCreate, and
     * compared with the no_track placeholder when playback stops.
     */
    private String statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * Whether the playlist comes from the playlist manager service (load, expand, save) rather
     * than being built directly from resource arrays; saved across recreation because onCreate
     * keeps the restored value while the manager is busy.
     */
    private boolean playlistExpandable;
    private CacheStore playlistManagerConnection;
    /**
     * When true, the next adapter refresh or service connection starts track 0; onCreate resets it
     * to false.
     */
    private boolean refreshPending;
    /**
     * Remembers that the refresh item's action view should be expanded once the options menu
     * exists; updateRefreshAction sets it when no menu item is known yet, and onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item from the last inflated options menu, or null when the menu removed it or has
     * not been built.
     */
    private MenuItem refreshMenuItem;
    /**
     * These flags decide which context menu entries are added and are checked again when an entry
     * is chosen; with the initial values here a row menu offers track info and share only.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blink: the next run of the blink runnable shows the time text when true, hides
     * it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the activity's looper; the track info
     * callbacks post their dialog and toast work here.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog should be visible; saved in the instance state so onCreate
     * knows a dialog is pending, and onPrepareDialog fills the dialog only in that case.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and re-applied after
     * the description text is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog; showTrackInfo fills them, the instance state keeps
     * them, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; set from the context menu choice until a result or
     * error arrives, and saved so a recreated activity knows a fetch was interrupted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it; it
     * may hold a MetadataFetchTask, a MetadataTask or a StreamInfoTask.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose status fetch came back as an error page (code -3);
     * isNewBadHtml compares against it so that stream is not fetched again, and it survives
     * recreation through the instance state.
     */
    volatile String lastBadHtml;
    private int rotation = -1;

    // Blinks the current time text while playback is paused
    private BlinkTimer hideTextHandler = new BlinkTimer(new Runnable() {
        // Toggles the elapsed time text between visible and invisible, so repeated runs make it
        // blink; it does nothing until that view has been looked up and cached.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself one second
     * later for as long as the service reports playing, so the loop ends by itself on pause or
     * stop, and also once onStop has cleared the seek bar field.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio233814.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233814_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Turns a RingtoneManager type into its label for error toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text. A title "Intro" with artist "Band" and album "Live" gives "Intro
     * (Band, Live)". Parts that are absent are skipped along with their commas. Without a title,
     * only the URI is used. A null item, or one with neither title nor URI, gives "".
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                description = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only one parenthesised group is added, and the chain of ifs puts commas only
                // between parts that are present; artist "Band" and year "1999" without an album
                // give " (Band, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // When the item wants its address shown, a space and the item's URI follow the
                // title and any parenthesised group.
                if (audioItem.showsUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to format string; the empty case stays "" so
        // callers can detect it and substitute the app label.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Second step of the set-as chain. It records the request, then checks WRITE_EXTERNAL_STORAGE.
     * When that is missing, the request is made directly or after a rationale dialog, with
     * ringtoneType as the request code so onRequestPermissionsResult can finish the job; when it
     * is granted, the sound is set at once and the pending fields are cleared.
     */
    private void requestPermissionAndSetAs(int ringtoneType, int index) {
        // Stored before any dialog because the answers arrive later in other callbacks, which need
        // the sound type and the row.
        pendingPermRequest = ringtoneType;
        pendingPermRequestSub = index;

        int permissionCheck = ContextCompat.checkSelfPermission(Audio233814.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio233814.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermRequest still equals ringtoneType here, so
                                        // the request code matches the cases in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio233814.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;

                                    default:
                                        // The negative button reaches this same listener, so any
                                        // answer other than OK abandons the request.
                                        pendingPermRequest = -1;
                                        pendingPermRequestSub = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermRequestSub = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio233814.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps menu groups to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
            // other value sets nothing but still clears the pending fields below.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermRequestSub = -1;
        }
    }

    /**
     * Finishes a storage permission request started by requestPermissionAndSetAs. Request codes 1
     * to 3 are the menu groups, and the row comes from pendingPermRequestSub. An empty
     * grantResults array, which Android delivers when the request is interrupted, counts as not
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermRequestSub, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermRequestSub, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermRequestSub, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are reset after every result, including codes handed to the superclass.
        pendingPermRequest = -1;
        pendingPermRequestSub = -1;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored and canWriteSettings is checked
     * again; when access was granted, the chain continues into the storage permission step with
     * the stored type and row, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {

                if (pendingPermRequest != -1 && pendingPermRequestSub != -1) {
                    requestPermissionAndSetAs(pendingPermRequest, pendingPermRequestSub);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermRequestSub = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions writing system settings is
     * granted at install, so the check is skipped and true returned.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(Audio233814.this);
        }

        return allowed;
    }

    /**
     * First step of the set-as chain when the app may not change system settings. After a
     * confirmation, it opens the system write-settings screen for this app's package with request
     * code 50, which onActivityResult handles. The pending fields are stored first because the
     * answer arrives in another callback.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingPermRequest = ringtoneType;
        pendingPermRequestSub = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));

                                Audio233814.this.startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermRequest = -1;
                                pendingPermRequestSub = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermRequestSub = -1;
                    }
                });
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports a phone type other
     * than PHONE_TYPE_NONE; false marks a device without a phone radio, where the ringtone entry
     * is not added and setRingtoneFromItem refuses ringtones.
     */
    private boolean isPhoneIdle() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is selected
     * and played through playTrackAt.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position adds nothing, and a null item gets the
     * generic header and no track info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneIdle()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }

    /**
     * Handles the player controls by view id. Play, pause and stop reach the service only while it
     * is connected. Previous and next go to the service when it holds this playlist and otherwise
     * only move the local selection and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service first, so the service
                    // plays the list shown here even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;


                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The track index extra is the playlist's current index, or 0 without a
                    // playlist; the player type extra is fixed at 0.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // isPlaylistPlaying also checks audioService for null, so the service calls in
                // this branch are covered.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without the service only the local selection moves; notifyDataSetChanged
                    // redraws all rows so they reflect the new current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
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
     * Dispatches a chosen context entry by group id, with the item id as the row position. Groups
     * 1 to 3 start the set-as chain, 4 shares, 6 opens track info, 11 to 13 download or cancel, 14
     * and 15 play, 16 to 18 pause, stop or rewind the current row, 19 deletes, and unknown groups
     * go to the superclass. Handled groups return true even when a guard made them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;

        // An item id of -1 carries no row, so the superclass decides.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Write-settings access is obtained first and only then is the storage
                        // permission checked, so both are in place before SetRingtoneService runs.
                        if (canWriteSettings()) {
                            requestPermissionAndSetAs(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetAs(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetAs(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                // describeItem returns "" for an item with neither title nor URI;
                                // the app label then fills the share text.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppLabel.get(this, shareLabelId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            // The progress dialog acts as the trigger: onPrepareDialog starts the
                            // fetch for pendingTrackInfoItem when the dialog is shown.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Downloads apply only to downloadable items that are not live streams;
                        // group 11 asks for play after the download, group 12 does not.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // With the cache service bound the call is direct; otherwise an
                                // intent starts the service with the same URI and autoplay flag.
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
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
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                                // This break leaves the switch early, so no intent is sent after
                                // the direct call.
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the service's current track within
                    // this same playlist; otherwise the entry is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the row the service is on, the service seeks to 0 and the cache
                        // records 0 for the URI; for any other row only the cache record changes,
                        // which needs the cache service. The rows are redrawn only when something
                        // was changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(itemId), 0);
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
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                                // This break leaves the switch early, so no delete intent follows
                                // the direct call.
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Returns the superclass result directly, bypassing handled = true below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen and picks the playlist source. When the manager service is idle, an
     * expandable playlist is requested through loadPlaylist and arrives later by broadcast, while
     * a fixed one is built from resource arrays right here. When the manager is already loading or
     * expanding, its coming broadcast supplies the playlist and only the refresh state is
     * prepared. Saved state restores the track info fields and the title before that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233814_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout gives its root view instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // later.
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

        ImageButton previous = (ImageButton) findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio233814.this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item means a track info request was interrupted; otherwise a dialog
            // that was showing counts as pending as well.
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            } else {
                trackInfoPending = showingTrackInfo;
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

            // Restored so a refresh progress request made before the options menu existed is not
            // lost across recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        if (!Audio233814_PlaylistManager.isLoadingOrExpanding(this)) {

            // Recomputed from the track type and file arrays whenever the manager is idle; a
            // restored value is kept only on the busy path below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233814_track_types, R.array.Audio233814_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age is one day (86,400,000 ms) normally and 0 when a track info dialog was
                // showing or pending; it is passed to the manager's LOAD request.
                long maxAge = (!showingTrackInfo && !trackInfoPending
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L);

                loadPlaylist(maxAge);
            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same storage key string is used by startPlaylistExpand.
                expander.storageKey = "Audio233814/playlist_715704_674155_233814";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio233814_track_files,
                        R.array.Audio233814_track_titles, R.array.Audio233814_track_descriptions,
                        R.array.Audio233814_track_types);
                // The fixed playlist starts with the persisted shuffle and repeat modes.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                // Creates the adapter for the fixed playlist at once; the expandable path does
                // this when the LOADED or EXPANDED broadcast arrives.
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the values restored above are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233814_track_types, R.array.Audio233814_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress expands the refresh action at once, or marks it for
            // onCreateOptionsMenu.
            if (Audio233814_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);

        WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the accent from the toolbar theme; onToolbarSwatchReady
        // may re-apply it later with a real color.
        int headerColor = -1;
        applyThemeColor(headerColor);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, persists it and
     * updates the indicator. Turning shuffle on reshuffles the activity's playlist, while the
     * service's playlist is shuffled only when it is not already in the same order as the
     * activity's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the field; this.playlist below refers to the activity's playlist.
        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // PLAYLIST_MODE stores the enum name that getShuffleMode reads back with valueOf; commit
        // writes synchronously before the toast appears.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button path shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, persists its name under
     * REPEAT_MODE for getRepeatMode, updates the indicator and shows the message when one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * Shows the shuffle state: SEQUENTIAL sets the shuffle icon in the inactive tint, while
     * SHUFFLE only switches the tint to the accent and keeps the icon already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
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
     * Shows the repeat state: OFF uses the repeat icon in the inactive tint, ONE_TRACK the
     * repeat-one icon in the accent, and ALL_TRACKS the repeat icon with the accent applied.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            switch (repeatMode) {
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
     * OK and Cancel share one listener, so it must tell them apart by its which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The first call creates the Toast with empty text; later calls reuse it, so a newer message
     * replaces an older one still on screen.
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
     * Recolors the player controls. themeColor -1 takes the accent from the toolbar theme's text
     * color and keeps the previous accent when that attribute is absent; any other value is used
     * as given. The inactive tint is the theme's secondary text color derived from the accent.
     * Play, pause, previous, next, title and both time labels get the accent, while the shuffle
     * and repeat indicators get the inactive tint until their update methods re-tint them.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = themeColor;
        }
        // Starts from the accent, so a missing toolbar theme leaves both tints equal.
        iconTintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Final step of the set-as chain. It needs mounted external storage, a playlist and a valid
     * row, and refuses live streams and, on devices without a phone radio, ringtones, each with a
     * toast. Otherwise the item, the playlist's folder and the type go to SetRingtoneService,
     * whose outcome arrives as a broadcast for SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams are refused, with the sound type's label in the toast.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects a row and asks the service to play it. The item is read from the adapter, and
     * nothing is sent unless it exists and the service is connected. The service first receives
     * this activity's playlist, so the index refers to the list shown here.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The cast relies on the list's adapter being the PlaylistAdapter that
        // refreshPlaylistAdapter installs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio233814.this, audioService.getClass());
            int trackIndex = index;

            intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes updateSeekBar fetch the now playing text again.
            trackTitleText = null;
            // When the connection has dropped, the play intent is reused to bind again, and
            // onServiceConnected then refreshes the seek bar.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {

                updateSeekBar();
            }
        }
    }

    /**
     * Records the title in statusText for saving, then writes it to the title view, which is
     * looked up once and cached until onStop or playTrackAt clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Looks the view up once and caches it; the blink runnable and the receivers read the same
     * field.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Starts a full rebuild of the playlist by the manager service. A playlist built with the same
     * storage key and current modes, but without the resource arrays, goes into the manager's
     * current slot, and the resource array ids, file name and save-after flag travel as extras.
     * The result returns as PLAYLIST_EXPANDED or ERROR, and the refresh action is expanded
     * meanwhile.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio233814_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.storageKey = "Audio233814/playlist_715704_674155_233814";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio233814_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233814_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233814_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233814_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233814_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233814_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAction();
    }

    /**
     * Asks the manager service to read the saved playlist file, passing maxAge in milliseconds;
     * the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.action.LOAD", null,
                this, Audio233814_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233814_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Asks the manager service to write the activity's playlist under the shared file name; the
     * playlist is placed in the manager's current slot before the intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.action.SAVE", null,
                this, Audio233814_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233814_playlist.json");

        Audio233814_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reads the persisted repeat mode, OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is no constant. The fallbacks to the
     * playlist, the service and OFF apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {

            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(value);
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

    /**
     * Reads the persisted shuffle mode, SEQUENTIAL when none is stored; as with getRepeatMode, the
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {

            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(value);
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

    /**
     * Attaches the playlist to the list: the first call creates the adapter and later calls swap
     * its playlist. The row saved under listIndex by savePlaylistState is scrolled to. With
     * refreshPending set and the service connected, track 0 starts when the service is stopped, or
     * paused on another playlist; as && binds tighter than ||, a stopped service starts whichever
     * playlist it holds.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio233814));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences(0) opens this activity's private preferences, the same file
            // savePlaylistState writes.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int firstVisiblePosition = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                final boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new playlist; a service without a
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers set the playlist field to newPlaylist first, so this compares the
                // service's list with the new one, and a match skips the index repair.
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding some other playlist is left alone, and the new list is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is unset or no longer points at its current item,
                    // that item is looked up in the new list, first by item and then by URI; a
                    // current track whose URI sits at row 3 of the new list gives index 3.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that was not found (-1) leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the service
                // switches to it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index, in this activity's private preferences; onPause and
     * the refresh action call it, and refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {

            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True whenever the connected service holds this same playlist, whatever its playback state;
     * controls and receivers use it to ignore a service busy with another list.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when the cache service is bound and the path it stores for the URI names an existing
     * file; CacheSyncTask uses it to decide whether a cached flag still holds.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getValue(uri)).exists();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connect, the service object is taken from the binder's reference, the seek bar
        // refreshed and the blink started when playback is paused. The playlists are then
        // reconciled: an empty service receives the activity's list, a service with the same
        // playlist lends its instance to the activity and adapter, and a service with another list
        // is left as it is.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (hideTextHandler != null) {
                    hideTextHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean serviceIsEmpty = (servicePlaylist == null || servicePlaylist.size() == 0);

                if (serviceIsEmpty) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means later changes, such as setShuffleMode,
                    // act on one shared object.
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;

                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh starts playback from the first row now that the service is
                // there.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the persisted modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;

        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // On connect, keeps the cache service and asks it to load the cache stored under this
        // screen's queue key.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            final String queueStoreKey = "Audio233814_cache.dat";
            audioCacheService.requestCache(queueStoreKey);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistManagerConnection = null;
        }
    };

    /**
     * Shows pause and hides play only when working is true and the service holds this playlist; in
     * every other case play is shown and pause hidden, so one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean working) {

        boolean buttonsShowing = false;

        if (working && isPlaylistPlaying()) {
            buttonsShowing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonsShowing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsShowing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the seek bar and time labels in line with the service. The bar is looked up on each
     * call because onStop clears the field. It is enabled only while the service holds this
     * playlist; with a track loaded its range becomes the duration, position and total are shown,
     * and the one-second updater starts when playing. User drags seek only while the playlist is
     * still current but always update the label.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {


                seekBar.setEnabled(true);


                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means playTrackAt or onStop cleared it, which is the cue
                    // to fetch the now playing text.
                    if (trackTitleText == null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position or duration; the labels then show
                    // 0:00.
                    int time = audioService.getPosition();

                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    time = audioService.getDuration();

                    if (time != -1) {
                        setTotalTimeText(TimeFormatter.format(time));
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
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; callers pass a stream URI, so a
     * stream that last returned an error page yields false and skips a new fetch.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On return to an expandable playlist, the ad is refreshed and the playlist re-synced by the
     * manager's stored status: EXPANDED expands again, SAVED reloads with a one-day max age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio233814_PlaylistManager.getStoredStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is read from its view
     * only while the dialog is showing, and the fetch item is written only while a fetch is in
     * progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
     * Binds to AudioService unless already bound or binding, then registers three receivers for
     * player, ringtone and playlist manager broadcasts, each only when its field is null; onStop
     * unregisters them and nulls the fields, keeping the pairs balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamingType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action binds and creates the service; its player type extra is 0, as in
            // the play button intent.
            Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, Audio233814.this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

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

            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Restores the seek bar from a service that is already connected; after a fresh bind,
        // onServiceConnected does this instead.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, stops the blink, unbinds when bound or still binding,
     * unregisters the receivers, drops cached views so they are looked up again, and collapses the
     * refresh action.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio233814_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (hideTextHandler != null) {
            hideTextHandler.stop();
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Inflates the options menu. The share item shows as an action with its icon when enabled and
     * is removed otherwise. The refresh item is kept only when needRefreshAction is true, and a
     * progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Share prefers the service's now playing text, skipping the
     * no_track placeholder, plus the item URI when it should be shown; without a loaded track it
     * describes the playlist's current item, and the app label is the last fallback. Shuffle
     * choices return false so the superclass also sees them, and repeat choices count as handled
     * only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    shareText = describeItem(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaylistState();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The superclass runs only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Background pass that brings cache records in line with files on disk and with the player's
     * state, returning whether anything changed. The activity field must be set before execute,
     * since every step reads through it. Both loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233814 activity;

        @Override
        protected final Object doInBackground(Object[] params) {


            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached flag is kept only when caching is enabled and the file exists; with
                // caching off every cached flag met is cleared.
                boolean flush = CacheSettings.isCacheEnabled();

                // With auto download on, queued entries are downloaded when downloadable and not
                // live.
                boolean cacheAll = CacheSettings.isAutoDownloadEnabled();

                String uri;
                boolean playing;
                AudioItem item;

                if (activity.audioService != null) {
                    playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, playing is false and the empty item is
                    // compared instead of a current track.
                    item = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;

                            boolean current = audioItem.isSameTrack(item);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean cached = cacheItem.cached;

                                if (cached && !(flush && activity.isCachedFile(uri))) {

                                    activity.audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (cacheAll && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !current)) {

                                    activity.audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row becomes STREAMING or PLAYING while playing, by the
                            // service's streaming flag, or PAUSED when paused; a stopped current
                            // row keeps its record.
                            if (playing && current) {
                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(flush && activity.isCachedFile(uri))) {
                                activity.audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean cacheChanged = (Boolean) result;
            // Rows are redrawn only when the pass finished without cancellation and changed
            // something.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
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
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels an unfinished metadata fetch and drops the references it and the service field hold.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Saves the scroll position and playback index each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Builds the two dialogs this activity owns. The track info view is kept in a field because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset, and OK and cancel
     * both end showingTrackInfo. The progress dialog is indeterminate; cancelling it while a fetch
     * runs cancels the fetch and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs each time a dialog is shown. For track info it fills the title and shows each artist,
     * album, year, stream status and description section, with heading, line and text, only when
     * its text is non-empty. For the progress dialog it starts the fetch that will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View view;
        View view2;
        TextView textView2;

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoYear);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoShoutcast);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoDescription);
                            textView2.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posting lets the scroll run after the dialog has laid out the
                                // new text, so there is content to scroll to the saved offset.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a fetch by item kind: live streams query the stream's status page, asset files
            // are read locally, and other files go through StreamInfoTask.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A stream that last answered with an error page is not fetched again; the
                    // dialog opens with an empty result instead.
                    boolean badHtmlIsNew = isNewBadHtml(audioItem.uri);

                    if (badHtmlIsNew) {
                        pendingTrackInfoItem = audioItem;

                        MetadataFetchTask.LoadListener metadataListener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onTrackLoaded(final TrackResult trackInfo) {
                                // A failed fetch hands over null after onError, which has handled it.
                                if (trackInfo != null) showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(final String errorHtml, final int code) {
                                if (handler != null) {
                                    // The error handling is posted to the handler so the dialog,
                                    // toast and activity calls run on the activity's looper.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            metadataTask = null;
                                            pendingTrackInfoItem = null;

                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // Code -3: the server answered with a page that is not its status.
                                            if (code == -3 && errorHtml != null && errorHtml.length() > 0) {
                                                // Remembering the URI makes the next request for
                                                // this stream skip the fetch, and the error page
                                                // itself opens in its own activity.
                                                lastBadHtml = audioItem.uri;

                                                Intent audioIntent = new Intent(Audio233814.this, Audio233814_BadPageActivity.class);

                                                audioIntent.putExtra(Audio233814_BadPageActivity.EXTRA_TITLE,
                                                        getString(R.string.bad_track_info_page_title));

                                                audioIntent.putExtra(Audio233814_BadPageActivity.EXTRA_ERROR_TEXT,
                                                        getString(R.string.bad_track_info_page_error));

                                                audioIntent.putExtra(Audio233814_BadPageActivity.EXTRA_ERROR_HTML,
                                                        errorHtml);

                                                audioIntent.putExtra(Audio233814_BadPageActivity.EXTRA_ADDRESS,
                                                        audioItem.uri);

                                                startActivity(audioIntent);
                                            } else {
                                                pendingTrackInfoItem = null;
                                                // Code -2: the server could not be reached.
                                                Toast.makeText(Audio233814.this, code == -2 ? R.string.error_cannot_connect_to_server_of_web_page
                                                        : R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                        metadataTask = fetchTask;
                        // The stream URI is the fetch's only argument.
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackResult trackInfo) {
                            // StreamInfoTask hands over null when the file could not be read.
                            if (trackInfo != null) showTrackInfo(audioItem, trackInfo);
                            else onErrorPageResult(null);
                        }

                        // Shared failure path; a null result from onTrackInfo also lands here and
                        // ends with the generic toast.
                        public void onErrorPageResult(final String errorHtml) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        metadataTask = null;
                                        pendingTrackInfoItem = null;

                                        Toast.makeText(Audio233814.this, R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();

                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are relative to the asset root, so a playlist folder is
                    // prepended: folder "music" and URI "a.mp3" give "music/a.mp3".
                    if (audioItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(new Audio233814TrackInfoReceiver(this, audioItem));
                        this.metadataTask = metadataTask;

                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            String filepath = audioItem.uri;

                            if (folder != null && !"".equals(folder)) {
                                filepath = folder + "/" + filepath;
                            }

                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio233814TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                        this.metadataTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without an item the dialog is removed and a toast shown, posted to run after
                // this callback returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio233814.this, R.string.no_current_track,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                item = shuffleMenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {

                int menuItemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                item = repeatMenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
     * Ends a fetch with a result. The task and item fields are cleared at once, and the rest is
     * posted to the handler: the progress dialog is removed, the dialog texts are built, the
     * scroll offset reset and the track info dialog shown. A null or empty result keeps the item's
     * title alone and no status block.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackInfo) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (trackInfo == null || trackInfo == TrackResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Two line breaks separate the item title from the song title, so
                            // "Radio" and "Tune" give Radio, a blank line, then Tune.
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status counts as online. Listener counts and bitrate follow,
                        // one per line, for a live stream.
                        trackInfoShoutcast = !audioItem.source.isLive() ? "" : (trackInfo.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newLine
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);

                    }

                    // Artist, album and year are a remote file's tags; a stream has none, so
                    // those sections are hidden in the dialog.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    // The description comes from the playlist item, not from the fetch result.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });

        }
    }

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog hand other
     * ids to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from service broadcasts and ignores all of them unless the service
         * holds this playlist. STATE_CHANGED carries the state's enum name, POSITION_CHANGED moves
         * the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);

                    // valueOf needs the exact PlaybackState name; a missing or unknown name
                    // throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                    switch (playbackState) {
                        // Playing refreshes the bar, shows pause, stops the blink and leaves the
                        // time visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (hideTextHandler != null && currentTimeText != null) {
                                hideTextHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);


                            if (hideTextHandler != null) {
                                hideTextHandler.start();
                            }

                            break;
                        // Stopped resets bar and time, shows play, stops the blink and blanks the
                        // title unless it is the no_track placeholder; the bar is looked up again
                        // because onStop clears the field.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");


                            updatePlayPauseButtons(false);


                            if (hideTextHandler != null && currentTimeText != null) {
                                hideTextHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        // Preparing shows the upcoming title and the pause button, stops the blink
                        // and resets the time.
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }


                            updatePlayPauseButtons(true);


                            if (hideTextHandler != null && currentTimeText != null) {
                                hideTextHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after any state change, including states not handled above.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String npText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track; while stopped, a real title already shown is
                    // blanked instead of replaced.
                    if (npText == null || npText.length() == 0) {
                        npText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        npText = "";
                    }

                    setTrackTitle(npText);
                } else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current
         * playlist with the persisted modes, reconcile it with the service and redraw the list;
         * LOADED also saves it and refreshes seek bar and blink, and EXPANDED ends the refresh
         * action. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING ends
         * the refresh action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsCurrent;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Computed before the playlist field is replaced, so it compares the service
                    // with the previous list; a service without a playlist counts as current.
                    playlistIsCurrent = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                } else {
                    playlistIsCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio233814_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // playlistIsCurrent is false without a service, so audioService is non-null
                    // here.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();


                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (hideTextHandler != null) {
                            hideTextHandler.start();
                        }
                    }

                }

            } else if ("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When loading produced no playlist, the receiver falls back to building it from
                // the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsCurrent;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    playlistIsCurrent = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                } else {
                    playlistIsCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio233814_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev674155.app715704.Audio233814.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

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

    /**
     * Receives toolbar colors: a background other than -1 paints the music controls strip, and the
     * text color re-tints the controls, with -1 meaning it is resolved from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        int backcolor = bgColor;
        if (backcolor != -1) {
            toolbarColor = backcolor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

}
