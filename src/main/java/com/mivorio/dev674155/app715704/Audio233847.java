/*
 * Shows a playlist of audio tracks with play, pause, previous and next controls, shuffle and
 * repeat indicators and a seek bar, and drives an AudioService that is bound in onStart and
 * unbound in onStop. Loading, expanding and saving the playlist are sent as intents to
 * Audio233847_PlaylistManager, and the results come back as broadcasts that
 * PlaylistManagerReceiver handles by swapping in the new list and handing it to the audio service.
 * Playback changes arrive as AudioServiceReceiver broadcasts, and they update the controls only
 * while the service holds this activity's playlist. Shuffle and repeat modes are stored in a named
 * SharedPreferences file, and that file is read before the playlist or the service is consulted.
 * Row context menus set ringtones after a write-settings and storage permission chain, share text,
 * open a track info dialog filled by background tasks, or act on the cache service.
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
 * The activity is its own click listener for the control buttons and its own row click and context
 * menu listener for the PlaylistAdapter, so refreshTrackList passes this for all three adapter
 * arguments.
 */
public class Audio233847 extends MivorioActivity
    implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, View.OnClickListener {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean firstRun = true;

    /**
     * recyclerView holds the PlaylistAdapter once refreshTrackList has run; until then getAdapter
     * returns null, and the callers check for that before using it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's copy of the track list. onServiceConnected can replace it with the service's
     * own instance when both describe the same playlist, and from then on changes to index or
     * modes made here are seen by the service too.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still hold a reference
     * between onStop's unbind and the next connection.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once the connection callback fires, and serviceBindRequested marks
     * a bindService call that is still pending, so onStart and playTrackAt don't bind twice and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Filled from cacheServiceConnection; while it is null, the download, delete and rewind
     * actions fall back to starting AudioCacheService with an intent or do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStore cacheBinding;

    /**
     * Background pass that reconciles cache entries with the playlist and playback state; onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233847_activity_title);
    }

    //---------------------------------------------------------------------------------------------

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource passed to AppLabel.get for the share text when no track text can be built;
     * -1 is handed through unchanged.
     */
    int fallbackTextRes = -1;
    private int toolbarColor;
    /**
     * pendingPermissionCode (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex carry a
     * ringtone request across the permission dialogs and the system settings screen. -1 means
     * nothing is pending, and every exit path of the chain resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tints for the control icons. applyToolbarColors replaces both from the toolbar theme or
     * swatch; the indicators use activeIconColor for an active mode and inactiveIconColor
     * otherwise.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * These flags gate both the context menu entries and their handlers. With these starting
     * values the ringtone, notification and alarm entries are not added, and their handler
     * branches do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * State of the track info dialog (dialog id 2). applyShoutcastInfo fills the strings,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * pendingTrackItem is the item whose info is being fetched for the progress dialog (id 3); it
     * is saved as a parcelable so that a recreated activity knows a lookup was under way.
     * lastBadHtml is compared with a live item's uri in hasChangedHtml, and a match skips the
     * network fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * playlistExpandable decides whether the list comes from the playlist manager or straight from
     * resources. refreshPending asks refreshTrackList or onServiceConnected to start track 0;
     * onCreate sets it to false.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;

    private boolean retainingInstance;

    /**
     * startProgressWhenReady remembers a showRefreshAction call made before the options menu
     * existed, and onCreateOptionsMenu replays it; needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private boolean shareMenuVisible = true;

    private int lastRotation = -1;

    /**
     * Phase of the blink cycle; each tick applies the current phase and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a stopped state
     * clears the title.
     */
    private String statusText;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays: each run writes the position to the seek bar
     * and time text and reposts itself only if isPlaying is still true, so pausing or stopping
     * ends the loop. A position of -1 means the service has none, and the time text then reads
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    progressBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Blinks the current time view while playback is paused: each tick shows or hides it according
     * to blinkVisible and then flips the flag, giving visible, hidden, visible and so on.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Finds the view lazily because onStop and playTrackAt null out cached views; if the layout
     * has no such view the text is dropped.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved status follows the latest text
     * even when the view is missing.
     */
    private void setTrackTitle(String titleStr) {
        statusText = titleStr;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleStr);
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Forces the time view back to VISIBLE because the blinker can stop in its hidden phase.
     * Nothing happens while currentTimeView is null, and the blinker then keeps running.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the seek bar and time text, as used for the Stopped state.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes through the getters, so the preferences file, not the playlist, decides
     * what the indicators show.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it active; SEQUENTIAL, and any
     * value falling into default, resets the shuffle drawable and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only by tint, while ONE_TRACK
     * switches to the repeat-one drawable. In the ALL_TRACKS branch the second setColorFilter
     * replaces the first, so the tint that stays is activeIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity list and to the service list, updates the indicator, stores
     * the mode name under PLAYLIST_MODE and toasts a non-empty message; the options menu passes
     * null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when the activity has no list or hasSameOrder
            // reports a different order, so a list that already matches the just-shuffled activity
            // list is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Order matters little here: the service, the activity list, the indicator and the REPEAT_MODE
     * preference are each updated independently, and the toast is skipped for a null or empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The stored name defaults to OFF, so with a readable preferences file the fallback chain
     * below is not reached. A stored name that matches no RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * This builds "title (album, artist, year)" and leaves out empty parts and the brackets when
     * all three are empty. For example, title "A", album "B", year "1999" gives "A (B, 1999)",
     * followed by " " and the uri if the item has a shareable uri. Without a title, the uri alone
     * is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlayingText = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText+= " (";

                    if (hasAlbum) {
                        nowPlayingText+= album;

                        if (hasArtist) {
                            nowPlayingText+= ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText+= ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText+= artist;

                        if (hasYear) {
                            nowPlayingText+= ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText+= year;
                    }

                    nowPlayingText+= ")";
                }

                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText+= " ";
                    }

                    nowPlayingText+= item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }

        // An empty result stays "" instead of being wrapped, so callers can test its length and
        // substitute the app label text.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager at all the answer is true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * The Toast is created once with empty text and then reused with setText, so rapid messages
     * replace each other; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The positive and negative buttons share okListener, which tells them apart by the which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside tap goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    /**
     * First step of the ringtone chain on M and later: the request is parked in the pending
     * fields, and OK opens the system write-settings screen for this package with request code 50,
     * which onActivityResult picks up. Cancel, back or dismiss clears the pending fields.
     */
    private void requestWriteSettingsPermission(int permissionCode, int itemIndex) {
        pendingPermissionCode = permissionCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Second step of the chain. With storage permission already granted the request is carried out
     * at once and the pending fields are cleared. Otherwise it asks the system, after a rationale
     * dialog when one is due, and onRequestPermissionsResult finishes the request.
     */
    private void requestStoragePermission(final int permissionCode, final int itemIndex) {
        pendingPermissionCode = permissionCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingPermissionCode at click time rather than the
                                // permissionCode parameter; both hold the same value unless
                                // another request changed the field while the dialog was open.
                                ActivityCompat.requestPermissions(Audio233847.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm sound; any other code does
            // nothing and still clears the pending state.
            switch (permissionCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission. A denial or an empty grant array
     * (an interrupted request) just drops the request, and the pending fields are cleared for
     * every request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen. Its result code is not read; canWriteSettings is
     * checked again instead, and if the permission is now granted and a request is pending, the
     * chain continues with the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingPermissionCode, pendingItemIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last step of the chain; each failing check ends with its own toast, in this order: external
     * storage mounted, playlist present, index valid, item not a live source, telephony present
     * for TYPE_RINGTONE. The work itself is handed to SetRingtoneService with the item, the
     * playlist folder and the type. On a device reporting PHONE_TYPE_NONE, TYPE_RINGTONE gets the
     * wifi toast while TYPE_NOTIFICATION goes ahead.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (!item.source.isLive()) {
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the localized name used in the error toasts; only the three RingtoneManager types
     * are accepted, and anything else throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Moves the activity list to the row, gives the service this playlist and asks it to play that
     * index through a play-action intent. The item is read from the adapter only to confirm the
     * row exists, and nothing happens while audioService is null.
     */
    private void playTrackAt(int itemNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemNumber);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemNumber);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", itemNumber);
                startService(intent);

                // Nulled so that the next updateSeekBar finds the view again and, seeing it null,
                // takes the title from the service's now-playing text.
                trackTitleView = null;

                // If the connection is not up yet the same play intent is used to bind, and
                // onServiceConnected later runs updateSeekBar; otherwise the bar is refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the seek bar up on every call because onStop nulls it. The bar is enabled only while
     * the service holds this playlist, with max set to the track duration and position and times
     * filled in; a -1 duration or position shows "0:00". It also starts the once-a-second
     * progressUpdater while playing and finally syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // User drags seek the service only while it holds this playlist, but the time text
                // follows the thumb either way; changes made in code (fromUser false) are ignored
                // so they don't loop back into seekTo.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Expanding the refresh item's action view is what shows the progress indicator. Before the
     * menu exists, refreshMenuItem is null, so the request is remembered in startProgressWhenReady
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
     * Clears the remembered request too, so a menu created later does not start the indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The incoming flag counts only when the service holds this playlist, so a service playing
     * another list leaves the play button showing. Exactly one of play and pause is VISIBLE, the
     * other GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isCurrentPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first call creates the PlaylistAdapter; later calls only swap its playlist. The list
     * then scrolls to the row saved as listIndex in the activity's own preferences, which is a
     * different file from the named one used for the modes.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio233847);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another list. If the service is paused on this same list, nothing restarts, and
            // refreshPending is cleared in both cases.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * most control and broadcast handling keys off this.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service list matches the activity's current list, the index lookup is
                // skipped. A service list that neither matches nor is the same playlist as the new
                // one is left in place and the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points, in the new list, at
                    // the item the service reports as current. Otherwise the track is looked up in
                    // the new list, first by item and then by uri, so it is still found after a
                    // reload built new item objects. A miss leaves -1, and the new list keeps its
                    // own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state into the new list so rows drawn from it show the same
                // playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist, in which case the new list is handed
            // over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * On connect the service is read out of the binder's serviceReference. The seek bar and blink
     * state are set up, then the activity adopts the service's list when it is the same, non-empty
     * playlist, or else gives the service its own. A pending refresh starts track 0, and the mode
     * indicators are redrawn last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here activity and service share one Playlist object, so index and
                        // mode changes on either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound changes; audioService keeps its reference until onDestroy, and
            // serviceBindRequested stays as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service reference and asks it to open this activity's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio233847_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Every broadcast is dropped unless the service holds this activity's playlist, so a service
     * playing another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                // message from our local audio service
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    switch (state) {
                        // Preparing shows the pause button before playback starts, stops any
                        // blinking and zeroes the progress, with the title taken from the service.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        // Stopped clears the title unless it already reads the no_track text, so
                        // that placeholder stays on screen.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their playing or paused markers
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0 when absent.
                    if (progressBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty text that arrives
                    // while the service is stopped and the title is not no_track is blanked, so a
                    // stopped player shows an empty title instead of a stale track name.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);

                } else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the current title unchanged.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
                    if (nowPlayingText != null) {
                        setTrackTitle(nowPlayingText);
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
            if (!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces the
     * activity's list, a failed load triggers an expansion, and an expansion error hides the
     * progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: false with no service, true
                // when the service has no playlist, and otherwise true only if the service holds
                // the same playlist. A true value therefore always comes with a non-null
                // audioService.
                boolean listsMatch = (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) ? false : true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes the list through its static current-playlist slot; a null
                // there leaves the activity's list unchanged.
                Playlist onDiskPlaylist = Audio233847_PlaylistManager.getCurrentPlaylist();
                if (onDiskPlaylist != null) {
                    playlist = onDiskPlaylist;

                    // The stored modes override whatever modes the file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Written back at once so the file holds the modes and order just applied.
                    savePlaylist();
                    if (listsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service restarts the blink, since updateSeekBar does not touch it.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file (for example, older than the age limit passed to loadPlaylist)
                // leads to a fresh expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean listsMatch = (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) ? false : true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist onDiskPlaylist = Audio233847_PlaylistManager.getCurrentPlaylist();
                if (onDiskPlaylist != null) {
                    playlist = onDiskPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    // Unlike PLAYLIST_LOADED there is no savePlaylist here; the expand intent
                    // already asks the manager to save after expanding.
                    if (listsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name that matches no PlaylistStatus constant;
                    // statuses other than ERROR_EXPANDING change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * The intent carries only the file name, so the list to save goes through the manager's static
     * slot, which is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.action.SAVE", null, this, Audio233847_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233847_playlist.json");
        Audio233847_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with an empty list carrying the storage key, current modes and
     * owner class, then passes the resource array ids for files, titles, descriptions and types.
     * The result arrives later as PLAYLIST_EXPANDED or ERROR, and the progress indicator runs
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233847_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233847/playlist_715704_674155_233847";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio233847_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233847_track_files);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233847_track_titles);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233847_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233847_track_types);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233847_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Callers pass one day in milliseconds, or 0 from onCreate when the track info dialog was
     * showing or a lookup was pending.
     */
    private void loadPlaylist(long maxFileAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.action.LOAD", null, this, Audio233847_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233847_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeInMillisecs);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        String activityTitle = "Audio";
        return activityTitle.toLowerCase() + "_event";
    }

    /**
     * Encodes the action in the group id and the row position in the item id;
     * onContextItemSelected reads them back the same way. Nothing is added for a position that
     * isValidIndex rejects.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setRingtoneFromItem
            // makes for TYPE_RINGTONE.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes straight to super. Otherwise the group selects the action and the item id is
     * the playlist row; handled groups return true, and unknown groups return super's answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = false;

        switch (item.getItemId()) {
            case -1:
                selected = super.onContextItemSelected(item);
                break;

            default:
                int itemIndex = item.getItemId();
                switch (item.getGroupId()) {
                    // Groups 1 to 3 start the ringtone chain: without write-settings permission
                    // the system screen comes first, then storage permission, then
                    // setRingtoneFromItem.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemIndex);
                            } else {
                                requestWriteSettingsPermission(1, itemIndex);
                            }
                        }
                        break;

                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemIndex);
                            } else {
                                requestWriteSettingsPermission(2, itemIndex);
                            }
                        }
                        break;

                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemIndex);
                            } else {
                                requestWriteSettingsPermission(3, itemIndex);
                            }
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(itemIndex);
                                if (trackItem != null) {
                                    // Falls back to the listening_to text with the app label when
                                    // the item yields no title or uri.
                                    String nowPlayingText = buildNowPlayingText(trackItem);

                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to,
                                                AppLabel.get(this, fallbackTextRes));
                                    }

                                    sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                    sendIntent.setType("text/plain");
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;

                    case 6:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                // Live and stored items both open the progress dialog (id 3);
                                // onPrepareDialog picks the fetch method from the item.
                                boolean webBased = selectedItem.source.isLive();
                                if (!webBased) {
                                    pendingTrackItem = selectedItem;
                                    Audio233847.this.showDialog(3);
                                } else {
                                    pendingTrackItem = selectedItem;
                                    Audio233847.this.showDialog(3);
                                }
                            }
                        }
                        break;

                    // Groups 11 and 12 download a non-live, downloadable item, 11 with autoplay
                    // and 12 without; the bound cache service is called directly when present,
                    // otherwise an intent starts AudioCacheService with the same choice.
                    case 11:
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null) {
                                if (trackItem.isDownloadable()) {
                                    boolean isStream = trackItem.source.isLive();
                                    if (!isStream) {
                                        if (cacheService != null) {
                                            cacheService.downloadAudio(trackItem.uri, false, true);
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                            intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                                            startService(intent);
                                        }

                                        buildEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                }
                            }
                        }
                        break;

                    case 12:
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null) {
                                if (trackItem.isDownloadable()) {
                                    boolean isStream = trackItem.source.isLive();
                                    if (!isStream) {
                                        if (cacheService != null) {
                                            cacheService.downloadAudio(trackItem.uri, false, false);
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", trackItem.uri);
                                            intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                        break;

                    case 14:
                        playTrackAt(itemIndex);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 15:
                        playTrackAt(itemIndex);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause, stop and rewind act on the service only when this row is the current
                    // track of the playlist the service holds.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean serviceListens = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                            if (serviceListens) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean serviceListens = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                            if (serviceListens) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;

                    // Rewind seeks the playing row to 0 and stores 0 under its uri in the cache
                    // service. For a row not being played, only the stored value is reset, and
                    // only when the cache service is bound.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean refresh = false;
                            boolean serviceListens = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                            if (serviceListens) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.putInt(playlist.getUri(itemIndex), 0);
                                }
                                refresh = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.putInt(playlist.getUri(itemIndex), 0);
                                    refresh = true;
                                }
                            }
                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemIndex);
                            if (item2 != null) {
                                if (cacheService != null) {
                                    cacheService.deleteAudio(item2.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item2.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
                selected = true;
                break;
        }

        return selected;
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

    /**
     * Delegates to the static parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play sends the list's current index (0 without a list) to the service. Previous and next go
     * through the service only while it holds this playlist; otherwise they move the local index
     * and redraw rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before every play so that the index in the
                // intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isCurrentPlaylistPlaying()) {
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
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * Builds the controls, restores saved state and then picks a source for the list. If the
     * manager is idle, an expandable list is loaded from file and arrives by broadcast, while a
     * fixed list is built from resources and shown at once. If the manager is busy, only the flags
     * are recomputed on a fresh start and the progress indicator shows during an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233847_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list uses a fixed-size RecyclerView and a vertical LinearLayoutManager; the manager
        // is also used for scrolling and for saving the first visible row.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean previouslyDownloadedSavedSession = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A lookup still pending at save time forces the list reload below to use a
                // maximum age of 0.
                previouslyDownloadedSavedSession = true;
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
        boolean trackListIsExpandable = false;
        if (!Audio233847_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233847_track_types, R.array.Audio233847_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || previouslyDownloadedSavedSession) {
                    // An open info dialog or a pending lookup drops the one-day maximum age to 0.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio233847/playlist_715704_674155_233847";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio233847_track_files,
                        R.array.Audio233847_track_titles,
                        R.array.Audio233847_track_descriptions,
                        R.array.Audio233847_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                trackListIsExpandable = Playlist.isExpandable(this, R.array.Audio233847_track_types, R.array.Audio233847_track_files);
                playlistExpandable = trackListIsExpandable;
                needRefreshAction = trackListIsExpandable;
            }

            boolean refreshNow = Audio233847_PlaylistManager.isExpanding(this);
            if (refreshNow) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int toolbarButtonColor) {
        // -1 means no title color was found, so the controls' background keeps its layout color.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarButtonColor);
    }

    /**
     * A button color of -1 takes the active tint from the toolbar theme's text color; the inactive
     * tint is that theme's secondary text color, derived from the active one. Play, pause,
     * previous, next and the texts get the active tint, while shuffle and repeat start inactive
     * until updateShuffleIndicator and updateRepeatIndicator apply the mode tint.
     */
    private void applyToolbarColors(int toolbarButtonColor) {
        if (toolbarButtonColor == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeIconColor = toolbarButtonColor;
        }

        inactiveIconColor = activeIconColor;

        final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeIconColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeIconColor);
        }

        ImageView previousBtn = (ImageView) findViewById(R.id.prev);
        if (previousBtn != null) {
            previousBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    /**
     * Dialog id 2 is the track info view, and id 3 is the indeterminate progress shown while info
     * is fetched. Both ways of closing dialog 2 clear showingTrackInfo so it is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog so
                // the next showDialog(3) builds it afresh; with no task, cancelling does nothing
                // more.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progressDlg;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Shows or hides a heading, rule and text as one group, so an empty or null value leaves no
     * empty heading behind.
     */
    private void updateTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For id 2 the dialog is filled from the trackInfo fields. For id 3 the fetch starts here, so
     * every showDialog(3) begins a new lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                updateTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                updateTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                updateTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                updateTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                updateTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

                // restore the scroll position of the description once it is laid out
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null) {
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
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live items fetch stream metadata unless their uri equals lastBadHtml, in which
                // case an empty result is shown at once.
                if (item.source.isLive()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio233847TrackLoadCallback(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    if (item.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(new Audio233847TrackInfoCallback(this, item));
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are joined with the playlist folder, so folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens the
                            // uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio233847ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other stored items go to StreamInfoTask, and its result goes straight to
                        // showTrackInfo.
                        StreamInfoTask remoteTask = new StreamInfoTask(info -> showTrackInfo(item, info));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The share item is pinned to the action bar or removed, following shareMenuVisible. The
     * refresh item is kept only when needRefreshAction is set, and it is captured in
     * refreshMenuItem so that show and hide can reach it, with any request made earlier replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each showing of the menu, so the checked submenu items always follow the stored
     * modes.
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds its text from the service when it has a track: the now-playing text unless it
     * is no_track, plus the uri for items that show it. Without a track it uses the list's current
     * item, and with neither it uses the app label. Refresh saves the scroll and state and then
     * expands again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabel.get(this, fallbackTextRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackPreferences();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items return false, so super also sees them; the repeat items count as
            // handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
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
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows; otherwise the
     * value restored earlier is saved again.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (pendingTrackItem != null) {
            b.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewRes = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewRes != null) {
                trackInfoScrollY = scrollViewRes.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);

        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);

        b.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Saves the scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPreferences();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service with its START action unless a bind is up or pending, and registers
     * the three receivers. Each receiver is created and registered only while its field is null,
     * and onStop unregisters and nulls it, so every registration is matched by one unregistration.
     * updateSeekBar then shows a disabled bar until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter();
            audioServiceFilter.addAction("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app715704.Audio233847.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is written back only when it came from the manager and the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Audio233847_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also for a bind that is still pending, so the connection is not left open after
        // the activity stops.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any info lookup and drops the service reference and blinker so no posted work
     * reaches this activity after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    /**
     * For expandable lists the manager's stored status decides what happens on return: EXPANDED
     * starts a new expansion, SAVED reloads with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio233847_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is, such as in an empty list), which
     * refreshTrackList reads back as listIndex, plus the playback state name and current index
     * when a playlist exists.
     */
    private void savePlaybackPreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The cached file's path is the value the cache service stores under the uri; a missing cache
     * service or an empty uri gives false.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getValue(uri)).exists();
    }

    /**
     * showTrackInfo calls this only with a non-null info, so the else branch handles the instance
     * returned by TrackResult.empty(). With a song title, title "Morning Show" and song "Song A"
     * become "Morning Show", two line separators, then "Song A". The listener and bitrate lines
     * are filled only for live items.
     */
    private void applyShoutcastInfo(AudioItem item, TrackResult info) {
        if (info != null && info != TrackResult.empty()) {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String online = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = !item.source.isLive() ? "" : online + nl +
                    currentListeners + nl +
                    peakListeners + nl + maxListeners + nl + bitRate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are a remote file's tags (a stream has none), and the description
        // comes from the playlist item.
        trackInfoArtist = info.artist;
        trackInfoAlbum = info.album;
        trackInfoYear = info.year;
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the rest so the dialog work runs on the
     * handler's thread whichever thread calls this. A non-null info removes the progress dialog,
     * fills the fields, resets the scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // A failed fetch (null) only removes the progress dialog and toasts.
            handler.post(info == null ? new Audio233847TrackInfoErrorRunnable(this) : new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    // Steps of the track info helpers (TrackInfoCallback, ShowTrackInfoRunnable): the lookup has ended, and the dialog opens at
    // the top.
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Reconciles the cache service's entries with the playlist and the service's playback on a
     * background thread and reports whether any row changed. The activity field has to be set
     * before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233847 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateAdapter = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaysList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current track, so no row takes a play state.
                    AudioItem currentRemoteTrack = servicePlaysList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the pass
                    // between items.
                    for (int i=0; i<trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isRemoteCurrentTrack = item.isSameTrack(currentRemoteTrack);

                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem ci = activity.cacheService.getItem(itemUri);
                                // A row marked as cached is unmarked when storage is
                                // unavailable or its file is gone.
                                if (ci.cached && !(storageAvailable && activity.cacheFileExists(itemUri))) {
                                    activity.cacheService.putBoolean(itemUri, false);
                                    updateAdapter = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued entries are downloaded only with auto-download on and
                                // only for downloadable, non-live items; otherwise an entry still
                                // marked playing or streaming that is not the service's current
                                // track is set back to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaysList || !isRemoteCurrentTrack)) {
                                    activity.cacheService.putItem(itemUri, CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves it as it is.
                            if (servicePlaysList && isRemoteCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItem(itemUri, CacheItem.CacheState.STREAMING);
                                        updateAdapter = true;
                                    } else {
                                        activity.cacheService.putItem(itemUri, CacheItem.CacheState.PLAYING);
                                        updateAdapter = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putItem(itemUri, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are reconciled. Play states are
                    // left alone.
                    int trackCount = activity.playlist.size();
                    for (int i=0; i<trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.contains(itemUri)
                                    && activity.cacheService.getItem(itemUri).cached
                                    && !(storageAvailable && activity.cacheFileExists(itemUri))) {
                                activity.cacheService.putBoolean(itemUri, false);
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }

            // The Boolean is unboxed in onPostExecute.
            return new Boolean(updateAdapter);
        }

        @Override
        protected final void onPostExecute(Object updateAdapter) {
            Boolean update = (Boolean) updateAdapter;
            // Rows are redrawn only for a pass that was not cancelled, that changed something, and
            // whose activity still has its list view.
            if (!isCancelled() && update.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
